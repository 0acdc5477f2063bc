/*
 * Builds a stroke-style draw step: Style.create turns the arguments into a style object once, each
 * draw applies it as the paint's stroke using the context, and recycling the step recycles the
 * style.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import com.syvonix.lib.applet.page.components.canvas._2d.step.DrawStep
import com.syvonix.lib.applet.page.components.canvas._2d.style.Style

import org.json.JSONArray

internal class StrokeStyleFactory(
    private val canvas2DContext: Canvas2DContext,
) : (String, JSONArray) -> DrawStep {

    override fun invoke(method: String, data: JSONArray): DrawStep {
        return Canvas2DContext.CreateExtraAction.builder {
            Style.create(canvas2DContext, data)
        }.onDraw { _, paint, style ->
            style.setStrokeStyle(canvas2DContext.context, paint)
        }.onRecycle { style ->
            style.recycle()
        }.createStep(canvas2DContext)
    }

}
