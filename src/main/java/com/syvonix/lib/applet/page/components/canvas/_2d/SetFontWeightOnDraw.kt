/*
 * At draw time, hands the step's font weight string to the paint's setter.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import android.graphics.Canvas

internal object SetFontWeightOnDraw : (Canvas, MyPaint, String) -> Unit {
    override fun invoke(canvas: Canvas, paint: MyPaint, arg: String) {
        paint.setFontWeight(arg)
    }
}
