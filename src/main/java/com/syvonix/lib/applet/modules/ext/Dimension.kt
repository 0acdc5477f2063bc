package com.syvonix.lib.applet.modules.ext

import android.app.Activity
import android.content.Context
import android.graphics.Rect
import com.syvonix.lib.applet.main.host.Host
import kotlin.math.roundToInt

object DimensionUtils {

    // A NaN (e.g. optDouble of a missing key) gives the default.
    fun orDefault(value: Double, default: Number): Double = if (value.isNaN()) default.toDouble() else value

    fun orDefault(value: Int?): Int = value ?: 0

    fun sanitize(value: Int?): Int = value ?: 0

    fun dpToPx(dp: Number, context: Context): Int = (dp.toFloat() * context.resources.displayMetrics.density).roundToInt()

    fun parseFloatValue(value: Any?, default: Float = 0f): Float =
        (value as? Number)?.toFloat() ?: value?.toString()?.trim()?.removeSuffix("px")?.toFloatOrNull() ?: default
}

// The system's status bar height resource, or the decor view's top inset when it has none.
fun getStatusBarHeightInPixel(activity: Activity): Int {
    val id = activity.resources.getIdentifier("status_bar_height", "dimen", "android")
    if (id > 0) return activity.resources.getDimensionPixelSize(id)
    return Rect().also { activity.window.decorView.getWindowVisibleDisplayFrame(it) }.top
}

fun getScreenWidth(host: Host): Int = host.activity.resources.displayMetrics.widthPixels

fun getScreenHeight(host: Host): Int = host.activity.resources.displayMetrics.heightPixels
