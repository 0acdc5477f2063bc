/*
 * Small helpers for the player code: dp-to-px rounding, a per-element exception guard and defaults
 * for nullable Booleans.
 */
package com.syvonix.lib.applet.media.video.player

import android.content.Context

/**
 * Adding 0.5 rounds to the nearest pixel. For example, 10 dp at density 1.75 gives 17.5, then
 * 18.0, then 18.
 */
internal fun Float.dip2px(context: Context): Int = (this * context.resources.displayMetrics.density + 0.5f).toInt()

/**
 * It iterates a copy, and an exception skips only its own element.
 */
internal fun <T> Iterable<T>.forEachSafely(action: (T) -> Unit) = toList().forEach {
    try {
        action(it)
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

internal fun Int.inArray(vararg values: Int) = this in values

internal fun Boolean?.orFalse() = this ?: false

internal fun Boolean?.orTrue() = this ?: true
