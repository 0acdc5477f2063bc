/*
 * Builds a draw step that copies the first argument, read as an Int, into the paint's globalAlpha
 * when the step draws.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import com.syvonix.lib.applet.modules.ext.intAt
import com.syvonix.lib.applet.page.components.canvas._2d.Canvas2DContext.CreateExtraAction
import com.syvonix.lib.applet.page.components.canvas._2d.step.DrawStep

import org.json.JSONArray

internal class GlobalAlphaFactory(private val initializer: PaintFactoryMapInitializer) :
    (String, JSONArray) -> DrawStep {

    override fun invoke(method: String, data: JSONArray): DrawStep {
        // The method name is not used. The Int that intAt reads is the value onDraw assigns,
        // without any range check here.
        return CreateExtraAction.builder { data.intAt(0) }
            .onDraw { context, paint, data ->
                paint.globalAlpha = data
            }
            .createStep(initializer.context)
    }
}
