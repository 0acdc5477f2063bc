/*
 * Builds a miter-limit draw step: the limit is read from the first argument when the step is
 * built, and each draw writes it to the paint's stroke miter.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import com.syvonix.lib.applet.page.components.canvas._2d.step.DrawStep

import org.json.JSONArray

internal class MiterLimitFactory(
    private val canvas2DContext: Canvas2DContext,
) : (String, JSONArray) -> DrawStep {

    override fun invoke(method: String, data: JSONArray): DrawStep {
        return Canvas2DContext.CreateExtraAction.builder {
            // A missing or non-numeric argument gives NaN, which is passed to the paint as is.
            data.optDouble(0).toFloat()
        }.onDraw { _, paint, miterLimit ->
            paint.strokeMiter = miterLimit
        }.createStep(canvas2DContext)
    }

}
