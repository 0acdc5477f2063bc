package com.syvonix.lib.applet.sdk.api

import android.app.Activity
import com.syvonix.lib.applet.main.host.AppHost

/**
 * The embedding app's hook for the capsule's close button.
 */
interface CapsuleHandler {

    fun onCloseButtonClick(activity: Activity, appId: String, handler: CloseButtonClickHandler)

    class CloseButtonClickHandler(private val appHost: AppHost) {
        fun close() = appHost.onNavigationCloseClicked()
    }
}
