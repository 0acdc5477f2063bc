/*
 * Marks the end of the applet's launch: onPageLaunched calls onAppLaunchEnd on the host's context
 * with success true, the PageCore's path and null.
 */
package com.syvonix.lib.applet.page

import android.annotation.SuppressLint
import android.support.v4.app.FragmentActivity
import com.syvonix.lib.applet.api.WebApisManager
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.webpage.WebViewPage

@SuppressLint("ViewConstructor")
class NormalPage(activity: FragmentActivity, host: Host, webApisManager: WebApisManager, path: String, openType: String) :
    WebViewPage(activity, host, webApisManager, path, openType) {

    /**
     * The launch ends when the first page has loaded its content.
     */
    fun onPageLaunched() {
        host.finContext().onAppLaunchEnd(true, pageCore.path, null)
    }
}
