package com.syvonix.lib.applet.sdk.api.request

import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.modules.store.FinAppletType

/**
 * What the embedding app asks to open: an applet by id from the store, or through its own
 * local-interface handler.
 */
class IFinAppletRequest private constructor(val type: Type, val appId: String, val apiServer: String?) {

    enum class Type {
        APP_ID,
        LOCAL_INTERFACE
    }

    var appType: FinAppletType = FinAppletType.RELEASE

    var extraData: Map<String, Any?>? = null

    var startParams: FinAppInfo.StartParams? = null

    companion object {
        fun fromAppId(appId: String) = IFinAppletRequest(Type.APP_ID, appId, null)

        fun fromLocalInterface(apiServer: String, appId: String) = IFinAppletRequest(Type.LOCAL_INTERFACE, appId, apiServer)
    }
}
