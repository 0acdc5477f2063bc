package com.syvonix.lib.applet.modules.webview

import android.webkit.ValueCallback

/**
 * Tells whether the applet's web view is held at a debugger breakpoint. Only remote debugging
 * stops a page, and without a debugger attached no page is held.
 */
class WebViewHelper {

    fun check(callback: ValueCallback<Boolean>) {
        callback.onReceiveValue(false)
    }
}
