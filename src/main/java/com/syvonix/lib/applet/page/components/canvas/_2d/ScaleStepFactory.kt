/*
 * Makes a step that rescales the canvas so that a logical size, set from the call's two arguments,
 * fills the canvas's pixel size. xScale and yScale live on canvas2D and are shared with
 * SetTransformStepFactory, which reads them when it replaces the matrix.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import android.graphics.Canvas
import com.syvonix.lib.applet.page.components.canvas._2d.step.DrawStep
import org.json.JSONArray

internal class ScaleStepFactory(private val factory: CanvasFactoryMapProvider) : (String, JSONArray) -> DrawStep {
    override operator fun invoke(method: String, data: JSONArray): DrawStep {
        return factory.canvas2D.newStep(object : Canvas2DContext.SizeChangeAction() {
            override fun onPrepare(paint: MyPaint, size: Canvas2DContext.SizeF) {
                size.setSize(data.optDouble(0).toFloat(), data.optDouble(1).toFloat())
            }

            override fun onDraw(canvas: Canvas, paint: MyPaint, originalSize: Canvas2DContext.SizeF) {
                // A zero width or height leaves the canvas unscaled, which avoids dividing by
                // zero.
                if (originalSize.width != 0f && originalSize.height != 0f) {
                    clear(canvas)
                    // Undo the previous scale, then scale the canvas to the new logical size
                    canvas.scale(1 / factory.canvas2D.xScale, 1 / factory.canvas2D.yScale)
                    // For example, a canvas 1080 pixels wide with a logical width of 360 gives an
                    // xScale of 3.
                    factory.canvas2D.xScale = canvas.width / originalSize.width
                    factory.canvas2D.yScale = canvas.height / originalSize.height
                    canvas.scale(factory.canvas2D.xScale, factory.canvas2D.yScale)
                }
            }
        })
    }
}
