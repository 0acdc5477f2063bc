/*
 * Forwards title updates to an IWebView overload; the cast throws unless the WebView implements
 * IWebView.
 */
package com.syvonix.lib.applet.webview

import android.webkit.WebView

open class WebChromeClient : android.webkit.WebChromeClient() {

    override fun onReceivedTitle(view: WebView, title: String?) {
        onReceivedTitle(view as IWebView, title)
    }

    open fun onReceivedTitle(view: IWebView, title: String?) {
    }
}
