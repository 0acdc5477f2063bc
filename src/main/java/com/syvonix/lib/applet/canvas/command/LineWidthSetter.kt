/*
 * Passes a line width to the context as is, without clamping.
 */
package com.syvonix.lib.applet.canvas.command

internal object LineWidthSetter : (CanvasContext2D, Float) -> Unit {

    override fun invoke(context2D: CanvasContext2D, f: Float) {
        context2D.setLineWidth(f)
    }
}
