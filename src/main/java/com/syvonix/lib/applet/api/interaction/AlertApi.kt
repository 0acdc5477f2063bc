/*
 * Lets applet pages switch an alert before unload on or off for a given web view. invoke reads the
 * webview id from the parameters, passes it through DimensionUtils.orDefault and hands it to
 * setBeforeUnloadAlert. That method looks the page up through the host and calls enable or disable
 * on it, and the Boolean it returns decides between onSuccess and onFail.
 */
package com.syvonix.lib.applet.api.interaction

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.ext.DimensionUtils
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.webpage.WebViewPage
import org.json.JSONObject

class AlertApi(private val host: Host) : BaseApi(host.activity) {

    companion object {
        private const val TAG = "AlertModule"
        private const val API_ENABLE_ALERT_BEFORE_UNLOAD = "enableAlertBeforeUnload"
        private const val API_DISABLE_ALERT_BEFORE_UNLOAD = "disableAlertBeforeUnload"
    }

    override fun apis(): Array<String> {
        return arrayOf(
            API_ENABLE_ALERT_BEFORE_UNLOAD,
            API_DISABLE_ALERT_BEFORE_UNLOAD
        )
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        FLog.d(TAG, "invoke event=$event param=$param")
        when (event) {
            API_ENABLE_ALERT_BEFORE_UNLOAD -> {
                // optInt yields 0 when webviewId is absent or not numeric, before orDefault sees
                // it.
                val webviewIdInt = DimensionUtils.orDefault(param.optInt("webviewId"))
                val message = param.optString("message") ?: ""
                val result = setBeforeUnloadAlert(webviewIdInt, true, message)
                if (result) {
                    callback.onSuccess(null)
                } else {
                    callback.onFail()
                }
            }
            API_DISABLE_ALERT_BEFORE_UNLOAD -> {
                val webviewIdInt = DimensionUtils.orDefault(param.optInt("webviewId"))
                val result = setBeforeUnloadAlert(webviewIdInt, false)
                if (result) {
                    callback.onSuccess(null)
                } else {
                    callback.onFail()
                }
            }
        }
    }

    /**
     * Returns true only when the block given to host.withPage has run by the time withPage
     * returns; otherwise result keeps its false start and the caller reports failure. The cast
     * throws ClassCastException if the page found is not a WebViewPage.
     */
    private fun setBeforeUnloadAlert(webViewId: Int, enable: Boolean, message: String = ""): Boolean {
        var result: Boolean = false
        host.withPage(webViewId) {
            val page = this as WebViewPage
            if (enable) {
                page.enableAlertBeforeUnload(message)
            } else {
                page.disableAlertBeforeUnload()
            }
            result = true
        }
        return result
    }

}
