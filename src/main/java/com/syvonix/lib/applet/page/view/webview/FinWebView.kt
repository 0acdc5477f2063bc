/*
 * A WebView base with JavaScript, DOM storage and file access turned on; it reports scroll changes
 * to one OnScrollListener and implements IWebView's loadJavaScript by evaluating script.
 */
package com.syvonix.lib.applet.page.view.webview

import android.annotation.SuppressLint
import android.content.Context
import android.webkit.WebView
import com.syvonix.lib.applet.webview.IWebView

@SuppressLint("SetJavaScriptEnabled")
open class FinWebView(context: Context) : WebView(context), IWebView {

    /**
     * Setting a listener replaces the previous one, and null stops the reports.
     */
    private var onScrollListener: OnScrollListener? = null

    init {
        settings.javaScriptEnabled = true
        settings.domStorageEnabled = true
        settings.allowFileAccess = true
    }

    fun setOnScrollListener(listener: OnScrollListener?) {
        onScrollListener = listener
    }

    // The vertical bar follows enabled; the horizontal one too when horizontal is true.
    fun setScrollBarEnabled(enabled: Boolean, horizontal: Boolean) {
        isVerticalScrollBarEnabled = enabled
        // When horizontal is false, the horizontal bar keeps its current state.
        if (horizontal) {
            isHorizontalScrollBarEnabled = enabled
        }
    }

    // Accepts both "javascript:..." URLs and plain scripts.
    override fun loadJavaScript(js: String) {
        // The script's result is discarded; like every WebView call, this must run on the UI
        // thread.
        evaluateJavascript(js.removePrefix("javascript:"), null)
    }

    override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
        super.onScrollChanged(l, t, oldl, oldt)
        // The listener hears of the change after the WebView has handled it.
        onScrollListener?.onScrollChanged(l, t, oldl, oldt)
    }

    interface OnScrollListener {
        fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int)
    }
}
