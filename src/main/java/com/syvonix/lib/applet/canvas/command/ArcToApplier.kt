/*
 * Replays a parsed arcTo on the context, passing both points and the radius in order.
 */
package com.syvonix.lib.applet.canvas.command

internal object ArcToApplier : (CanvasContext2D, CanvasCommands.ArcToParams) -> Unit {

    override fun invoke(context2D: CanvasContext2D, t: CanvasCommands.ArcToParams) {
        context2D.arcTo(t.x1, t.y1, t.x2, t.y2, t.r)
    }
}
