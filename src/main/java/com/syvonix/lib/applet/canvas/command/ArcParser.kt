/*
 * Reads an arc command's positional JSON array into ArcParams: indices 0 to 4 are x, y, radius,
 * start angle and end angle, and index 5 is the direction flag.
 */
package com.syvonix.lib.applet.canvas.command

import org.json.JSONArray

internal object ArcParser : (JSONArray) -> CanvasCommands.Result<CanvasCommands.ArcParams> {

    override fun invoke(data: JSONArray): CanvasCommands.Result<CanvasCommands.ArcParams> {
        // Missing or unreadable numbers fall back to 0 and the flag to false, so an empty array
        // yields a zero-radius arc at the origin rather than an error.
        val x = data.optDouble(0, 0.0).toFloat()
        val y = data.optDouble(1, 0.0).toFloat()
        val r = data.optDouble(2, 0.0).toFloat()
        val sAngle = data.optDouble(3, 0.0).toFloat()
        val eAngle = data.optDouble(4, 0.0).toFloat()
        val counterclockwise = data.optBoolean(5, false)
        return CanvasCommands.Result.of(
            CanvasCommands.ArcParams(
                x,
                y,
                r,
                sAngle,
                eAngle,
                counterclockwise
            )
        )
    }
}
