/*
 * View and context helpers: dp conversion, main-thread dispatch, text styling, status bar icons,
 * and building intents from key-value pairs.
 */
package com.syvonix.lib.applet.modules.ext

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Handler
import android.os.Looper
import android.text.Html
import android.text.SpannableString
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.View
import android.view.Window
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.main.StatusBarStyle
import java.io.Serializable

/**
 * Rounds to the nearest pixel, unlike toPixels: 3 dp at density 1.75 is 5.25, which gives 5.
 */
fun Context.dp(value: Float): Int = DimensionUtils.dpToPx(value, this)

fun Context.dp(value: Int): Int = DimensionUtils.dpToPx(value, this)

fun Context.dp2px(value: Int): Int = dp(value)

fun Context.runOnUiThread(block: () -> Unit) {
    // Runs at once when already on the main thread. Otherwise it posts to the main thread through
    // a new Handler.
    if (Looper.myLooper() == Looper.getMainLooper()) block() else Handler(Looper.getMainLooper()).post(block)
}

fun Boolean?.isTrue(): Boolean = this == true

fun String?.orEmpty(): String = this ?: ""

/**
 * Every occurrence of the fixed literal becomes the configured applet text.
 */
fun String.textOrDefault(): String = replace("小程序", FinAppEnv.finAppConfig.appletText)

/**
 * INVISIBLE and GONE both count as not selected.
 */
fun View.isSelectedView(): Boolean = visibility == View.VISIBLE

fun String.highlightText(target: String): CharSequence = SpannableString(this).apply {
    val start = indexOf(target)
    // Only the first match is bolded. An empty or absent target leaves the text plain.
    if (target.isNotEmpty() && start >= 0) setSpan(StyleSpan(Typeface.BOLD), start, start + target.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
}

fun String.parseResourceColor(): CharSequence = Html.fromHtml(this, Html.FROM_HTML_MODE_LEGACY)

fun Window.updateStatusBar(context: Context, style: StatusBarStyle, background: Any?, color: Int, fullscreen: Boolean) {
    // A color of -1 leaves the current bar color.
    if (color != -1) statusBarColor = color
    val flags = decorView.systemUiVisibility
    // DARK_TEXT sets the light-status-bar flag, and any other style clears it. All other flag bits
    // are kept.
    decorView.systemUiVisibility = if (style == StatusBarStyle.DARK_TEXT) flags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
    else flags and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
}

fun createIntent(context: Context, clazz: Class<*>, params: Array<out Pair<String, Any?>>): Intent = Intent(context, clazz).apply {
    // The typed branches come before Serializable because String, Int and Boolean are also
    // Serializable. A null value stores a null String extra so the key still exists. Any other
    // type is skipped.
    params.forEach { (key, value) ->
        when (value) {
            null -> putExtra(key, null as String?)
            is String -> putExtra(key, value)
            is Int -> putExtra(key, value)
            is Boolean -> putExtra(key, value)
            is Serializable -> putExtra(key, value)
        }
    }
}
