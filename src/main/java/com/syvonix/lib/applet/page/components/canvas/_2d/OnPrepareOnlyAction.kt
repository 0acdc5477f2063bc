/*
 * Wraps one lambda as an OnDrawAction: only the prepare phase runs it on the given paint, and the
 * create, draw and recycle phases do nothing.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import android.graphics.Canvas

import com.syvonix.lib.applet.page.components.canvas._2d.step.OnDrawAction

internal class OnPrepareOnlyAction(
    private val onPrepare: (MyPaint) -> Unit
) : OnDrawAction {

    override fun onCreate(paint: MyPaint) = Unit

    override fun onPrepare(paint: MyPaint) {
        onPrepare.invoke(paint)
    }

    override fun onDraw(canvas: Canvas, paint: MyPaint) = Unit

    override fun onRecycle() = Unit

}
