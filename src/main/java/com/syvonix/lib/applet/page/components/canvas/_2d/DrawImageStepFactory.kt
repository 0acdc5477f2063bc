/*
 * Creates a step that draws an image through an ImageDrawAction built from the canvas2D context
 * and the call's JSON arguments. The action is executed as soon as the factory runs, before
 * newStep wraps it. Its completion callback logs and invalidates canvas2D. At draw time the
 * bitmap's srcRect is mapped onto dstRectF.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.RectF
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.components.canvas._2d.step.DrawStep
import com.syvonix.lib.applet.page.components.canvas._2d.step.ImageDrawAction
import org.json.JSONArray

internal class DrawImageStepFactory(private val factory: CanvasFactoryMapProvider) : (String, JSONArray) -> DrawStep {
    override operator fun invoke(method: String, data: JSONArray): DrawStep {
        val action = object : ImageDrawAction(factory.canvas2D.context, data) {
            override fun onDrawImage(canvas: Canvas, result: Bitmap, srcRect: Rect, dstRectF: RectF, paint: MyPaint) {
                FLog.d("Canvas2DContext", "onDrawImage(${factory.canvas2D.iCanvas.canvasId} - $method)")
                // The bitmap is drawn with paint.toImagePaint() rather than the fill or stroke
                // variant.
                canvas.drawBitmap(result, srcRect, dstRectF, paint.toImagePaint())
            }
        }
        action.execute(factory.canvas2D.context) {
            FLog.d("Canvas2DContext", "execute(${factory.canvas2D.iCanvas.canvasId} - $method)")
            factory.canvas2D.invalidate()
        }
        return factory.canvas2D.newStep(action)
    }
}
