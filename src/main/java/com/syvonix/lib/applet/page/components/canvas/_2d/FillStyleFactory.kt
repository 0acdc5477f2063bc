package com.syvonix.lib.applet.page.components.canvas._2d

import com.syvonix.lib.applet.page.components.canvas._2d.Canvas2DContext.CreateExtraAction
import com.syvonix.lib.applet.page.components.canvas._2d.step.DrawStep
import com.syvonix.lib.applet.page.components.canvas._2d.style.Style

import org.json.JSONArray

internal class PaintFactoryMap2_2(private val outer: PaintFactoryMapInitializer) :
        (String, JSONArray) -> DrawStep {

    override fun invoke(method: String, data: JSONArray): DrawStep {
        // The Style is built once from the arguments. Each draw applies it as the fill style, and
        // recycling the step releases it through onRecycle.
        return CreateExtraAction.builder { Style.create(outer.outer, data) }
            .onDraw { _, paint, style ->
                style.setFillStyle(outer.outer.context, paint)
            }
            .onRecycle { style ->
                style.recycle()
            }
            .createStep(outer.outer)
    }
}
