/*
 * Reads the app label, and hides the keyboard for the focused view, else the decor view; a
 * non-Activity context is ignored.
 */
package com.syvonix.lib.applet.utils

import android.app.Activity
import android.content.Context
import android.view.inputmethod.InputMethodManager

fun getAppName(context: Context): String? =
    context.applicationInfo.loadLabel(context.packageManager)?.toString()

fun hideSoftInput(context: Context) {
    val view = (context as? Activity)?.run { currentFocus ?: window.decorView } ?: return
    (context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager)
        ?.hideSoftInputFromWindow(view.windowToken, 0)
}
