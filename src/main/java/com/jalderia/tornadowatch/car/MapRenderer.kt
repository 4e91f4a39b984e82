package com.jalderia.tornadowatch.car

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.view.Surface
import androidx.car.app.SurfaceCallback
import androidx.car.app.SurfaceContainer
import com.jalderia.tornadowatch.data.LatLon
import com.jalderia.tornadowatch.data.Warning
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min

/**
 * Draws the warning polygon(s) directly onto the Android Auto map surface that
 * the host hands us. We render our polygon(s) as vector shapes projected
 * through a simple equirectangular (plate carrée) mapping.
 */
class MapRenderer : SurfaceCallback {

    private var warnings: List<Warning> = emptyList()

    // When a warning is tapped we "zoom" to it; otherwise we fit all warnings.
    private var focused: Warning? = null

    // The visible area Android Auto tells us we may use — accounts for the
    // floating cards that the host draws around the edges.
    // It is null by default so we render full-surface before the first
    // visible-area callback arrives.
    private var visibleArea: Rect? = null

    private var surface: Surface? = null
    private var width = 0
    private var height = 0

    fun setData(warnings: List<Warning>, focused: Warning?) {
        this.warnings = warnings
        this.focused = focused
        render()
    }

    override fun onSurfaceAvailable(container: SurfaceContainer) {
        surface = container.surface
        width = container.width
        height = container.height
        render()
    }

    override fun onVisibleAreaChanged(visibleArea: Rect) {
        this.visibleArea = visibleArea
        render()
    }

    override fun onStableAreaChanged(stableArea: Rect) {
        // We already treat the whole surface as our canvas; ignore stable area
        // except to note it changed.
        render()
    }

    override fun onSurfaceDestroyed(container: SurfaceContainer) {
        // Later render calls return early until a new surface arrives.
        surface = null
    }

    private fun render() {
        val s = surface ?: return
        // Rendering before a surface exists, or with a zero size, is a no-op; later setData or
        // area callbacks redraw.
        if (!s.isValid || width <= 0 || height <= 0) return
        val canvas = try {
            // lockCanvas can throw or return null while the host is tearing the surface down;
            // either way this frame is skipped.
            s.lockCanvas(null)!!
        } catch (_: Exception) {
            return
        }
        try {
            // Dark background keeps the overlay readable.
            canvas.drawRect(0f, 0f, width.toFloat(), height.toFloat(), bgPaint)

            // A focused warning replaces the list, so both the fit bounds and the drawn shapes
            // cover only that warning.
            val toDraw = focused?.let { listOf(it) } ?: warnings
            val allRings = toDraw.flatMap { it.rings }.filter { it.isNotEmpty() }
            if (allRings.isEmpty()) {
                drawEmptyState(canvas)
            } else {
                // Bounds cover every non-empty ring of every drawn warning, so all shapes share
                // one projection and stay aligned.
                val bounds = Bounds.of(allRings.flatten())
                val area = visibleArea ?: Rect(0, 0, width, height)
                val projector = Projector(bounds, area, padding = 48f)
                toDraw.forEach { w ->
                    val fill = if (w.isConfirmed) confirmedFill else radarFill
                    val stroke = if (w.isConfirmed) confirmedStroke else radarStroke
                    w.rings.forEach { ring ->
                        val path = Path()
                        // The first point starts the path and the rest join it; an empty ring
                        // yields an empty path and draws nothing.
                        ring.forEachIndexed { i, p ->
                            val (x, y) = projector.project(p)
                            if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
                        }
                        path.close()
                        // Fill goes first so the outline stays on top of it.
                        canvas.drawPath(path, fill)
                        canvas.drawPath(path, stroke)
                    }
                }
                if (focused != null) {
                    // The label is pinned to the visible area's corner so host cards drawn over
                    // the edges don't cover it.
                    val label = focused!!.shortArea
                    val x = area.left + 24f
                    val y = area.top + 44f
                    canvas.drawText(label, x, y, labelPaint)
                    canvas.drawText(focused!!.detection, x, y + 34f, subLabelPaint)
                }
            }
        } finally {
            // Posting must happen after every successful lock, even if drawing throws, or the
            // surface stays locked; a failure while posting is ignored.
            runCatching { s.unlockCanvasAndPost(canvas) }
        }
    }

