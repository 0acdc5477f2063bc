/*
 * Adds a rectangle to the path from the parsed left, top, width and height, without filling it.
 */
package com.syvonix.lib.applet.canvas.command

internal object RectApplier : (CanvasContext2D, CanvasCommands.RectParams) -> Unit {

    override fun invoke(context2D: CanvasContext2D, t: CanvasCommands.RectParams) {
        context2D.rect(t.left, t.top, t.width, t.height)
    }
}
