/*
 * Rotates the context by the given angle, forwarded without any conversion.
 */
package com.syvonix.lib.applet.canvas.command

internal object RotateApplier : (CanvasContext2D, Float) -> Unit {

    override fun invoke(context2D: CanvasContext2D, f: Float) {
        context2D.rotate(f)
    }
}
