/*
 * Starts a new subpath at the given point by forwarding it to moveTo.
 */
package com.syvonix.lib.applet.canvas.command

internal object MoveToApplier : (CanvasContext2D, CanvasCommands.PointParams) -> Unit {

    override fun invoke(context2D: CanvasContext2D, o: CanvasCommands.PointParams) {
        context2D.moveTo(o.x, o.y)
    }
}
