/*
 * Small helpers for contexts, doubles, JSON, files and strings, mostly giving defaults for null
 * and NaN.
 */
package com.syvonix.lib.applet.modules.ext

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

object ContextUtils {

    /**
     * Activity is tested before ContextWrapper because an Activity is itself a ContextWrapper.
     * Wrappers are unwrapped through baseContext until an Activity or a plain Context is reached.
     */
    fun findActivity(context: Context): Activity? = when (context) {
        is Activity -> context
        is ContextWrapper -> findActivity(context.baseContext)
        else -> null
    }
}

fun Context.getDensity(): Float = resources.displayMetrics.density

/**
 * Only NaN is replaced; infinities pass through unchanged.
 */
fun Double.orDefault(default: Number): Double = if (isNaN()) default.toDouble() else this

fun Double.toFloat(default: Float): Float = if (isNaN()) default else toFloat()

/**
 * optInt gives 0 for a missing or non-numeric entry.
 */
fun JSONArray.intAt(index: Int): Int = optInt(index)

fun File.ensureDirectory() {
    // Does nothing when the directory already exists.
    if (!isDirectory) mkdirs()
}

fun String?.nullAsEmpty(): String = this ?: ""

fun JSONObject.isEmptyJson(): Boolean = length() == 0

fun JSONObject.hasKeys(vararg keys: String): Boolean = keys.all { has(it) }

/**
 * Exact, case-sensitive match against any one of values.
 */
fun String.matchIn(vararg values: String): Boolean = this in values
