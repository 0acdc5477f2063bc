/*
 * Creates a step that fills a string at x, y with the builder form of CreateExtraAction. The y
 * value passes through getTextBaselineYOf because Android's drawText places text by its baseline.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import com.syvonix.lib.applet.modules.ext.toFloat
import com.syvonix.lib.applet.page.components.canvas._2d.step.DrawStep
import org.json.JSONArray

internal class FillTextStepFactory(private val factory: CanvasFactoryMapProvider) : (String, JSONArray) -> DrawStep {
    override operator fun invoke(method: String, data: JSONArray): DrawStep {
        return Canvas2DContext.CreateExtraAction.builder<Canvas2DContext.Text> {
            // getString throws if index 0 is absent, while missing coordinates become NaN through
            // optDouble.
            val text = data.getString(0)
            val x = data.optDouble(1).toFloat()
            val y = data.optDouble(2).toFloat()
            val width = data.optDouble(3).toFloat(default = -1F)
            Canvas2DContext.Text(text, x, y, width)
        }.onDraw { canvas, paint, t ->
            canvas.drawText(t.text, t.x, paint.getTextBaselineYOf(t.y), paint.toFillPaint())
        }.createStep(factory.canvas2D)
    }
}
