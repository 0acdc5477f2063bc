package com.syvonix.lib.applet.modules.ext

import android.content.Intent

fun Intent.addFlagsIf(flag: Int, condition: () -> Boolean): Intent = if (condition()) addFlags(flag) else this

fun String?.isNotNullOrEmpty(): Boolean = !isNullOrEmpty()

fun String?.nullToEmpty(): String = this ?: ""

fun String?.orDefault(default: String): String = if (isNullOrEmpty()) default else this

fun String?.orDefault(default: () -> String): String = if (isNullOrEmpty()) default() else this

object AppletTextUtils {

    fun nonNull(text: String?): String = text ?: ""

    fun format(text: String, appletText: String): String = String.format(text, appletText)
}
