/*
 * Builds a draw step that sets the paint's text size from the first argument, which is read as a
 * plain number.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import com.syvonix.lib.applet.page.components.canvas._2d.Canvas2DContext.CreateExtraAction
import com.syvonix.lib.applet.page.components.canvas._2d.step.DrawStep

import org.json.JSONArray

internal class FontSizeFactory(private val initializer: PaintFactoryMapInitializer) : (String, JSONArray) -> DrawStep {

    override fun invoke(method: String, data: JSONArray): DrawStep {
        return CreateExtraAction.builder {
            // With org.json, optDouble returns NaN if index 0 is missing or not numeric. That
            // value reaches textSize without any check.
            data.optDouble(0).toFloat()
        }.onDraw { context, paint, data ->
            paint.textSize = data
        }.createStep(initializer.context)
    }
}
