package com.syvonix.lib.applet.page.components.keyboardaccessory

import android.view.View
import com.syvonix.lib.applet.api.apiFailString
import com.syvonix.lib.applet.page.PageCore

// Accessories are not created yet: no input has one, and inserts answer fail.
class KeyboardAccessoryManagerImpl(
    private val pageCore: PageCore,
    private val layout: KeyboardAccessoryLayout
) : KeyboardAccessoryManager {

    private fun unsupported(method: String, callbackHandler: String?) {
        pageCore.invokeCallbackHandler(callbackHandler, apiFailString(method, "not supported"))
    }

    override fun show(inputId: Long, keyboardHeight: Int): Boolean = false

    override fun hide(inputId: Long) {
        layout.visibility = View.GONE
    }

    override fun get(inputId: Long): View? = null

    override fun insertKeyboardAccessory(keyboardHeight: Int, params: String?, callbackHandler: String?) =
        unsupported("insertKeyboardAccessory", callbackHandler)

    override fun updateKeyboardAccessory(params: String?, callbackHandler: String?) =
        unsupported("updateKeyboardAccessory", callbackHandler)

    override fun removeKeyboardAccessory(params: String?, callbackHandler: String?) =
        unsupported("removeKeyboardAccessory", callbackHandler)

    override fun onDestroy() {
        layout.removeAllViews()
    }
}
