/*
 * Builds a step that replaces the canvas matrix with six numeric arguments, whereas
 * ApplyTransformStepFactory concatenates them. The matrix is post-scaled by the xScale and yScale
 * that ScaleStepFactory stores on canvas2D, so the arguments stay in logical units.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import android.graphics.Canvas
import android.graphics.Matrix
import com.syvonix.lib.applet.page.components.canvas._2d.step.DrawStep
import org.json.JSONArray

internal class SetTransformStepFactory(private val factory: CanvasFactoryMapProvider) : (String, JSONArray) -> DrawStep {
    override operator fun invoke(method: String, data: JSONArray): DrawStep {
        return factory.canvas2D.newStep(object : Canvas2DContext.CreateExtraAction<Canvas2DContext.Transform>() {
            override fun onCreateExtra(): Canvas2DContext.Transform {
                // Entries 0 to 5 are read by index, and missing ones become NaN.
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

            // postScale applies after the matrix and so scales translation as well: with an xScale
            // of 3, a translateX of 10 lands 30 pixels to the right.
            override fun onDraw(canvas: Canvas, paint: MyPaint, t: Canvas2DContext.Transform) {
                // Replaces the current transform: the canvas units' scale, then the given matrix.
                canvas.setMatrix(t.toMatrix().apply { postScale(factory.canvas2D.xScale, factory.canvas2D.yScale) })
            }
        })
    }
}
