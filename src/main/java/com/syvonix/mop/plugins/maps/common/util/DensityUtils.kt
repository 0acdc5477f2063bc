/*
 * Converts dp to pixels with the display density; the DensityUtils forms round to the nearest
 * pixel, e.g. 3 dp at density 1.5 gives 4.5 + 0.5, so 5.
 */
package com.syvonix.mop.plugins.maps.common.util

import android.content.Context
import android.view.View

object DensityUtils {
    fun dpToPx(context: Context, dp: Float) = (dp * context.resources.displayMetrics.density + 0.5F).toInt()

    fun dipToPx(context: Context, dp: Int) = dpToPx(context, dp.toFloat())

    fun dp2px(context: Context, dp: Number) = dpToPx(context, dp.toFloat())

    fun dpToPx(view: View, dp: Float) = dpToPx(view.context, dp)

    fun dpToPx(view: View, dp: Int) = dpToPx(view.context, dp.toFloat())
}

/**
 * A null context counts as density 1; the Int form below truncates instead of rounding.
 */
fun Context?.dpToPx(dp: Float) = dp * (this?.resources?.displayMetrics?.density ?: 1F)

fun Context?.dpToPx(dp: Int) = dpToPx(dp.toFloat()).toInt()
