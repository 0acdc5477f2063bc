/*
 * Reads an arcTo command's JSON array into ArcToParams, with positions 0 to 3 holding the two
 * points and position 4 the radius.
 */
package com.syvonix.lib.applet.canvas.command

import org.json.JSONArray

internal object ArcToParser : (JSONArray) -> CanvasCommands.Result<CanvasCommands.ArcToParams> {

    override fun invoke(data: JSONArray): CanvasCommands.Result<CanvasCommands.ArcToParams> {
        // Absent entries default to 0, so [10, 20] gives points (10, 20) and (0, 0) with radius 0.
        val x1 = data.optDouble(0, 0.0).toFloat()
        val y1 = data.optDouble(1, 0.0).toFloat()
        val x2 = data.optDouble(2, 0.0).toFloat()
        val y2 = data.optDouble(3, 0.0).toFloat()
        val r = data.optDouble(4, 0.0).toFloat()
        return CanvasCommands.Result.of(
            CanvasCommands.ArcToParams(
                x1,
                y1,
                x2,
                y2,
                r
            )
        )
    }
}
