/*
 * Shows current tornado alerts on the car display as a list over a map surface. On creation it
 * sets a shared renderer as the surface callback, registers with the repository and collects its
 * state. Each new snapshot is stored, sent to the renderer and followed by invalidate, which makes
 * onGetTemplate rebuild the list from the stored snapshot. Warning rows push a detail screen that
 * gets the same renderer, and onStart later resets that renderer to all warnings.
 */
package com.jalderia.tornadowatch.car

import android.util.Log
import androidx.car.app.AppManager
import androidx.car.app.CarContext
import androidx.car.app.Screen
import androidx.car.app.model.Action
import androidx.car.app.model.Header
import androidx.car.app.model.ItemList
import androidx.car.app.model.ListTemplate
import androidx.car.app.model.MessageTemplate
import androidx.car.app.model.Row
import androidx.car.app.model.Template
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.jalderia.tornadowatch.data.AlertSnapshot
import com.jalderia.tornadowatch.data.AlertsRepository
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch

/**
 * Screen shown on the Android Auto head unit. Lists active warnings first, then watches.
 * Tapping a warning pushes a detail screen.
 */
class WarningsScreen(carContext: CarContext) : Screen(carContext), DefaultLifecycleObserver {

    private val renderer = MapRenderer()
    private var snapshot: AlertSnapshot = AlertSnapshot.EMPTY

    init {
        // Registering the screen as its own observer is what makes onCreate, onStart and onDestroy
        // below run.
        lifecycle.addObserver(this)
    }

    override fun onCreate(owner: LifecycleOwner) {
        try {
            // A failure here is caught so the list still works without a map.
            carContext.getCarService(AppManager::class.java).setSurfaceCallback(renderer)
        } catch (t: Throwable) {
            Log.w("WarningsScreen", "surface unavailable, continuing without map", t)
        }
        AlertsRepository.addObserver()
        lifecycleScope.launch {
            // collectLatest drops unfinished handling when a newer snapshot arrives, and
            // lifecycleScope ends collection when the screen is destroyed.
            AlertsRepository.state.collectLatest { next ->
                snapshot = next
                renderer.setData(next.warnings, focused = null)
                invalidate()
            }
        }
    }

    override fun onStart(owner: LifecycleOwner) {
        // Back from a warning's detail, the map fits all warnings again.
        renderer.setData(snapshot.warnings, focused = null)
    }

    override fun onDestroy(owner: LifecycleOwner) {
        // Balances the addObserver call in onCreate.
        AlertsRepository.removeObserver()
    }

    override fun onGetTemplate(): Template {
        val s = snapshot
        // With nothing to list, a stored error selects the connection message; otherwise the
        // no-alerts message shows.
        if (s.warnings.isEmpty() && s.watches.isEmpty()) {
            return wrapInMap(carContext, MessageTemplate.Builder(
                if (s.error != null) "Could not reach storm-feed.example" else "No active tornado warnings or watches"
            )
                .setHeader(header("Tornado Watch"))
                .addAction(Action.Builder().setTitle("Refresh").setOnClickListener { AlertsRepository.refresh() }.build())
                .build()
            )
        }
        val list = ItemList.Builder()
        val maxRows = 6
        // maxRows.coerceAtMost(4) is 4, so at most four warnings are listed.
        for (w in s.warnings.take(maxRows.coerceAtMost(4))) {
            list.addItem(
                Row.Builder()
                    .setTitle(w.shortArea)
                    .addText(w.detection)
                    .setOnClickListener { screenManager.push(WarningDetailScreen(carContext, w, renderer)) }
                    .build()
            )
        }
        // Watches fill the rows left over: 2 warnings leave 4 watch rows, and 7 warnings leave 6 -
        // 4 = 2.
        val remaining = maxRows - minOf(s.warnings.size, 4)
        for (watch in s.watches.take(remaining.coerceAtLeast(0))) {
            list.addItem(
                Row.Builder()
                    .setTitle((watch.area.split(";").firstOrNull()?.trim() ?: "").ifEmpty { "Tornado Watch" })
                    .addText("Watch")
                    .build()
            )
        }
        return ListTemplate.Builder()
            .setSingleList(list.build())
            .setHeader(header(titleFor(s)))
            .build()
            .let { wrapInMap(carContext, it) }
    }

    private fun header(title: String): Header =
        Header.Builder().setTitle(title).setStartHeaderAction(Action.APP_ICON).build()

    private fun titleFor(snap: AlertSnapshot): String {
        val confirmed = snap.warnings.count { it.isConfirmed }
        // Confirmed warnings take precedence: 3 warnings with 1 confirmed give "1 confirmed
        // tornado".
        return when {
            confirmed > 0 -> "$confirmed confirmed tornado"
            snap.warnings.isNotEmpty() -> "${snap.warnings.size} tornado warning"
            else -> "Tornado Watch"
        }
    }
}
