/*
 * Host hook called to share an applet with the share content from the menu.
 */
package com.syvonix.lib.applet.sdk.api

import android.content.Context
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.model.MenuShareContent

interface IShareAppletHandler {
    fun onShareApplet(context: Context, appInfo: FinAppInfo, shareContent: MenuShareContent)
}
