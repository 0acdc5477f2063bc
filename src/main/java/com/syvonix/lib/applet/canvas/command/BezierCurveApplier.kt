package com.syvonix.lib.applet.canvas.command

internal object MatrixApplier : (CanvasContext2D, CanvasCommands.MatrixParams) -> Unit {

    /**
     * Uses a,b and c,d as control points and tx,ty as the end point.
     */
    override fun invoke(context2D: CanvasContext2D, t: CanvasCommands.MatrixParams) {
        context2D.bezierCurveTo(t.a, t.b, t.c, t.d, t.tx, t.ty)
    }
}
