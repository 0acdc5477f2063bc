/*
 * Reads a rect command's JSON array into RectParams, taking left, top, width and height from
 * indices 0 to 3.
 */
package com.syvonix.lib.applet.canvas.command

import org.json.JSONArray

internal object RectParser : (JSONArray) -> CanvasCommands.Result<CanvasCommands.RectParams> {

    override fun invoke(data: JSONArray): CanvasCommands.Result<CanvasCommands.RectParams> {
        // Missing entries default to 0, so [5, 5] gives a zero-sized rectangle at (5, 5).
        val left = data.optDouble(0, 0.0).toFloat()
        val top = data.optDouble(1, 0.0).toFloat()
        val width = data.optDouble(2, 0.0).toFloat()
        val height = data.optDouble(3, 0.0).toFloat()
        return CanvasCommands.Result.of(
            CanvasCommands.RectParams(
                left,
                top,
                width,
                height
            )
        )
    }
}
