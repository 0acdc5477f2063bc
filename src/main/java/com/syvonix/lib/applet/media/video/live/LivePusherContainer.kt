package com.syvonix.lib.applet.media.video.live

import android.annotation.SuppressLint
import android.widget.FrameLayout
import com.syvonix.lib.applet.api.apiFailString
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.page.PageCore

// No live pusher is plugged in yet: every operation answers fail.
@SuppressLint("ViewConstructor")
class LivePusherContainer(host: Host) : FrameLayout(host.activity) {

    private lateinit var pageCore: PageCore
    private val callbacks = HashMap<String, ICallback>()

    fun setup(pageCore: PageCore, appConfig: AppConfig) {
        this.pageCore = pageCore
    }

    fun setCallback(subscribeHandler: String, callback: ICallback) {
        callbacks[subscribeHandler] = callback
    }

    fun onPagePause() {
    }

    fun onPageResume() {
    }

    private fun unsupported(method: String, callbackHandler: String?) {
        pageCore.invokeCallbackHandler(callbackHandler, apiFailString(method, "live pusher is not available"))
    }

    fun showLivePusher(params: String?, callbackHandler: String?) = unsupported("showLivePusher", callbackHandler)

    fun updateLivePusher(params: String?, callbackHandler: String?) = unsupported("updateLivePusher", callbackHandler)

    fun removeLivePusher(params: String?, callbackHandler: String?) = unsupported("removeLivePusher", callbackHandler)
}
