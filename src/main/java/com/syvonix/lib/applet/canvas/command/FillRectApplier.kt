/*
 * Fills a RectF on the context, turning its right and bottom edges into the width and height that
 * fillRect takes.
 */
package com.syvonix.lib.applet.canvas.command

import android.graphics.RectF

internal object FillRectApplier : (CanvasContext2D, RectF) -> Unit {

    override fun invoke(context2D: CanvasContext2D, rectF: RectF) {
        context2D.fillRect(rectF.left, rectF.top, rectF.width(), rectF.height())
    }
}
