/*
 * Hosts an HtmlWebView that fills the frame and exposes WebJSBridge to the site. Calls from the
 * site go to WebApisManager, and results come back through loadJavaScript on the UI thread. The
 * custom client's only job is to clear the back history once after a load, when
 * setNeedClearWebViewHistory asked for it.
 */
package com.syvonix.lib.applet.page.view.webview

import android.annotation.SuppressLint
import android.content.Context
import android.util.AttributeSet
import android.webkit.JavascriptInterface
import android.webkit.ValueCallback
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import com.syvonix.lib.applet.api.WebApisManager
import com.syvonix.lib.applet.api.BridgeCallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.utils.ThreadUtils
import org.json.JSONObject

// The <web-view> component: a second web view over the page that shows a web site.
@SuppressLint("ViewConstructor")
class HtmlWebLayout(
    host: Host,
    attrs: AttributeSet?,
    private val webApisManager: WebApisManager,
    pageWebView: PageWebView,
    callback: Callback?
) : FrameLayout(host.activity, attrs) {

    val webView = HtmlWebView(context)
    /**
     * url and userAgent are read live from the web view on each access.
     */
    val url: String?
        get() = webView.url
    val userAgent: String?
        get() = webView.settings.userAgentString

    /**
     * This is a one-shot flag: the first history update after it is set consumes it.
     */
    private var needClearWebViewHistory = false

    init {
        webView.webViewClient = object : WebViewClient() {
            override fun doUpdateVisitedHistory(view: WebView, url: String, isReload: Boolean) {
                // The history is cleared after the new entry exists, so only the page just loaded
                // remains.
                if (needClearWebViewHistory) {
                    view.clearHistory()
                    needClearWebViewHistory = false
                }
            }
        }
        // Only methods marked @JavascriptInterface are reachable from the site as
        // window.WebJSBridge.
        webView.addJavascriptInterface(WebJSBridge(), "WebJSBridge")
        addView(webView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
    }

    // Loading a url shows the layout.
    fun loadUrl(url: String, headers: Map<String, String>? = null) {
        visibility = VISIBLE
        if (headers == null) {
            webView.loadUrl(url)
        } else {
            webView.loadUrl(url, headers)
        }
    }

    fun setNeedClearWebViewHistory(need: Boolean) {
        needClearWebViewHistory = need
    }

    class HtmlWebView(context: Context) : FinWebView(context) {
        /**
         * event is quoted as a JS string, while params is inlined raw; a null viewId prints as
         * null.
         */
        fun sendToWebJSBridge(event: String?, params: String?, viewId: Int?, callback: ValueCallback<String>?) {
            evaluateJavascript(
                "FinChatJSBridge.subscribeHandler(${JSONObject.quote(event)},$params,$viewId)",
                callback
            )
        }
    }

    // window.WebJSBridge of the site: invokeHandler runs an applet API and answers through
    // FinChatJSBridge.invokeCallbackHandler(callbackId, result).
    inner class WebJSBridge {
        @JavascriptInterface
        fun invokeHandler(event: String, params: String?, callbackId: String?) {
            // This runs on the bridge thread, so the answer is posted to the UI thread. callbackId
            // and result are inlined unquoted and must be valid JS expressions.
            webApisManager.invoke(event, params, BridgeCallback(event, context) { result ->
                ThreadUtils.runOnUiThread { webView.loadJavaScript("FinChatJSBridge.invokeCallbackHandler($callbackId,$result)") }
            })
        }
    }

    interface Callback
}
