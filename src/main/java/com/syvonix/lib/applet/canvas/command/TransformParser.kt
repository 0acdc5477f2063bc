/*
 * Reads six transform values from a JSON array into a new array of length six, defaulting absent
 * entries to the identity values and replacing a zero at index 0 or 3 with 1.
 */
package com.syvonix.lib.applet.canvas.command

import org.json.JSONArray

internal object TransformParser : (JSONArray) -> CanvasCommands.Result<FloatArray> {

    override fun invoke(data: JSONArray): CanvasCommands.Result<FloatArray> {
        val values = FloatArray(6)
        values[0] = data.optDouble(0, 1.0).toFloat()
        values[1] = data.optDouble(1, 0.0).toFloat()
        values[2] = data.optDouble(2, 0.0).toFloat()
        values[3] = data.optDouble(3, 1.0).toFloat()
        values[4] = data.optDouble(4, 0.0).toFloat()
        values[5] = data.optDouble(5, 0.0).toFloat()
        // A zero scale factor would collapse the drawing, fall back to 1
        if (values[0] == 0F) values[0] = 1F
        // Only these two entries are patched, so [0, 0, 0, 0, 5, 5] becomes [1, 0, 0, 1, 5, 5].
        if (values[3] == 0F) values[3] = 1F
        return CanvasCommands.Result.of(values)
    }
}
