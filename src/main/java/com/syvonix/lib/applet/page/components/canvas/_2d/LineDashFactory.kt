package com.syvonix.lib.applet.page.components.canvas._2d

import android.graphics.DashPathEffect

import com.syvonix.lib.applet.page.components.canvas._2d.step.DrawStep

import org.json.JSONArray

internal class LineDashFactory(
    private val canvas2DContext: Canvas2DContext,
) : (String, JSONArray) -> DrawStep {

    override fun invoke(method: String, data: JSONArray): DrawStep {
        return Canvas2DContext.CreateExtraAction.builder {
            // getJSONArray throws if the first element is missing or not an array; non-numeric
            // intervals become NaN.
            val pts = data.getJSONArray(0)
            val length = pts.length()
            // An odd list is repeated once, as canvas does, so [5] dashes as [5, 5].
            val ptsFloat = FloatArray(if (length % 2 == 1) length * 2 else length) {
                pts.optDouble(it % length).toFloat()
            }
            // The second element is the phase offset into the dash pattern; an empty list draws
            // solid lines again.
            if (length == 0) null else DashPathEffect(ptsFloat, data.optDouble(1).toFloat())
        }.onDraw { _, paint, pathEffect ->
            paint.pathEffect = pathEffect
        }.createStep(canvas2DContext)
    }

}
