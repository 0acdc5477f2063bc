/*
 * Builds the globalCompositeOperation step: the name in the first argument becomes a
 * PorterDuffXfermode once, when the step is created, and each replay sets it on the shared paint,
 * so it affects all later drawing in that replay until another such step.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode

import com.syvonix.lib.applet.page.components.canvas._2d.Canvas2DContext.CreateExtraAction
import com.syvonix.lib.applet.page.components.canvas._2d.step.DrawStep

import org.json.JSONArray

/**
 * The mode travels with the paint: toFillPaint and toStrokePaint copy this paint with Paint(this),
 * so fills and strokes both use it.
 */
internal class GlobalCompositeOperationFactory(private val initializer: PaintFactoryMapInitializer) :
    (String, JSONArray) -> DrawStep {

    override fun invoke(method: String, data: JSONArray): DrawStep {
        // Names that are not in the list, such as color-dodge or hue, also fall back to SRC_OVER
        // without an error.
        return CreateExtraAction.builder {
            // Maps canvas composite-operation names to PorterDuff modes, with "lighter" becoming
            // ADD. A missing or unrecognised name keeps the SRC_OVER default.
            PorterDuffXfermode(when (data.optString(0)) {
                "source-over" -> PorterDuff.Mode.SRC_OVER
                "source-atop" -> PorterDuff.Mode.SRC_ATOP
                "source-in" -> PorterDuff.Mode.SRC_IN
                "source-out" -> PorterDuff.Mode.SRC_OUT
                "destination-over" -> PorterDuff.Mode.DST_OVER
                "destination-atop" -> PorterDuff.Mode.DST_ATOP
                "destination-in" -> PorterDuff.Mode.DST_IN
                "destination-out" -> PorterDuff.Mode.DST_OUT
                "lighter" -> PorterDuff.Mode.ADD
                "xor" -> PorterDuff.Mode.XOR
                "darken" -> PorterDuff.Mode.DARKEN
                "lighten" -> PorterDuff.Mode.LIGHTEN
                "multiply" -> PorterDuff.Mode.MULTIPLY
                "screen" -> PorterDuff.Mode.SCREEN
                "overlay" -> PorterDuff.Mode.OVERLAY
                else -> PorterDuff.Mode.SRC_OVER
            })
        }
            .onDraw { context, paint, data ->
                paint.xfermode = data
            }
            .createStep(initializer.context)
    }
}
