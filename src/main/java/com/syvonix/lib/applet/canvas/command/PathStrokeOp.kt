/*
 * Strokes the current path on the context; the Unit argument is ignored.
 */
package com.syvonix.lib.applet.canvas.command

internal object PathStrokeOp : (CanvasContext2D, Unit) -> Unit {

    override fun invoke(context2D: CanvasContext2D, unit: Unit) {
        context2D.stroke()
    }
}
