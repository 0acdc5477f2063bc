/*
 * An off-screen canvas draws straight into a bitmap the size of the screen in pixels. widthDp and
 * heightDp report that size divided by density. getContext returns the same single context for any
 * type, and renderer does nothing.
 */
package com.syvonix.lib.applet.page.components.canvas.offscreen

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.page.components.canvas.ICanvas
import org.json.JSONObject

/**
 * A game's off-screen canvas: a screen-sized bitmap drawn in pixels, canvas units × density.
 */
class OffScreenCanvasV8(override val canvasId: String, activity: FinAppHomeActivity) : ICanvas {

    val context: Context = activity
    val pixelRatioX = activity.resources.displayMetrics.density
    val pixelRatioY = pixelRatioX
    /**
     * The size is read from the display metrics once, at construction.
     */
    private val drawingBitmap = activity.resources.displayMetrics.let { Bitmap.createBitmap(it.widthPixels, it.heightPixels, Bitmap.Config.ARGB_8888) }
    val canvas = Canvas(drawingBitmap)
    override val canvasContext = OffScreenCanvasContextV8(this)
    /**
     * For example, 1080 px wide at density 2.75 gives about 392.7.
     */
    override val widthDp get() = drawingBitmap.width / pixelRatioX
    override val heightDp get() = drawingBitmap.height / pixelRatioY
    /**
     * Each read copies the mutable drawing bitmap into a new bitmap, so later drawing does not
     * change a copy already handed out.
     */
    override val bitmap: Bitmap get() = Bitmap.createBitmap(drawingBitmap)

    override fun getContext(type: String, arguments: JSONObject?) = canvasContext

    override fun renderer() {}
}
