/*
 * Turns a fill-style call into a draw step. A Style is built from the JSON arguments, set as the
 * fill on the paint when the step draws, and released through the recycle hook.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import com.syvonix.lib.applet.page.components.canvas._2d.Canvas2DContext.CreateExtraAction
import com.syvonix.lib.applet.page.components.canvas._2d.step.DrawStep
import com.syvonix.lib.applet.page.components.canvas._2d.style.Style

import org.json.JSONArray

internal class FillStyleFactory(private val initializer: PaintFactoryMapInitializer) :
        (String, JSONArray) -> DrawStep {

    override fun invoke(method: String, data: JSONArray): DrawStep {
        // The method name is not used. Only the data array and initializer.context feed
        // Style.create, while setFillStyle receives the inner initializer.context.context.
        return CreateExtraAction.builder { Style.create(initializer.context, data) }
            .onDraw { _, paint, style ->
                style.setFillStyle(initializer.context.context, paint)
            }
            .onRecycle { style ->
                style.recycle()
            }
            .createStep(initializer.context)
    }
}
