/*
 * Answers the synchronous getMenuButtonBoundingClientRect call with the capsule button container's
 * bounds as a JSON string. If the capsule view has no button container, it returns a failure
 * result instead. Otherwise it reads the current screen orientation and asks a lazily created
 * MenuHandler for the matching rectangle.
 */
package com.syvonix.lib.applet.api.menu

import android.content.res.Configuration
import com.syvonix.lib.applet.api.SyncApi
import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.modules.ext.screenOrientation
import org.json.JSONObject

class MenuButtonRectApi(private val appHost: AppHost) : SyncApi(appHost.activity) {

    override fun apis(): Array<String> {
        return arrayOf("getMenuButtonBoundingClientRect")
    }

    private val menuHandler: MenuHandler by lazy {
        MenuHandler(appHost)
    }

    override fun invoke(event: String, param: JSONObject): String {
        val buttonContainer = appHost.capsuleView.getButtonContainer()
        return if (buttonContainer == null) {
            getFailureRes(event, "buttonContainer is null").toString()
        } else {
            val orientation = screenOrientation(appHost.activity)
            // Any orientation other than portrait, including an undefined one, takes the landscape
            // path.
            val result = if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                menuHandler.getPortraitRect(buttonContainer, orientation)
            } else {
                menuHandler.getLandscapeRect(buttonContainer, orientation)
            }
            result.toString()
        }
    }

    companion object {

    }
}
