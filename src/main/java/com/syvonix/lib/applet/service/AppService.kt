package com.syvonix.lib.applet.service

import android.annotation.SuppressLint
import android.app.Activity
import android.webkit.ValueCallback
import android.webkit.WebView
import android.webkit.WebViewClient
import com.syvonix.lib.applet.api.ApisManager
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.utils.ThreadUtils
import org.json.JSONObject
import java.io.File

/**
 * The applet's service (logic) side: a web view running the service script, which gets the
 * events of the pages and of the host through ServiceJSBridge.subscribeHandler.
 */
@SuppressLint("SetJavaScriptEnabled", "ViewConstructor")
class AppService(activity: Activity, private val host: Host) : WebView(activity) {

    @Volatile
    private var ready = false

    init {
        settings.javaScriptEnabled = true
        webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                ready = true
                host.currentPage()?.pageCore?.dispatchPendingRouteEvent()
            }
        }
    }

    fun isReady() = ready

    /**
     * Runs the package's service.html; a package without one (an offline web applet) needs no
     * service script, so the service is ready at once.
     */
    fun load(sourceDir: File, apisManager: ApisManager) {
        addJavascriptInterface(AppServiceBridge(this, apisManager), "ServiceNativeBridge")
        val service = File(sourceDir, "service.html")
        if (service.exists()) loadUrl(service.toURI().toString()) else ready = true
    }

    fun subscribeHandler(event: String?, data: String?, viewId: Int, callback: ValueCallback<String>?) = ThreadUtils.runOnUiThread {
        evaluateJavascript(
            "ServiceJSBridge.subscribeHandler(${JSONObject.quote(event)}, ${JSONObject.quote(data)}, $viewId)",
            callback
        )
    }
}
