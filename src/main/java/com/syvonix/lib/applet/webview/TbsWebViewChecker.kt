package com.syvonix.lib.applet.webview

import android.content.Context

// The X5 (TBS) web view is not on the class path, so the system web view is always used.
object TbsWebViewChecker {
    fun isTbsEnabled(context: Context, isDisableTbsByConfig: Boolean, isDisableTbsByApp: Boolean): Boolean = false
}
