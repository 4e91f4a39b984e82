/*
 * Draws warnings with MapRenderer into a 400×300 bitmap and checks colours pixel by pixel. All
 * warnings fit into the visible right half, with confirmed ones red and radar-indicated ones
 * amber. A focused warning is drawn alone with a white label. An empty list gives only the
 * empty-state text. Two tests also check that the covered left half keeps the plain background.
 */
package com.jalderia.tornadowatch.car

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import androidx.car.app.SurfaceContainer
import carhost.BitmapSurface
import com.jalderia.tornadowatch.data.LatLon
import com.jalderia.tornadowatch.data.Warning
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MapRendererTest {
    private val bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888)
    private val background = Color.parseColor("#0E1116")

    // The host's card covers the left half; the map may use x 200..400.
    private val renderer = MapRenderer().apply {
        // The surface comes first and the visible area second; the area leaves x 200..400 of the
        // 400 px width to the map.
        onSurfaceAvailable(SurfaceContainer(BitmapSurface(bitmap), 400, 300, 160))
        onVisibleAreaChanged(Rect(200, 0, 400, 300))
    }

    /**
     * Each square is one degree on a side from latitude 35 and the given longitude. It has one
     * ring, and apart from the name and detection every field is blank.
     */
    private fun square(lon: Double, detection: String) = Warning(
        "$detection area", "", "", detection, "", "",
        listOf(listOf(LatLon(35.0, lon), LatLon(36.0, lon), LatLon(36.0, lon + 1), LatLon(35.0, lon + 1))),
    )

    /**
     * The squares span longitude -98..-97 and -96..-95, with a one-degree gap between them.
     */
    private val confirmed = square(-98.0, "CONFIRMED")
    private val radar = square(-96.0, "RADAR INDICATED")

    private fun pixels(xs: IntRange, ys: IntRange) = xs.flatMap { x -> ys.map { y -> bitmap.getPixel(x, y) } }
    private fun isRed(c: Int) = Color.red(c) > 2 * Color.green(c)
    /**
     * Amber needs red above green and green more than 20 above blue, and must fail the red test,
     * so no pixel counts as both.
     */
    private fun isAmber(c: Int) = Color.red(c) > Color.green(c) && Color.green(c) > Color.blue(c) + 20 && !isRed(c)
    private fun isWhite(c: Int) = Color.red(c) > 200 && Color.green(c) > 200 && Color.blue(c) > 200
    private fun leftOfTheVisibleAreaIsBlank() = pixels(0 until 200, 0 until 300).all { it == background }

    @Test
    fun fitsAllWarningsIntoTheVisibleAreaConfirmedRedAndRadarAmber() {
        // With nothing focused, both squares are framed together. Their longitudes -98..-95 centre
        // on -96.5, which lands at x 300, the middle of 200..400.
        renderer.setData(listOf(confirmed, radar), focused = null)
        // The two squares' centres once projected into the visible area.
        assertTrue(isRed(bitmap.getPixel(265, 150)))
        assertTrue(isAmber(bitmap.getPixel(335, 150)))
        assertTrue(leftOfTheVisibleAreaIsBlank())
    }

    @Test
    fun focusedWarningIsDrawnAloneWithItsLabel() {
        renderer.setData(listOf(confirmed, radar), focused = radar)
        // Framed alone, the focused square's centre lands in the middle of the visible area: x 300
        // of 200..400 and y 150 of 0..300.
        assertTrue(isAmber(bitmap.getPixel(300, 150)))
        // Searching the whole bitmap for red shows the confirmed square is not drawn at all,
        // rather than merely pushed out of view.
        assertFalse(pixels(0 until 400, 0 until 300).any(::isRed))
        assertTrue(pixels(224 until 400, 10 until 50).any(::isWhite))
    }

    @Test
    fun nothingToDrawShowsOnlyTheEmptyState() {
        renderer.setData(emptyList(), focused = null)
        val all = pixels(0 until 400, 0 until 300)
        assertFalse(all.any { isRed(it) || isAmber(it) })
        // The empty-state text is looked for inside the visible area, slightly lower than the
        // focused label's band.
        assertTrue(pixels(224 until 400, 20 until 62).any(::isWhite))
        assertTrue(leftOfTheVisibleAreaIsBlank())
    }
}
