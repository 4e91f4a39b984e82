// Part of the car host stand-in (CarHost.kt): the map surface that a host hands the app, here
// drawn into a Bitmap, since no Robolectric Surface gives pixels. Drawing stays the real canvas.
package carhost

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.view.Surface

class BitmapSurface(private val bitmap: Bitmap) : Surface() {
    override fun isValid() = true

    override fun lockCanvas(inOutDirty: Rect?) = Canvas(bitmap)

    /**
     * Posts nothing, unlike a Surface.
     */
    override fun unlockCanvasAndPost(canvas: Canvas) {}
}
