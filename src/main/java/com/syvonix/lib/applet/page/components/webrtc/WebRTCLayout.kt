package com.syvonix.lib.applet.page.components.webrtc

import android.annotation.SuppressLint
import android.content.Context
import android.widget.FrameLayout
import com.syvonix.lib.applet.api.apiFailString
import com.syvonix.lib.applet.page.PageCore

@SuppressLint("ViewConstructor")
class WebRTCLayout(context: Context, private val pageCore: PageCore) : FrameLayout(context) {

    fun handle(event: String, params: String?, callbackHandler: String?) {
        pageCore.invokeCallbackHandler(callbackHandler, apiFailString(event, "WebRTC is not available"))
    }
}
