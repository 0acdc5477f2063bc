package com.syvonix.lib.applet.client

import android.app.Application
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback

/**
 * The SDK's entry for the embedding app, called once from Application.onCreate.
 */
object FinAppClient {

    var finAppConfig: FinAppConfig? = null
        private set

    lateinit var application: Application
        private set

    val appletApiManager = AppletApiManager()

    fun init(application: Application, finAppConfig: FinAppConfig, callback: FinSimpleCallback<Any?>?) {
        this.application = application
        this.finAppConfig = finAppConfig
        FinAppEnv.finAppConfig = finAppConfig
        callback?.onSuccess(null)
    }

    class AppletApiManager {
        fun getAppletInfo(appId: String): FinAppInfo? =
            (FinAppEnv.getAppletActivity(appId) as? FinAppHomeActivity)?.getAppHost()?.finAppInfo
    }
}
