/*
 * Adapts two callbacks into a draw action that runs the first at prepare time with the paint and
 * the second at draw time; create and recycle do nothing.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import android.graphics.Canvas
import com.syvonix.lib.applet.page.components.canvas._2d.step.OnDrawAction

/**
 * 只有 onPrepare 和 onDraw
 */
class PrepareAndDrawAction(
    private val onCreateCallback: (paint: MyPaint) -> Unit,
    private val onDrawCallback: (canvas: Canvas, paint: MyPaint) -> Unit,
) : OnDrawAction {
    override fun onCreate(paint: MyPaint) {
        // Nothing
    }

    override fun onPrepare(paint: MyPaint) {
        // Although it is named onCreateCallback, this runs from onPrepare, not onCreate.
        onCreateCallback(paint)
    }

    override fun onDraw(canvas: Canvas, paint: MyPaint) {
        onDrawCallback(canvas, paint)
    }

    override fun onRecycle() {
        // Nothing
    }
}
