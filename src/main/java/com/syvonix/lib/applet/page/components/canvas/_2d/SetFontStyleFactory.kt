/*
 * Creates the draw step for setFontStyle. SetFontStyleArgument reads the style from the data, and
 * SetFontStyleOnDraw sets it on the paint, with the step bound to the initializer's shared
 * context.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import com.syvonix.lib.applet.page.components.canvas._2d.Canvas2DContext.CreateExtraAction
import com.syvonix.lib.applet.page.components.canvas._2d.step.DrawStep

import org.json.JSONArray

internal class SetFontStyleFactory(
        private val initializer: PaintFactoryMapInitializer
) : (String, JSONArray) -> DrawStep {
    override fun invoke(method: String, data: JSONArray): DrawStep {
        return CreateExtraAction
                .builder(SetFontStyleArgument(data))
                .onDraw(SetFontStyleOnDraw)
                .createStep(initializer.context)
    }
}
