package com.syvonix.lib.applet.page.components.canvas._2d

import android.content.Context
import android.view.View
import com.syvonix.lib.applet.page.components.canvas.ICanvas

class Canvas2DView(context: Context) : View(context), ICanvas {

    val canvasContext = Canvas2DContext(this)

    /**
     * CanvasManager tags each view with its canvas ID right after creating it.
     */
    override val canvasId: String
        get() = tag as String

    override val widthDp: Float
        get() = width / resources.displayMetrics.density

    override val heightDp: Float
        get() = height / resources.displayMetrics.density
}
