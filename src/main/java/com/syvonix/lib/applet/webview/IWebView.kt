/*
 * A web view that can run a JavaScript string.
 */
package com.syvonix.lib.applet.webview

interface IWebView {
    fun loadJavaScript(js: String)
}
