/*
 * Serves keyboard and text input calls from applet pages. Hiding and selection queries go to the
 * current page's textEditorManager. The three update calls go through updateTextInput, which finds
 * the PageCore for the given webview id and runs an update on its textEditorManager with the whole
 * param JSON as a string. showKeyboard calls KeyboardUtils.showKeyboard on the host activity and
 * replies at once.
 */
package com.syvonix.lib.applet.api.interaction

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.webpage.KeyboardUtils
import com.syvonix.lib.applet.page.PageCore
import org.json.JSONObject

class KeyboardApi(private val host: Host) : BaseApi(host.activity) {

    companion object {
        private const val TAG = "KeyboardModule"
        private const val API_HIDE_KEYBOARD = "hideKeyboard"
        private const val API_GET_SELECTED_TEXT_RANGE = "getSelectedTextRange"
        private const val API_UPDATE_INPUT = "updateInput"
        private const val API_SHOW_KEYBOARD = "showKeyboard"
        private const val API_UPDATE_NATIVE_INPUT = "updateNativeInput"
        private const val API_UPDATE_NATIVE_TEXT_AREA = "updateNativeTextArea"
    }

    override fun apis(): Array<String> {
        return arrayOf(
            API_HIDE_KEYBOARD,
            API_GET_SELECTED_TEXT_RANGE,
            API_UPDATE_INPUT,
            API_SHOW_KEYBOARD,
            API_UPDATE_NATIVE_INPUT,
            API_UPDATE_NATIVE_TEXT_AREA,
        )
    }

    /**
     * Unlisted events get no callback.
     */
    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        FLog.d(TAG, "invoke event=$event params=$param")
        when (event) {
            API_HIDE_KEYBOARD -> {
                hideKeyboard(callback)
            }
            API_GET_SELECTED_TEXT_RANGE -> {
                getSelectedTextRange(callback)
            }
            API_UPDATE_INPUT -> {
                updateTextInput(event, param, callback) {
                    // The receiver is the PageCore found by updateTextInput, so textEditorManager
                    // here is that page core's.
                    textEditorManager.updateInput(param.toString(), null)
                }
            }
            API_UPDATE_NATIVE_INPUT -> {
                updateTextInput(event, param, callback) {
                    textEditorManager.updateNativeInput(param.toString(), null)
                }
            }
            API_UPDATE_NATIVE_TEXT_AREA -> {
                updateTextInput(event, param, callback) {
                    textEditorManager.updateNativeTextArea(param.toString(), null)
                }
            }
            API_SHOW_KEYBOARD -> {
                dismissKeyboard()
                callback.onSuccess(null)
            }
        }
    }

    private fun getSelectedTextRange(callback: ICallback) {
        // Any missing link in the chain from current page to range yields the no focused input
        // failure; otherwise start and end come from the pair's first and second values.
        val page = host.currentPage()
        val pageCore = page?.pageCore
        val textEditorManager = pageCore?.textEditorManager
        val range = textEditorManager?.selectedTextRange()
        if (range == null) {
            fail(callback, "no focused input")
        } else {
            callback.onSuccess(JSONObject()
                .put("start", range.first)
                .put("end", range.second)
            )
        }
    }

    /**
     * Replies with success even when there is no current page, page core or editor to hide the
     * keyboard on.
     */
    private fun hideKeyboard(callback: ICallback) {
        host.getPageManager()?.getCurrentPage()?.pageCore?.let {
            val textEditorManager = it.textEditorManager
            textEditorManager?.hideKeyboard()
        }
        callback.onSuccess(null)
    }

    private fun dismissKeyboard() {
        KeyboardUtils.showKeyboard(host.activity)
    }

    private fun updateTextInput(
        event: String,
        params: JSONObject,
        callback: ICallback,
        action: PageCore.() -> Unit
    ) {
        // getInt throws JSONException when webviewId is missing or not a number. The success
        // reply, built with apiOk from the event name, is sent only from inside the block and only
        // after the action has run.
        host.withPageCore(params.getInt("webviewId")) {
            action.invoke(this)
            callback.onSuccess(apiOk(event))
        }
    }
}
