/*
 * Hosts one PageCore that fills the whole frame and acts as its callback. DOMContentLoaded
 * messages from non-tab pages are passed back to the core, and native events get no handling here.
 */
package com.syvonix.lib.applet.page

import android.annotation.SuppressLint
import android.support.v4.app.FragmentActivity
import android.widget.FrameLayout
import com.syvonix.lib.applet.api.WebApisManager
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.ext.isTabPage

/**
 * One page of the applet's page stack, shown by its PageCore.
 */
@SuppressLint("ViewConstructor")
open class Page(
    activity: FragmentActivity,
    protected val host: Host,
    webApisManager: WebApisManager,
    path: String,
    openType: String
) : FrameLayout(activity), PageCore.PageCallback {

    val startPath = path

    var pageOrientation: String? = null

    val pageCore = PageCore(activity, host, host.appService, webApisManager, this, path, openType, this, null)

    /**
     * Read through pageCore each time it is asked for, not stored.
     */
    val webViewId get() = pageCore.pageWebView.viewId

    init {
        addView(pageCore, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    override fun onWebMessage(pageCore: PageCore, event: String?, params: String?, callbackHandler: String?) {
        // PageCore itself reports a tab page's route.
        if (event == "custom_event_DOMContentLoaded" && !isTabPage()) {
            // Pages opened by appLaunch or reLaunch report the launch page as loaded; every other
            // open type gets only the ordinary DOM-loaded handling.
            if (pageCore.openType == "appLaunch" || pageCore.openType == "reLaunch") pageCore.reportLaunchPageLoaded()
            else pageCore.onDomContentLoaded()
        }
    }

    override fun onNativeEvent(pageCore: PageCore, event: String?, params: String?, callbackHandler: String?) {
    }
}
