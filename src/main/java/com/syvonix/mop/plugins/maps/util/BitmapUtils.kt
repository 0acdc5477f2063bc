/*
 * Makes bitmaps: a blank 1×1 placeholder, or a snapshot of a view drawn at its natural size.
 */
package com.syvonix.mop.plugins.maps.util

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View

object BitmapUtils {
    fun createPlaceholderBitmap(): Bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)

    fun createBitmapFromView(view: View): Bitmap {
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
        view.layout(0, 0, view.measuredWidth, view.measuredHeight)
        // Each side is at least 1 because createBitmap rejects a zero width or height.
        return Bitmap.createBitmap(view.measuredWidth.coerceAtLeast(1), view.measuredHeight.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            .also { view.draw(Canvas(it)) }
    }
}
