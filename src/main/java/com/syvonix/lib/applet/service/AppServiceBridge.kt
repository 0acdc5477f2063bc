/*
 * Routes the service's calls into ApisManager. Asynchronous results go back to the service web
 * view on the UI thread, and synchronous results are returned as the call's value.
 */
package com.syvonix.lib.applet.service

import android.webkit.JavascriptInterface
import com.syvonix.lib.applet.api.ApisManager
import com.syvonix.lib.applet.api.BridgeCallback
import com.syvonix.lib.applet.utils.ThreadUtils
import org.json.JSONObject

/**
 * The service's way to native APIs (window.ServiceNativeBridge): invokeHandler answers later
 * through ServiceJSBridge.invokeCallbackHandler(callbackId, result); invokeHandlerSync answers at
 * once.
 */
class AppServiceBridge(private val service: AppService, private val apisManager: ApisManager) {

    @JavascriptInterface
    fun invokeHandler(event: String, params: String?, callbackId: String?) {
        // JavascriptInterface calls arrive off the UI thread, which is why the result hops to it
        // for evaluateJavascript. The result is spliced in as raw script, so it must already be a
        // JSON literal, while quote turns a null callbackId into an empty string literal.
        apisManager.invoke(event, params, BridgeCallback(event, service.context) { result ->
            ThreadUtils.runOnUiThread { service.evaluateJavascript("ServiceJSBridge.invokeCallbackHandler(${JSONObject.quote(callbackId)}, $result)", null) }
        })
    }

    @JavascriptInterface
    fun invokeHandlerSync(event: String, params: String?): String = apisManager.invokeSync(event, params)
}
