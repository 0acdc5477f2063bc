/*
 * Builds a draw step that reads two numbers and shifts the drawing context by them when the step
 * draws.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import com.syvonix.lib.applet.page.components.canvas._2d.Canvas2DContext.CreateExtraAction
import com.syvonix.lib.applet.page.components.canvas._2d.step.DrawStep

import org.json.JSONArray

internal class TranslateFactory(private val initializer: PaintFactoryMapInitializer) : (String, JSONArray) -> DrawStep {

    override fun invoke(method: String, data: JSONArray): DrawStep {
        return CreateExtraAction.builder {
            // Numbers and numeric strings both parse, so 3 gives 3F and "2.5" gives 2.5F. A
            // missing index throws JSONException, and text that is not numeric throws
            // NumberFormatException.
            val x = data[0].toString().toFloat()
            val y = data[1].toString().toFloat()
            // Index 0 holds x and index 1 holds y, the order onDraw passes to translate.
            floatArrayOf(x, y)
        }.onDraw { context, paint, data ->
            context.translate(data[0], data[1])
        }.createStep(initializer.context)
    }
}
