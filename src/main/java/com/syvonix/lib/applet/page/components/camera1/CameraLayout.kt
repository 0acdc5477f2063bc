package com.syvonix.lib.applet.page.components.camera1

import android.content.Context
import android.widget.FrameLayout
import com.syvonix.lib.applet.api.apiFailString
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.page.PageCore

class CameraLayout(context: Context) : FrameLayout(context) {

    private lateinit var pageCore: PageCore

    fun setup(pageCore: PageCore, appConfig: AppConfig) {
        this.pageCore = pageCore
    }

    fun insertCamera(params: String?, callbackHandler: String?) {
        pageCore.invokeCallbackHandler(callbackHandler, apiFailString("insertCamera", CAMERA_UNAVAILABLE))
    }

    fun updateCamera(params: String?, callbackHandler: String?) {
        pageCore.invokeCallbackHandler(callbackHandler, apiFailString("updateCamera", CAMERA_UNAVAILABLE))
    }

    companion object {
        const val CAMERA_UNAVAILABLE = "camera is not available"
    }
}
