/*
 * Adapts a single callback into a draw action that acts only at draw time and receives the canvas
 * and paint; create, prepare and recycle do nothing.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import android.graphics.Canvas
import com.syvonix.lib.applet.page.components.canvas._2d.step.OnDrawAction

/**
 * 只有 onDraw
 */
class DrawOnlyAction(private val onDrawCallback: (canvas: Canvas, paint: MyPaint) -> Unit) :
    OnDrawAction {
    override fun onCreate(paint: MyPaint) {
        // Nothing
    }

    override fun onPrepare(paint: MyPaint) {
        // Nothing
    }

    override fun onDraw(canvas: Canvas, paint: MyPaint) {
        onDrawCallback(canvas, paint)
    }

    override fun onRecycle() {
        // Nothing
    }
}
