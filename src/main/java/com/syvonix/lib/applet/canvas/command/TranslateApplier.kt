/*
 * Shifts the context origin by the point's x and y, forwarded unchanged.
 */
package com.syvonix.lib.applet.canvas.command

internal object TranslateApplier : (CanvasContext2D, CanvasCommands.PointParams) -> Unit {

    override fun invoke(context2D: CanvasContext2D, o: CanvasCommands.PointParams) {
        context2D.translate(o.x, o.y)
    }
}
