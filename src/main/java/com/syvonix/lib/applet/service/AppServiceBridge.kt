package com.syvonix.lib.applet.service

import android.webkit.JavascriptInterface
import com.syvonix.lib.applet.api.ApisManager
import com.syvonix.lib.applet.interfaces.ICallback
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
        apisManager.invoke(event, params, object : ICallback {
            override fun onSuccess(result: JSONObject?) = answer((result ?: JSONObject()).apply { if (!has("errMsg")) put("errMsg", "$event:ok") })

            override fun onFail() = answer(JSONObject().put("errMsg", "$event:fail"))

            override fun onFail(result: JSONObject?) = answer(result ?: JSONObject().put("errMsg", "$event:fail"))

            override fun startActivity(intent: android.content.Intent) {
                service.context.startActivity(intent)
            }

            private fun answer(result: JSONObject) {
                ThreadUtils.runOnUiThread { service.evaluateJavascript("ServiceJSBridge.invokeCallbackHandler(${JSONObject.quote(callbackId)}, $result)", null) }
            }
        })
    }

    @JavascriptInterface
    fun invokeHandlerSync(event: String, params: String?): String = apisManager.invokeSync(event, params)
}
