package com.syvonix.lib.applet.media.video.live

import android.annotation.SuppressLint
import com.syvonix.lib.applet.main.host.Host

@SuppressLint("ViewConstructor")
class LivePusherContainer(host: Host) : LiveContainer(host, "live pusher") {

    fun showLivePusher(params: String?, callbackHandler: String?) = unsupported("showLivePusher", callbackHandler)

    fun updateLivePusher(params: String?, callbackHandler: String?) = unsupported("updateLivePusher", callbackHandler)

    fun removeLivePusher(params: String?, callbackHandler: String?) = unsupported("removeLivePusher", callbackHandler)
}
