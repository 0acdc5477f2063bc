/*
 * Builds a text-baseline draw step that reads the baseline name from the first argument and,
 * unlike text align, copies it onto the paint on each draw without checking it against a list.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import com.syvonix.lib.applet.page.components.canvas._2d.step.DrawStep

import org.json.JSONArray

internal class TextBaselineFactory(
    private val canvas2DContext: Canvas2DContext,
) : (String, JSONArray) -> DrawStep {

    override fun invoke(method: String, data: JSONArray): DrawStep {
        return Canvas2DContext.CreateExtraAction.builder {
            data.optString(0)
        }.onDraw { _, paint, textBaseline ->
            paint.textBaseline = textBaseline
        }.createStep(canvas2DContext)
    }

}
