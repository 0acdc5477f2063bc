/*
 * Turns a transform call's six numeric arguments into a draw step that multiplies them into the
 * canvas's current matrix. The Transform extra is built from the JSON array when canvas2D.newStep
 * creates the step. Each draw concatenates it, so successive transform steps compound rather than
 * replace one another.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import android.graphics.Canvas
import android.graphics.Matrix
import com.syvonix.lib.applet.page.components.canvas._2d.step.DrawStep
import org.json.JSONArray

internal class ApplyTransformStepFactory(private val factory: CanvasFactoryMapProvider) : (String, JSONArray) -> DrawStep {
    override operator fun invoke(method: String, data: JSONArray): DrawStep {
        return factory.canvas2D.newStep(object : Canvas2DContext.CreateExtraAction<Canvas2DContext.Transform>() {
            override fun onCreateExtra(): Canvas2DContext.Transform {
                // Values are read by index 0 to 5, and any missing or non-numeric entry becomes
                // NaN through optDouble.
                return Canvas2DContext.Transform(
                        scaleX = data.optDouble(0).toFloat(),
                        skewX = data.optDouble(1).toFloat(),
                        skewY = data.optDouble(2).toFloat(),
                        scaleY = data.optDouble(3).toFloat(),
                        translateX = data.optDouble(4).toFloat(),
                        translateY = data.optDouble(5).toFloat(),
                        matrix = Matrix()
                )
            }

            override fun onDraw(canvas: Canvas, paint: MyPaint, t: Canvas2DContext.Transform) {
                canvas.concat(t.toMatrix())
            }
        })
    }
}
