/*
 * Builds a line-join draw step: the join name is read once from the first argument when the step
 * is built, and each draw sets the paint's stroke join from it.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import android.graphics.Paint

import com.syvonix.lib.applet.page.components.canvas._2d.step.DrawStep

import org.json.JSONArray

internal class LineJoinFactory(
    private val canvas2DContext: Canvas2DContext,
) : (String, JSONArray) -> DrawStep {

    override fun invoke(method: String, data: JSONArray): DrawStep {
        return Canvas2DContext.CreateExtraAction.builder {
            data.optString(0)
        }.onDraw { _, paint, lineJoin ->
            if (lineJoin in Canvas2DContext.LINE_JOINS) {
                // Names outside LINE_JOINS leave the current stroke join in place.
                paint.strokeJoin = Paint.Join.valueOf(lineJoin.uppercase())
            }
        }.createStep(canvas2DContext)
    }

}
