/*
 * String, intent and text helpers. The applet-text helpers swap placeholders or a fixed word for
 * the applet text set in FinAppEnv.finAppConfig, read at call time.
 */
package com.syvonix.lib.applet.modules.ext

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.syvonix.lib.applet.main.FinAppEnv

/**
 * condition runs only when this is called, and the same intent comes back either way.
 */
fun Intent.addFlagsIf(flag: Int, condition: () -> Boolean): Intent = if (condition()) addFlags(flag) else this

fun String?.isNotNullOrEmpty(): Boolean = !isNullOrEmpty()

fun String?.nullToEmpty(): String = this ?: ""

/**
 * Only null or empty takes the default, so " " stays as it is.
 */
fun String?.orDefault(default: String): String = if (isNullOrEmpty()) default else this

fun String?.orDefault(default: () -> String): String = if (isNullOrEmpty()) default() else this

fun screenOrientation(activity: Activity): Int = activity.resources.configuration.orientation

fun String?.isNotBlank(): Boolean = !isNullOrBlank()

fun String?.isNotNullAndEmpty(): Boolean = !isNullOrEmpty()

fun String?.ensureNotNull(): String = this ?: ""

fun Int?.isEqual(other: Int): Boolean = this == other

fun Int?.valueOrDefault(default: Int): Int = this ?: default

fun Context.getLocalResString(resId: Int, vararg args: Any?): String = getString(resId, *args)

fun String.formatAppletText(): String = replaceAppletText(FinAppEnv.finAppConfig.appletText)

/**
 * Replaces every literal %s. Unlike format below, other % sequences are left untouched.
 */
fun String.replaceAppletText(appletText: String): String = replace("%s", appletText)

object AppletTextUtils {

    fun getText(text: String): String = text.textOrDefault()

    // "a.tar.gz" gives "gz", and a name without a dot gives an empty string.
    fun getExtension(name: String): String = name.substringAfterLast('.', "")

    // A blank id such as "  " falls back, and a null fallback gives an empty string.
    fun joinId(id: String?, fallback: String?): String = if (id.isNullOrBlank()) fallback.orEmpty() else id


    fun nonNull(text: String?): String = text ?: ""

    fun format(text: String, appletText: String): String = String.format(text, appletText)
}
