package com.syvonix.lib.applet.page.view.webview

import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.main.host.Host

// bind creates the first page web view ahead of use; later pages get a new one.
class WebViewManager(private val host: Host) {

    private var preloaded: PageWebView? = null

    fun bind(finAppInfo: FinAppInfo) {
        preloaded = PageWebView(host.activity, finAppInfo)
    }

    fun obtainPageWebView(finAppInfo: FinAppInfo): PageWebView {
        val webView = preloaded ?: PageWebView(host.activity, finAppInfo)
        preloaded = null
        return webView
    }
}
