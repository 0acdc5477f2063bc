/*
 * Host hook that may replace an applet's scope settings page with its own page.
 */
package com.syvonix.lib.applet.sdk.api

import android.content.Context
import com.syvonix.lib.applet.db.entity.FinApplet

interface IScopeSettingHandler {

    fun customizeSettingPageOnAppletInfo(applet: FinApplet): Boolean

    fun openCustomizeSettingPage(context: Context, applet: FinApplet)

    companion object {
        // Reflective creation; any failure yields null.
        fun getInstance(className: String): IScopeSettingHandler? =
            runCatching { Class.forName(className).newInstance() as IScopeSettingHandler }.getOrNull()
    }
}
