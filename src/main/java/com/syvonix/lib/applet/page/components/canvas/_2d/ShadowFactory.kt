/*
 * Builds a shadow draw step: the offsets, blur radius and RGBA array are read from the arguments
 * into a ShadowLayer when the step is built, and each draw applies that layer to the paint.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import android.graphics.Color

import com.syvonix.lib.applet.page.components.canvas._2d.step.DrawStep

import org.json.JSONArray

internal class ShadowFactory(
    private val canvas2DContext: Canvas2DContext,
) : (String, JSONArray) -> DrawStep {

    override fun invoke(method: String, data: JSONArray): DrawStep {
        return Canvas2DContext.CreateExtraAction.builder {
            val dx = data.optDouble(0).toFloat()
            val dy = data.optDouble(1).toFloat()
            val radius = data.optDouble(2).toFloat()
            val rgba = data.getJSONArray(3)
            // Color components arrive as [r, g, b, a]
            val color = Color.argb(rgba.optInt(3), rgba.optInt(0), rgba.optInt(1), rgba.optInt(2))
            // ShadowLayer takes the radius first, unlike the argument order of dx, dy, radius.
            Canvas2DContext.ShadowLayer(radius, dx, dy, color)
        }.onDraw { _, paint, shadowLayer ->
            paint.setShadowLayer(shadowLayer.radius, shadowLayer.dx, shadowLayer.dy, shadowLayer.shadowColor)
        }.createStep(canvas2DContext)
    }

}