    private fun drawEmptyState(canvas: Canvas) {
        val area = visibleArea ?: Rect(0, 0, width, height)
        canvas.drawText("No active tornado warnings", area.left + 24f, area.top + 56f, labelPaint)
    }

    // --- projection helpers ----------------------------------------------------

    private class Bounds(
        val minLat: Double, val maxLat: Double,
        val minLon: Double, val maxLon: Double
    ) {
        companion object {
            fun of(points: List<LatLon>): Bounds {
                // With no points the result stays at the extremes; render only calls this with at
                // least one point.
                var minLat = Double.MAX_VALUE; var maxLat = -Double.MAX_VALUE
                var minLon = Double.MAX_VALUE; var maxLon = -Double.MAX_VALUE
                for (p in points) {
                    minLat = min(minLat, p.lat); maxLat = max(maxLat, p.lat)
                    minLon = min(minLon, p.lon); maxLon = max(maxLon, p.lon)
                }
                return Bounds(minLat, maxLat, minLon, maxLon)
            }
        }
    }

    /** Equirectangular projector with a shared lat scale so shapes aren't squished. */
    private class Projector(bounds: Bounds, private val area: Rect, private val padding: Float) {
        // Mid-latitude cosine corrects east-west scale so a mile east ≈ a mile tall.
        private val midLat = (bounds.minLat + bounds.maxLat) / 2.0
        /**
         * Near the poles the cosine falls toward zero and would collapse the east-west axis;
         * flooring at 0.1 keeps widths visible. At 35° latitude the factor is about 0.82.
         */
        private val lonScale = cos(Math.toRadians(midLat)).coerceAtLeast(0.1)

        private val minX = bounds.minLon * lonScale
        private val maxX = bounds.maxLon * lonScale
        private val minY = bounds.minLat
        private val maxY = bounds.maxLat

        /**
         * A single point or a flat ring would give a zero span and divide by zero in the scale, so
         * spans are floored at 1e-9.
         */
        private val spanX = (maxX - minX).takeIf { it > 1e-9 } ?: 1e-9
        private val spanY = (maxY - minY).takeIf { it > 1e-9 } ?: 1e-9

        /**
         * Padding larger than the area leaves at least 1 px so the scale stays positive.
         */
        private val usableW = (area.width() - padding * 2).coerceAtLeast(1f)
        private val usableH = (area.height() - padding * 2).coerceAtLeast(1f)

        // Fit the bounding box into the usable area, preserving aspect.
        private val scale: Double = min(usableW / spanX, usableH / spanY)

        fun project(p: LatLon): Pair<Float, Float> {
            // The trailing term centres the shorter axis: if the box is 200 px wide after scaling
            // in a 600 px usable width, 200 px is added on each side.
            val x = area.left + padding +
                ((p.lon * lonScale - minX) * scale).toFloat() +
                (usableW - (spanX * scale).toFloat()) / 2f
            // North should point up, so invert latitude.
            val y = area.top + padding +
                ((maxY - p.lat) * scale).toFloat() +
                (usableH - (spanY * scale).toFloat()) / 2f
            return x to y
        }
    }

    // --- paint set -------------------------------------------------------------

    private val bgPaint = Paint().apply { color = Color.parseColor("#0E1116") }

    private val confirmedFill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL; color = Color.parseColor("#55D32F2F")
    }
    private val confirmedStroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = 5f; color = Color.parseColor("#FFEF5350")
    }
    // Unconfirmed warnings render amber.
    private val radarFill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL; color = Color.parseColor("#44F9A825")
    }
    private val radarStroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = 4f; color = Color.parseColor("#FFFFB300")
    }
    private val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.WHITE; textSize = 34f; isFakeBoldText = true
    }
    private val subLabelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.parseColor("#B0BEC5"); textSize = 26f
    }
}
