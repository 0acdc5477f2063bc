/*
 * Context, number and JSON helpers for placing views, turning dp into px and finding the activity
 * behind a context.
 */
package com.syvonix.lib.applet.modules.ext

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.widget.FrameLayout
import org.json.JSONObject

val Context.activity: Activity?
    get() {
        var ctx: Context? = this
        // Follows baseContext until an Activity appears. A context that is not a ContextWrapper
        // ends the walk with null.
        while (ctx is ContextWrapper) {
            if (ctx is Activity) {
                return ctx
            }
            ctx = ctx.baseContext
        }
        return null
    }

/**
 * Multiplies by density without rounding.
 */
fun Number.toPixels(context: Context): Float = toFloat() * context.resources.displayMetrics.density

/**
 * Truncates, so 2.9 gives 2, and null gives 0.
 */
fun Number?.toIntOrZero(): Int = this?.toInt() ?: 0

/** A page position {left, top, width, height} in dp as frame layout params in px. */
fun JSONObject.toFrameParams(context: Context): FrameLayout.LayoutParams {
    // Missing keys count as 0, and the result is truncated: 33 dp at density 2.75 is 90.75, which
    // gives 90 px.
    fun px(name: String) = optDouble(name, 0.0).toPixels(context).toInt()
    return FrameLayout.LayoutParams(px("width"), px("height")).apply { leftMargin = px("left"); topMargin = px("top") }
}
