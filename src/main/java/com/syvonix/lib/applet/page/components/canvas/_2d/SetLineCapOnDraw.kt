/*
 * Sets the paint's stroke cap from a cap name when the step is drawn.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import android.graphics.Canvas
import android.graphics.Paint

import java.util.Locale

internal object SetLineCapOnDraw : (Canvas, MyPaint, String) -> Unit {
    override fun invoke(canvas: Canvas, paint: MyPaint, arg: String) {
        // A name not in LINE_CAPS leaves the cap as it was; a listed name is upper-cased to match
        // its Paint.Cap constant.
        if (arg in Canvas2DContext.LINE_CAPS) {
            paint.setStrokeCap(Paint.Cap.valueOf(arg.uppercase(Locale.getDefault())))
        }
    }
}
