/*
 * Builds a text-align draw step: the alignment name is read once from the first argument, and each
 * draw sets Paint.Align only for names in TEXT_ALIGNS, leaving the paint as it was otherwise.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import android.graphics.Paint

import com.syvonix.lib.applet.page.components.canvas._2d.step.DrawStep

import org.json.JSONArray

internal class TextAlignFactory(
    private val canvas2DContext: Canvas2DContext,
) : (String, JSONArray) -> DrawStep {

    override fun invoke(method: String, data: JSONArray): DrawStep {
        return Canvas2DContext.CreateExtraAction.builder {
            data.optString(0)
        }.onDraw { _, paint, textAlign ->
            if (textAlign in Canvas2DContext.TEXT_ALIGNS) {
                // "start" and "end" have no Paint.Align counterpart; map them to LEFT and RIGHT
                var mAlign = textAlign
                if (textAlign == "start") {
                    mAlign = "left"
                } else if (textAlign == "end") {
                    mAlign = "right"
                }
                // For example, "center" becomes CENTER, and "end" first becomes "right" and then
                // RIGHT.
                paint.textAlign = Paint.Align.valueOf(mAlign.uppercase())
            }
        }.createStep(canvas2DContext)
    }

}
