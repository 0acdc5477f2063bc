/*
 * Turns the current page camera's frame listener on for cameraFrameListenerStart and off for the
 * other event. Any exception, including a missing current page caught through the non-null
 * assertion, becomes a failure carrying CameraLayout.CAMERA_UNAVAILABLE, and success answers null.
 */
package com.syvonix.lib.applet.api.media

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.page.components.camera1.CameraLayout
import org.json.JSONObject

/**
 * Starts and stops the frame listener of the current page's camera.
 */
class CameraApi(private val host: Host) : BaseApi(host.activity) {

    override fun apis() = arrayOf("cameraFrameListenerStart", "cameraFrameListenerStop")

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        runCatching { host.currentPage()!!.pageCore.cameraLayout.listenFrames(event, event == "cameraFrameListenerStart") }
            .fold({ callback.onSuccess(null) }, { callback.onFail(apiFail(event, CameraLayout.CAMERA_UNAVAILABLE)) })
    }
}
