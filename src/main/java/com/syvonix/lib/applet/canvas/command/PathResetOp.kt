/*
 * Resets the context's current path; the Unit argument is ignored.
 */
package com.syvonix.lib.applet.canvas.command

internal object PathResetOp : (CanvasContext2D, Unit) -> Unit {

    override fun invoke(context2D: CanvasContext2D, unit: Unit) {
        context2D.resetPath()
    }
}
