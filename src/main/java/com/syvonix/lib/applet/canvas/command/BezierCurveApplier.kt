package com.syvonix.lib.applet.canvas.command

internal object BezierCurveApplier : (CanvasContext2D, CanvasCommands.BezierCurveParams) -> Unit {

    /**
     * Two control points, then the end point.
     */
    override fun invoke(context2D: CanvasContext2D, t: CanvasCommands.BezierCurveParams) {
        context2D.bezierCurveTo(t.cp1x, t.cp1y, t.cp2x, t.cp2y, t.x, t.y)
    }
}
