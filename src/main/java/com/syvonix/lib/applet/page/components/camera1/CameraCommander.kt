package com.syvonix.lib.applet.page.components.camera1

import com.syvonix.lib.applet.api.apiFailString
import com.syvonix.lib.applet.page.PageCore

class CameraCommander(private val pageCore: PageCore) {

    fun updateCamera(params: String?, callbackHandler: String?) {
        pageCore.invokeCallbackHandler(
            callbackHandler,
            apiFailString("updateCamera", CameraLayout.CAMERA_UNAVAILABLE)
        )
    }
}
