package com.syvonix.lib.applet.page.components.input

import android.support.v4.app.FragmentActivity
import android.widget.EditText
import com.syvonix.lib.applet.api.apiFailString
import com.syvonix.lib.applet.page.PageCore
import com.syvonix.lib.applet.utils.hideSoftInput

// Native inputs are not created yet: their operations answer fail, and no input is ever current.
class TextEditorManagerImpl(
    private val activity: FragmentActivity,
    private val pageCore: PageCore,
    layout: TextEditorsLayout
) : TextEditorManager {

    private fun unsupported(method: String, callbackHandler: String?) {
        pageCore.invokeCallbackHandler(callbackHandler, apiFailString(method, "not supported"))
    }

    override fun currentInputId(): Long = -1L

    override fun selectedTextRange(): Pair<Int, Int>? =
        (activity.currentFocus as? EditText)?.let { it.selectionStart to it.selectionEnd }

    override fun onResume() {
    }

    override fun onPause() {
    }

    override fun reset() {
    }

    override fun onDestroy() {
    }

    override fun updateInput(params: String?, callbackHandler: String?) = unsupported("updateInput", callbackHandler)

    override fun removeNativeInput(params: String?, callbackHandler: String?) =
        unsupported("removeNativeInput", callbackHandler)

    override fun updateNativeInput(params: String?, callbackHandler: String?) =
        unsupported("updateNativeInput", callbackHandler)

    override fun showKeyboard(params: String?, callbackHandler: String?) = unsupported("showKeyboard", callbackHandler)

    override fun hideKeyboard() {
        hideSoftInput(activity)
    }

    override fun showTextAreaKeyboard(params: String?, callbackHandler: String?) =
        unsupported("textarea_showKeyboard", callbackHandler)

    override fun updateTextAreaInput(params: String?, callbackHandler: String?) =
        unsupported("textarea_updateInput", callbackHandler)

    override fun removeNativeTextArea(params: String?, callbackHandler: String?) =
        unsupported("removeNativeTextArea", callbackHandler)

    override fun updateNativeTextArea(params: String?, callbackHandler: String?) =
        unsupported("updateNativeTextArea", callbackHandler)
}
