/*
 * Keeps one accessory view for each inputId. The page inserts, updates and removes it, while show
 * and hide follow the keyboard; show returns false when the input has no accessory.
 */
package com.syvonix.lib.applet.page.components.keyboardaccessory

import android.view.View

interface KeyboardAccessoryManager {
    fun show(inputId: Long, keyboardHeight: Int): Boolean
    fun hide(inputId: Long)
    fun get(inputId: Long): View?
    fun insertKeyboardAccessory(keyboardHeight: Int, params: String?, callbackHandler: String?)
    fun updateKeyboardAccessory(params: String?, callbackHandler: String?)
    fun removeKeyboardAccessory(params: String?, callbackHandler: String?)
    fun onDestroy()
}
