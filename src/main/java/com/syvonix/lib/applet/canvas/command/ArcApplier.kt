/*
 * Replays a parsed arc on the context, passing center, radius, both angles and direction
 * unchanged.
 */
package com.syvonix.lib.applet.canvas.command

internal object ArcApplier : (CanvasContext2D, CanvasCommands.ArcParams) -> Unit {

    override fun invoke(context2D: CanvasContext2D, t: CanvasCommands.ArcParams) {
        context2D.arc(t.x, t.y, t.r, t.sAngle, t.eAngle, t.counterclockwise)
    }
}
