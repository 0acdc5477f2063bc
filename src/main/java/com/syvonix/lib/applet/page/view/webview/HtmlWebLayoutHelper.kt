package com.syvonix.lib.applet.page.view.webview

import android.app.Activity
import android.view.WindowManager
import com.syvonix.lib.applet.main.host.Host

// While a <web-view> is shown, the window resizes for the keyboard so the site's own inputs stay
// visible; the page itself pans.
object HtmlWebLayoutHelper {

    fun prepare(activity: Activity, host: Host) {
        show(activity, host)
    }

    fun show(activity: Activity, host: Host) {
        activity.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
    }

    fun hide(activity: Activity, host: Host) {
        activity.window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
    }
}
