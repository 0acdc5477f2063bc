/*
 * Forwards WebViewClient callbacks to a Callback, casting the view to IWebView; the resource error
 * is flattened into its URL, main-frame flag, code and description. onClientEvent is declared in
 * Callback but not called here.
 */
package com.syvonix.lib.applet.page.view.webview

import android.graphics.Bitmap
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import com.syvonix.lib.applet.base.client.ClientEvent
import com.syvonix.lib.applet.webview.IWebView

open class BaseWebViewClient(private val callback: Callback) : WebViewClient() {

    override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        // The cast requires the WebView to implement IWebView, as FinWebView does; any other view
        // throws ClassCastException.
        callback.onPageStarted(view as IWebView, url)
    }

    override fun onPageFinished(view: WebView, url: String) {
        super.onPageFinished(view, url)
        callback.onPageFinished(view as IWebView, url)
    }

    override fun doUpdateVisitedHistory(view: WebView, url: String, isReload: Boolean) {
        super.doUpdateVisitedHistory(view, url, isReload)
        callback.doUpdateVisitedHistory(view as IWebView, url, isReload)
    }

    /**
     * This overload takes a WebResourceError, which exists from API 23. super is not called, and
     * errors for sub-resources arrive too; isForMainFrame tells them apart.
     */
    override fun onReceivedError(view: WebView, request: WebResourceRequest, error: WebResourceError) {
        callback.onReceivedError(
            view as IWebView, request.url.toString(), request.isForMainFrame, error.errorCode,
            error.description?.toString()
        )
    }

    /**
     * The request and response are passed through unchanged.
     */
    override fun onReceivedHttpError(view: WebView, request: WebResourceRequest, errorResponse: WebResourceResponse) {
        callback.onReceivedHttpError(view as IWebView, request, errorResponse)
    }

    interface Callback {
        fun onClientEvent(event: ClientEvent?, url: String?)
        fun onPageStarted(webView: IWebView, url: String)
        fun doUpdateVisitedHistory(webView: IWebView, url: String, isReload: Boolean)
        fun onReceivedError(webView: IWebView, url: String?, isForMainFrame: Boolean, errorCode: Int, description: String?)
        fun onReceivedHttpError(webView: IWebView, request: WebResourceRequest, response: WebResourceResponse)
        fun onPageFinished(webView: IWebView, url: String)
    }
}
