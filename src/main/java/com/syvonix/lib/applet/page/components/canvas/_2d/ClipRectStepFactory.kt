/*
 * Builds a step that erases a rectangle given as x, y, width and height, leaving the pixels around
 * it untouched.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import android.graphics.Canvas
import android.graphics.PorterDuff
import android.graphics.RectF
import com.syvonix.lib.applet.page.components.canvas._2d.step.DrawStep
import org.json.JSONArray

internal class ClipRectStepFactory(private val factory: CanvasFactoryMapProvider) : (String, JSONArray) -> DrawStep {
    override operator fun invoke(method: String, data: JSONArray): DrawStep {
        return factory.canvas2D.newStep(object : Canvas2DContext.CreateExtraAction<RectF>() {
            override fun onCreateExtra(): RectF {
                val x = data.optDouble(0).toFloat()
                val y = data.optDouble(1).toFloat()
                val width = data.optDouble(2).toFloat()
                val height = data.optDouble(3).toFloat()
                // Width and height become the right and bottom edges: x=10, y=20, width=30,
                // height=40 gives RectF(10, 20, 40, 60).
                return RectF(x, y, x + width, y + height)
            }

            override fun onDraw(canvas: Canvas, paint: MyPaint, t: RectF) {
                // Clears the rectangle to transparent
                canvas.save()
                canvas.clipRect(t)
                // Under CLEAR the colour value plays no part, and restore then drops the clip so
                // later steps draw unclipped.
                canvas.drawColor(0x000000, PorterDuff.Mode.CLEAR)
                canvas.restore()
            }
        })
    }
}
