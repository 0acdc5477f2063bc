/*
 * Builds a draw step that sets the paint's stroke width from the first argument when the step
 * draws.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import com.syvonix.lib.applet.page.components.canvas._2d.Canvas2DContext.CreateExtraAction
import com.syvonix.lib.applet.page.components.canvas._2d.step.DrawStep

import org.json.JSONArray

internal class LineWidthFactory(private val initializer: PaintFactoryMapInitializer) :
        (String, JSONArray) -> DrawStep {

    override fun invoke(method: String, data: JSONArray): DrawStep {
        return CreateExtraAction.builder {
            // With org.json, optDouble returns NaN if index 0 is missing or not numeric. That
            // value reaches strokeWidth without any check.
            data.optDouble(0).toFloat()
        }.onDraw { context, paint, data ->
            paint.strokeWidth = data
        }.createStep(initializer.context)
    }
}
