/*
 * Adds a straight segment to the given point by forwarding it to lineTo.
 */
package com.syvonix.lib.applet.canvas.command

internal object LineToApplier : (CanvasContext2D, CanvasCommands.PointParams) -> Unit {

    override fun invoke(context2D: CanvasContext2D, o: CanvasCommands.PointParams) {
        context2D.lineTo(o.x, o.y)
    }
}
