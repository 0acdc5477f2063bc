package com.syvonix.lib.applet.media.video.live

import android.annotation.SuppressLint
import android.widget.FrameLayout
import com.syvonix.lib.applet.api.apiFailString
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.page.PageCore

// No live player or pusher is plugged in yet: every operation answers fail.
@SuppressLint("ViewConstructor")
abstract class LiveContainer(host: Host, private val kind: String) : FrameLayout(host.activity) {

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

    protected fun unsupported(method: String, callbackHandler: String?) {
        pageCore.invokeCallbackHandler(callbackHandler, apiFailString(method, "$kind is not available"))
    }
}
