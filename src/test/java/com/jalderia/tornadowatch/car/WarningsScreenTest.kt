/*
 * Drives WarningsScreen and WarningDetailScreen against the feed that FeedRule serves, reading the
 * templates they build. Each list test resumes the screen, waits for the repository snapshot it
 * needs and runs the main looper before asking for a template. From API level 7 the content comes
 * wrapped in a MapWithContentTemplate, which content() unwraps. At level 6 the detail screen
 * returns the bare pane.
 */
package com.jalderia.tornadowatch.car

import android.os.Looper
import androidx.car.app.HandshakeInfo
import androidx.car.app.OnDoneCallback
import androidx.car.app.Screen
import androidx.car.app.ScreenManager
import androidx.car.app.model.ListTemplate
import androidx.car.app.model.MessageTemplate
import androidx.car.app.model.PaneTemplate
import androidx.car.app.model.Row
import androidx.car.app.model.Template
import androidx.car.app.navigation.model.MapWithContentTemplate
import androidx.car.app.testing.ScreenController
import androidx.car.app.testing.TestCarContext
import androidx.lifecycle.Lifecycle
import com.jalderia.tornadowatch.data.AlertSnapshot
import com.jalderia.tornadowatch.data.FeedRule
import com.jalderia.tornadowatch.data.Warning
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WarningsScreenTest {
    @get:Rule val feed = FeedRule()

    /**
     * The level passed in is the host API level in the handshake, which decides whether templates
     * are wrapped in the map.
     */
    private fun carContext(level: Int) = TestCarContext.createCarContext(RuntimeEnvironment.getApplication())
        .apply { updateHandshakeInfo(HandshakeInfo("carhost.example", level)) }

    /**
     * The area may hold parts separated by "; ". List rows show only the first part, while the
     * detail screen shows the whole text.
     */
    private fun warning(area: String, detection: String) =
        """{"area": "$area", "detection": "$detection", "expires": "2026-05-20T17:45:00-05:00"}"""

    private fun content(template: Template) = (template as MapWithContentTemplate).contentTemplate

    /**
     * The list must be a single list; a sectioned list would make singleList null and fail the !!.
     */
    private fun rows(template: Template) = (content(template) as ListTemplate).singleList!!.items.map { it as Row }

    /**
     * The repository having the snapshot is not enough on its own, since the screen picks it up
     * later on the main looper. Running the looper after the pause lets the screen rebuild.
     */
    private fun awaitShown(until: (AlertSnapshot) -> Boolean) {
        feed.await(until)
        // The screen's collector is resumed on the main looper just after this await's.
        Thread.sleep(100)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Fails unless the current content is a message template with exactly one Refresh action.
     */
    private fun refresh(screen: Screen) {
        (content(screen.onGetTemplate()) as MessageTemplate).actions.single { it.title.toString() == "Refresh" }
            .onClickDelegate!!.sendClick(object : OnDoneCallback {})
    }

    private fun showing(screen: Screen, block: () -> Unit) {
        // The destroy step sits in finally so that a failed assertion still tears the screen down.
        val controller = ScreenController(screen).moveToState(Lifecycle.State.RESUMED)
        try {
            block()
        } finally {
            controller.moveToState(Lifecycle.State.DESTROYED)
        }
    }

    @Test
    fun messagesOfferRefreshUntilTheListArrives() {
        // An empty object is a valid feed with neither list, so the fetch succeeds with nothing in
        // it.
        feed.alerts.writeText("{}")
        val screen = WarningsScreen(carContext(7))
        showing(screen) {
            // fetchedAt above zero rules out an error snapshot, whose fields other than error
            // match EMPTY.
            awaitShown { it.fetchedAt > 0 && it.error == null && it.warnings.isEmpty() && it.watches.isEmpty() }
            assertEquals("No active tornado warnings or watches", (content(screen.onGetTemplate()) as MessageTemplate).message.toString())

            // With the file gone the server answers 503, so the Refresh fetch ends in an error
            // snapshot.
            feed.alerts.delete()
            refresh(screen)
            awaitShown { it.error != null }
            assertEquals("Could not reach storm-feed.example", (content(screen.onGetTemplate()) as MessageTemplate).message.toString())

            feed.alerts.writeText("""{"warnings": [${warning("Logan, OK", "RADAR INDICATED")}]}""")
            refresh(screen)
            awaitShown { it.error == null && it.warnings.isNotEmpty() }
            // One radar-indicated warning and no confirmed ones gives a header counting all
            // warnings.
            assertEquals("1 tornado warning", (content(screen.onGetTemplate()) as ListTemplate).header!!.title.toString())
            assertEquals(listOf("Logan, OK"), rows(screen.onGetTemplate()).map { it.title.toString() })
        }
    }

    @Test
    fun listShowsFourWarningsThenWatchesAndATapOpensTheDetail() {
        // The default zone is set so that the fixed expiry 17:45 at -05:00 prints as 5:45 PM.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Chicago"))
        // Even-numbered areas are confirmed. For example, Areas 2 and 4 are confirmed, giving the
        // header "2 confirmed tornado". Confirmed warnings are listed first in feed order, then
        // radar-indicated ones.
        val warnings = (1..5).map { warning("Area $it; Other", if (it % 2 == 0) "CONFIRMED" else "RADAR INDICATED") }
        val watches = (1..3).map { """{"area": "Watch $it; More"}""" }
        feed.alerts.writeText("""{"warnings": [${warnings.joinToString()}], "watches": [${watches.joinToString()}]}""")
        val carContext = carContext(7)
        val screen = WarningsScreen(carContext)
        showing(screen) {
            awaitShown { it.warnings.size == 5 }
            assertEquals("2 confirmed tornado", (content(screen.onGetTemplate()) as ListTemplate).header!!.title.toString())
            val rows = rows(screen.onGetTemplate())
            // Of five warnings and three watches the list keeps six rows: four warnings, which
            // drops Area 5, then the first two watches. Each title is cut at "; ".
            assertEquals(listOf("Area 2", "Area 4", "Area 1", "Area 3", "Watch 1", "Watch 2"), rows.map { it.title.toString() })

            rows[0].onClickDelegate!!.sendClick(object : OnDoneCallback {})
            // The tap pushes the detail screen through the looper, so the looper must run before
            // ScreenManager.top shows it.
            shadowOf(Looper.getMainLooper()).idle()
            val detail = carContext.getCarService(ScreenManager::class.java).top as WarningDetailScreen
            val pane = (content(detail.onGetTemplate()) as PaneTemplate).pane
            assertEquals(
                listOf("Detection: CONFIRMED", "Expires: 5:45 PM", "Area: Area 2; Other"),
                pane.rows.map { "${it.title}: ${it.texts.single()}" },
            )
        }
    }

    @Test
    fun detailShowsBlankOrUnparseableExpiryAndIsWrappedInTheMapFromApiLevel7() {
        // The warning has a blank expiry and no rings.
        val warning = Warning("Area", "", "", "CONFIRMED", "", "", emptyList())
        // At level 6 the detail template is the bare PaneTemplate. Row 1 is the expiry row, and a
        // blank expiry reads "Unknown".
        val older = WarningDetailScreen(carContext(6), warning, MapRenderer()).onGetTemplate() as PaneTemplate
        assertEquals("Unknown", older.pane.rows[1].texts.single().toString())
        // An expiry that cannot be parsed is shown as given instead of being formatted.
        val newer = WarningDetailScreen(carContext(7), warning.copy(expires = "soon"), MapRenderer()).onGetTemplate()
        assertEquals("soon", (content(newer) as PaneTemplate).pane.rows[1].texts.single().toString())
    }
}
