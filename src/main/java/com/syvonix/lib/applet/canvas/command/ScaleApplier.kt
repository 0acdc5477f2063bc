package com.syvonix.lib.applet.canvas.command

internal object ScaleApplier : (CanvasContext2D, CanvasCommands.PointParams) -> Unit {

    /**
     * The zero-to-one substitution is written back into the passed parameters object.
     */
    override fun invoke(context2D: CanvasContext2D, o: CanvasCommands.PointParams) {
        // A zero scale factor would collapse the drawing, fall back to 1
        if (o.x == 0F) o.x = 1F
        if (o.y == 0F) o.y = 1F
        context2D.scale(o.x, o.y)
    }
}
