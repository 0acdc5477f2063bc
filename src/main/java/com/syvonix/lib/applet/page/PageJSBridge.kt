package com.syvonix.lib.applet.page

import android.webkit.JavascriptInterface
import com.syvonix.lib.applet.page.view.webview.PageWebView
import com.syvonix.lib.applet.utils.MainThreadUtils

// Added to the page web view as window.PageJSBridge. Page JS calls publish for messages meant for
// the service and invokeHandler for native component operations; both reach the callback on the
// main thread.
class PageJSBridge(private val webView: PageWebView) {

    private var callback: Callback? = null

    fun setCallback(callback: Callback?) {
        this.callback = callback
    }

    @JavascriptInterface
    fun publish(event: String?, params: String?, callbackHandler: String?) {
        MainThreadUtils.post {
            webView.onPublish(event)
            callback?.onWebMessage(webView, event, params, callbackHandler)
        }
    }

    @JavascriptInterface
    fun invokeHandler(event: String?, params: String?, callbackHandler: String?) {
        MainThreadUtils.post {
            callback?.onNativeEvent(webView, event, params, callbackHandler)
        }
    }

    interface Callback {
        fun onWebMessage(webView: PageWebView, event: String?, params: String?, callbackHandler: String?)
        fun onNativeEvent(webView: PageWebView, event: String?, params: String?, callbackHandler: String?)
    }
}
