// Stand-in for an Android Auto host, which no registry serves; the README's start. Under
// Robolectric it runs the app as its users do: it serves an alerts file (-Dalerts, the sample by
// default) through the storm-feed stand-in, draws the phone screen, binds TornadoCarAppService as
// a host does and hands its map renderer a surface. Then it prints the top screen and reads
// commands: a row's number taps that row, `refresh` presses Refresh, `back` goes back, `quit` (or
// the end of input) ends it. The phone screen and the map after each step go to target/car-host/.
package carhost

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.os.Looper
import android.os.Process
import androidx.car.app.AppManager
import androidx.car.app.HandshakeInfo
import androidx.car.app.HostInfo
import androidx.car.app.OnDoneCallback
import androidx.car.app.ScreenManager
import androidx.car.app.SurfaceContainer
import androidx.car.app.model.Header
import androidx.car.app.model.ListTemplate
import androidx.car.app.model.MessageTemplate
import androidx.car.app.model.OnClickDelegate
import androidx.car.app.model.PaneTemplate
import androidx.car.app.model.Row
import androidx.car.app.model.Template
import androidx.car.app.navigation.model.MapWithContentTemplate
import androidx.car.app.testing.SessionController
import androidx.car.app.testing.TestAppManager
import androidx.car.app.testing.TestCarContext
import androidx.lifecycle.Lifecycle
import com.jalderia.tornadowatch.MainActivity
import com.jalderia.tornadowatch.car.TornadoCarAppService
import com.jalderia.tornadowatch.data.AlertSnapshot
import com.jalderia.tornadowatch.data.AlertsRepository
import java.io.File
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stormfeed.StormFeed

private const val HOST = "carhost.example"

fun main() {
    val result = JUnitCore.runClasses(CarHost::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CarHost {
    private val out = File("target/car-host").apply { mkdirs() }
    private val map = Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888)

    @Test
    fun run() {
        val feed = StormFeed.start(File(System.getProperty("alerts", "stubs/storm-feed/alerts.json")))
        try {
            drive()
        } finally {
            feed.stop(0)
        }
    }

    private fun drive() {
        val phone = Robolectric.buildActivity(MainActivity::class.java).setup().get().window.decorView
        write(Bitmap.createBitmap(phone.width, phone.height, Bitmap.Config.ARGB_8888).also { phone.draw(Canvas(it)) }, "phone.png")

        val service = Robolectric.buildService(TornadoCarAppService::class.java).create().get()
        // The app's own uid stands in for a host's uid.
        check(service.createHostValidator().isValidHost(HostInfo(HOST, Process.myUid()))) { "$HOST may not bind" }
        val carContext = TestCarContext.createCarContext(service)
        carContext.updateHandshakeInfo(HandshakeInfo(HOST, 7))
        var before = AlertsRepository.state.value
        SessionController(service.onCreateSession(), carContext, Intent()).moveToState(Lifecycle.State.CREATED)
        // The host's own lifecycle, which the library's ScreenManager follows for every screen.
        carContext.lifecycleOwner.registry.currentState = Lifecycle.State.RESUMED
        val screens = carContext.getCarService(ScreenManager::class.java)
        (carContext.getCarService(AppManager::class.java) as TestAppManager).surfaceCallback?.apply {
            // Unlike a real host, it never reports a stable area or destroys the surface.
            onSurfaceAvailable(SurfaceContainer(BitmapSurface(map), map.width, map.height, 160))
            // The content card covers the left of the map.
            onVisibleAreaChanged(Rect(360, 0, map.width, map.height))
        }
        // The list's first fetch is awaited as a Refresh's is.
        var command: String? = "refresh"
        var step = 0
        while (command != null && command != "quit") {
            settle(before, command == "refresh")
            val template = unwrap(screens.top.onGetTemplate())
            show(template)
            write(map, "map-${++step}.png")
            print("> ")
            command = readLine()?.trim()
            before = AlertsRepository.state.value
            val rows = (template as? ListTemplate)?.singleList?.items.orEmpty()
            when (command) {
                "back" -> carContext.onBackPressedDispatcher.onBackPressed()
                "refresh" -> (template as? MessageTemplate)?.actions?.firstOrNull { it.title.toString() == "Refresh" }
                    ?.onClickDelegate?.let(::click) ?: println("No Refresh action here")
                else -> command?.toIntOrNull()?.let { rows.getOrNull(it - 1) as? Row }?.onClickDelegate?.let(::click)
            }
        }
    }

    private fun click(delegate: OnClickDelegate) = delegate.sendClick(object : OnDoneCallback {})

    /** Lets the feed answer (a fetch, for up to 5 s) and the main looper run. */
    private fun settle(before: AlertSnapshot, fetch: Boolean) {
        val until = System.currentTimeMillis() + if (fetch) 5_000 else 0
        do {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        } while (AlertsRepository.state.value === before && System.currentTimeMillis() < until)
        Thread.sleep(100)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun unwrap(template: Template) = (template as? MapWithContentTemplate)?.contentTemplate ?: template

    private fun show(template: Template) {
        fun header(header: Header?) = println("\n== ${header?.title ?: ""} ==")
        fun rows(rows: List<Row>) = rows.forEachIndexed { i, row ->
            println("${i + 1}. ${row.title}: ${row.texts.joinToString(" / ")}")
        }
        when (template) {
            is ListTemplate -> header(template.header).also { rows(template.singleList!!.items.map { it as Row }) }
            is PaneTemplate -> header(template.header).also { rows(template.pane.rows) }
            is MessageTemplate -> {
                header(template.header)
                println(template.message)
                println(template.actions.joinToString(" ") { "[${it.title}]" })
            }
            else -> println(template)
        }
    }

    private fun write(bitmap: Bitmap, name: String) =
        File(out, name).also { println("(${it.path})") }.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
}
