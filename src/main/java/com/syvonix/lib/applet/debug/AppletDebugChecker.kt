/*
 * Decides whether debugging is on for one applet. The host config's debug mode can force it on or
 * off, or forbid it only for apps whose appType is "release". Any other case falls back to the
 * per-applet switch saved in AppletDebugStore.
 */
package com.syvonix.lib.applet.debug

import android.content.Context
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo

/**
 * 小程序调试开关检查器
 */
object AppletDebugChecker {

    @JvmStatic
    fun isAppletDebugEnabled(context: Context, finAppConfig: FinAppConfig, appInfo: FinAppInfo): Boolean {
        return when (finAppConfig.getAppletDebugMode()) {
            FinAppConfig.AppletDebugMode.appletDebugModeEnable -> true
            FinAppConfig.AppletDebugMode.appletDebugModeForbidden -> false
            FinAppConfig.AppletDebugMode.appletDebugModeForbiddenRelease -> {
                if (appInfo.appType == "release") {
                    false
                } else {
                    // Non-release apps under this mode defer to the stored switch, just like the
                    // default branch.
                    isDebugEnabledFor(context, appInfo.appId)
                }
            }
            else -> isDebugEnabledFor(context, appInfo.appId)
        }
    }

    /**
     * An applet without an appId counts as not debuggable and the store is never opened.
     */
    private fun isDebugEnabledFor(context: Context, appId: String?): Boolean {
        if (appId != null) {
            return AppletDebugStore(context, appId).isDebugEnabled()
        }
        return false
    }

}
