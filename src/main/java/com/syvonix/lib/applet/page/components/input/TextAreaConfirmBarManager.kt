/*
 * Shows a bar above the keyboard at a given height, hides it, and returns its view.
 */
package com.syvonix.lib.applet.page.components.input

import android.view.View

interface TextAreaConfirmBarManager {
    fun show(keyboardHeight: Int)
    fun hide()
    fun confirmBar(): View
}
