package com.syvonix.lib.applet.media.video

import android.annotation.SuppressLint
import android.widget.FrameLayout
import com.syvonix.lib.applet.api.apiFailString
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.page.PageCore

// No video player is plugged in yet: every video operation answers fail.
@SuppressLint("ViewConstructor")
class VideoPlayerContainer(host: Host) : FrameLayout(host.activity) {

    private lateinit var pageCore: PageCore
    private var pageResumed = false

    fun setup(pageCore: PageCore, appConfig: AppConfig) {
        this.pageCore = pageCore
    }

    fun setPageResumedBeforeLifeOnPause(resumed: Boolean) {
        pageResumed = resumed
    }

    fun isPageHidden(): Boolean = !pageResumed

    fun onPagePause() {
        pageResumed = false
    }

    fun onPageResume() {
        pageResumed = true
    }

    private fun unsupported(method: String, callbackHandler: String?) {
        pageCore.invokeCallbackHandler(callbackHandler, apiFailString(method, "video is not available"))
    }

    fun insertVideoPlayer(params: String?, callbackHandler: String?) = unsupported("insertVideoPlayer", callbackHandler)

    fun updateVideoPlayer(params: String?, callbackHandler: String?) = unsupported("updateVideoPlayer", callbackHandler)

    fun operateVideoPlayer(params: String?, callbackHandler: String?) =
        unsupported("operateVideoPlayer", callbackHandler)

    fun removeVideoPlayer(params: String?, callbackHandler: String?) = unsupported("removeVideoPlayer", callbackHandler)
}
