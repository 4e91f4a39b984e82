package com.jalderia.tornadowatch.car

import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.model.Action
import androidx.car.app.model.Header
import androidx.car.app.model.Pane
import androidx.car.app.model.PaneTemplate
import androidx.car.app.model.Row
import androidx.car.app.model.Template
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import com.jalderia.tornadowatch.data.Warning
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Drill-down for a single warning. Focuses the map on this warning and shows a
 * detail pane. When the Android Auto host supports MapWithContentTemplate the
 * pane is wrapped in the map template; otherwise it's a plain PaneTemplate.
 */
class WarningDetailScreen(
    carContext: CarContext,
    private val warning: Warning,
    private val renderer: MapRenderer
) : Screen(carContext), DefaultLifecycleObserver {

    init { lifecycle.addObserver(this) }

    override fun onCreate(owner: LifecycleOwner) {
        // Focus the renderer on this warning when the screen is created.
        renderer.setData(listOf(warning), focused = warning)
    }

    override fun onGetTemplate(): Template {
        val pane = Pane.Builder()
            .addRow(
                Row.Builder()
                    .setTitle("Detection")
                    .addText(warning.detection)
                    .build()
            )
            .addRow(
                Row.Builder()
                    .setTitle("Expires")
                    .addText(formatTime(warning.expires))
                    .build()
            )
            .addRow(
                Row.Builder()
                    .setTitle("Area")
                    .addText(warning.area.take(120))
                    .build()
            )
            .build()

        val template = PaneTemplate.Builder(pane)
            .setHeader(
                Header.Builder()
                    .setTitle(warning.shortArea)
                    .setStartHeaderAction(Action.BACK)
                    .build()
            )
            .build()

        // The same pane is returned on every host; only the wrapper depends on the API level.
        return wrapInMap(carContext, template)
    }

    private fun formatTime(iso: String): String {
        // Blank input gives "Unknown" rather than a parse failure.
        if (iso.isBlank()) return "Unknown"
        // Unparseable timestamps are shown as-is.
        return runCatching {
            // Needs an ISO-8601 offset, e.g. "2024-05-01T17:30:00-05:00", which becomes local
            // clock time like "5:30 PM" when the device zone is UTC-5.
            OffsetDateTime.parse(iso)
                .atZoneSameInstant(ZoneId.systemDefault())
                .format(DateTimeFormatter.ofPattern("h:mm a"))
        }.getOrElse { iso }
    }
}
