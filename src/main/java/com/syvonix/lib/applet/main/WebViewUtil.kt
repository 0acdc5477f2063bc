package com.syvonix.lib.applet.main

import android.app.Activity
import android.os.Build
import android.webkit.WebView

object WebViewUtil {

    /**
     * Gives this process's web views their own data directory (API 28+); only the first call in a
     * process can set it.
     */
    fun setup(activity: Activity, suffix: String?, isDisableTbs: Boolean) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && !suffix.isNullOrEmpty()) {
            runCatching { WebView.setDataDirectorySuffix(suffix) }
        }
    }
}
