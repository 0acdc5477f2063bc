/*
 * A Page that also holds the message of an optional leave-page confirmation.
 */
package com.syvonix.lib.applet.webpage

import android.annotation.SuppressLint
import android.support.v4.app.FragmentActivity
import com.syvonix.lib.applet.api.WebApisManager
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.page.Page

@SuppressLint("ViewConstructor")
open class WebViewPage(
    activity: FragmentActivity,
    host: Host,
    webApisManager: WebApisManager,
    path: String,
    openType: String
) : Page(activity, host, webApisManager, path, openType) {

    /**
     * Text of the "leave page?" dialog shown on back; null when the alert is off.
     */
    var alertBeforeUnloadMessage: String? = null
        /**
         * Changed only through the enable and disable methods below.
         */
        private set

    /**
     * Passing null turns the alert off, just as disableAlertBeforeUnload does.
     */
    fun enableAlertBeforeUnload(message: String?) {
        alertBeforeUnloadMessage = message
    }

    fun disableAlertBeforeUnload() {
        alertBeforeUnloadMessage = null
    }
}
