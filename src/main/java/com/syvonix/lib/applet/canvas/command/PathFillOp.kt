/*
 * Fills the current path on the context; the Unit argument is ignored.
 */
package com.syvonix.lib.applet.canvas.command

internal object PathFillOp : (CanvasContext2D, Unit) -> Unit {

    override fun invoke(context2D: CanvasContext2D, unit: Unit) {
        context2D.fill()
    }
}
