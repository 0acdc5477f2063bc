/*
 * Parses a bezierCurveTo action's data array into BezierCurveParams: entries 0 to 3 are the two
 * control points and entries 4 and 5 are the end point, each read as a double and narrowed to
 * float.
 */
package com.syvonix.lib.applet.canvas.command

import org.json.JSONArray

internal object BezierCurveParser : (JSONArray) -> CanvasCommands.Result<CanvasCommands.BezierCurveParams> {

    /**
     * Every missing entry defaults to 0; [1, 0, 0, 1] gives an end point of (0, 0).
     */
    override fun invoke(data: JSONArray): CanvasCommands.Result<CanvasCommands.BezierCurveParams> {
        // Non-numeric entries fall back to 0 in the same way as missing ones.
        val cp1x = data.optDouble(0, 0.0).toFloat()
        val cp1y = data.optDouble(1, 0.0).toFloat()
        val cp2x = data.optDouble(2, 0.0).toFloat()
        val cp2y = data.optDouble(3, 0.0).toFloat()
        val x = data.optDouble(4, 0.0).toFloat()
        val y = data.optDouble(5, 0.0).toFloat()
        // This parser always succeeds, because Result.of leaves the error null, so a malformed
        // array never stops a draw.
        return CanvasCommands.Result.of(
            CanvasCommands.BezierCurveParams(
                cp1x,
                cp1y,
                cp2x,
                cp2y,
                x,
                y
            )
        )
    }
}
