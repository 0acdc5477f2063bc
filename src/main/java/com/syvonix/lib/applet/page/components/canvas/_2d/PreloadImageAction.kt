/*
 * Starts loading an image when the step is parsed: the step is an ImageDrawAction with an empty
 * draw hook, and the loaded bitmap stays with it until the step is recycled.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.RectF
import com.syvonix.lib.applet.page.components.canvas._2d.step.DrawStep
import com.syvonix.lib.applet.page.components.canvas._2d.step.ImageDrawAction
import org.json.JSONArray

/**
 * Starts loading an image without drawing it.
 */
internal class PreloadImageAction(private val context: Canvas2DContext) : (String, JSONArray) -> DrawStep {

    override fun invoke(method: String, data: JSONArray): DrawStep {
        val action = object : ImageDrawAction(context.context, data) {
            override fun onDrawImage(canvas: Canvas, result: Bitmap, srcRect: Rect, dstRectF: RectF, paint: MyPaint) {}
        }
        // The ready callback is empty, so no redraw is requested when loading ends.
        action.execute(context.context) {}
        return context.newStep(action)
    }
}
