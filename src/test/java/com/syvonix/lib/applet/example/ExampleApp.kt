package com.syvonix.lib.applet.example

import android.app.Application
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.sdk.api.request.IFinAppletRequest
import com.syvonix.mop.plugins.apis.media.RecordManagerPlugin
import com.syvonix.mop.plugins.maps.location.LocationApi
import com.syvonix.mop.plugins.maps.map.MapContextApi
import com.syvonix.mop.share.ShareAppletHandler

/**
 * The embedding app's part: start the SDK with its applet store and its plug-ins (recorder, map,
 * location) and its share handler,
 * then open an applet by its id.
 */
class ExampleApp : Application() {

    override fun onCreate() {
        super.onCreate()
        val store = FinStoreConfig(
            storeName = "example",
            apiServer = System.getProperty("applet.store.url", "http://127.0.0.1:8781"),
            sdkSecret = "example-secret"
        )
        FinAppClient.init(this, FinAppConfig().apply { finStoreConfigs = listOf(store) }, null)
        FinAppClient.registerPlugin(::RecordManagerPlugin)
        FinAppClient.registerPlugin(::MapContextApi)
        FinAppClient.registerPlugin(::LocationApi)
        FinAppClient.shareAppletHandler = { ShareAppletHandler(it) }
        FinAppClient.appletApiManager.startApplet(this, IFinAppletRequest.fromAppId("hello"))
    }
}
