/*
 * Shows or hides the soft keyboard for a view through the system input method service.
 */
package com.syvonix.mop.plugins.maps.util.keyboard

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager

object KeyboardUtils {

    fun showKeyboard(view: View) {
        // Focus is requested first, since showSoftInput acts on the view that has focus.
        view.requestFocus()
        imm(view.context).showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
    }

    fun hideKeyboard(view: View) {
        imm(view.context).hideSoftInputFromWindow(view.windowToken, 0)
    }

    /**
     * The decor view is used only for its window token.
     */
    fun hideKeyboard(activity: Activity) = hideKeyboard(activity.window.decorView)

    private fun imm(context: Context) = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
}
