/*
 * Reads six matrix values from a JSON array, defaulting missing entries to the identity values 1,
 * 0, 0, 1, 0, 0.
 */
package com.syvonix.lib.applet.canvas.command

import org.json.JSONArray

internal object MatrixValueParser : (JSONArray) -> CanvasCommands.Result<FloatArray> {

    override fun invoke(data: JSONArray): CanvasCommands.Result<FloatArray> {
        // An empty array therefore yields the identity, and unlike TransformParser, explicit zeros
        // at indices 0 and 3 are kept.
        return CanvasCommands.Result.of(
            floatArrayOf(
                data.optDouble(0, 1.0).toFloat(),
                data.optDouble(1, 0.0).toFloat(),
                data.optDouble(2, 0.0).toFloat(),
                data.optDouble(3, 1.0).toFloat(),
                data.optDouble(4, 0.0).toFloat(),
                data.optDouble(5, 0.0).toFloat()
            )
        )
    }
}
