/*
 * Backs a 2D context with an Android View: redraw requests post an invalidate, and the View's
 * onDraw replays the context's steps. Sizes are reported in dp from the pixel size, and each read
 * of bitmap renders a new snapshot through draw(), at least 1 by 1 pixel.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import com.syvonix.lib.applet.page.components.canvas.ICanvas
import org.json.JSONObject

class Canvas2DView(context: Context) : View(context), ICanvas {

    override val canvasContext = Canvas2DContext(this)

    /**
     * CanvasManager tags each view with its canvas ID right after creating it.
     */
    override val canvasId: String
        get() = tag as String

    override val widthDp: Float
        get() = width / resources.displayMetrics.density

    override val heightDp: Float
        get() = height / resources.displayMetrics.density

    override val bitmap: Bitmap
        get() = Bitmap.createBitmap(width.coerceAtLeast(1), height.coerceAtLeast(1), Bitmap.Config.ARGB_8888).also { draw(Canvas(it)) }

    /**
     * Type and arguments are ignored; every call returns the same 2D context.
     */
    override fun getContext(type: String, arguments: JSONObject?) = canvasContext

    override fun renderer() = postInvalidate()

    override fun onDraw(canvas: Canvas) = canvasContext.onDraw(canvas)
}
