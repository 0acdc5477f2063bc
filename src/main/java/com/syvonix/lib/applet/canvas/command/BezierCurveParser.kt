package com.syvonix.lib.applet.canvas.command

import org.json.JSONArray

internal object MatrixParser : (JSONArray) -> CanvasCommands.Result<CanvasCommands.MatrixParams> {

    /**
     * Unlike TransformParser, every missing entry defaults to 0, not identity; [1, 0, 0, 1] gives
     * tx = ty = 0.
     */
    override fun invoke(data: JSONArray): CanvasCommands.Result<CanvasCommands.MatrixParams> {
        val a = data.optDouble(0, 0.0).toFloat()
        val b = data.optDouble(1, 0.0).toFloat()
        val c = data.optDouble(2, 0.0).toFloat()
        val d = data.optDouble(3, 0.0).toFloat()
        val tx = data.optDouble(4, 0.0).toFloat()
        val ty = data.optDouble(5, 0.0).toFloat()
        return CanvasCommands.Result.of(
            CanvasCommands.MatrixParams(
                a,
                b,
                c,
                d,
                tx,
                ty
            )
        )
    }
}
