package com.syvonix.lib.applet.media.video.live

import android.annotation.SuppressLint
import com.syvonix.lib.applet.main.host.Host

// Pushing a live stream needs a camera encoder and a streaming server, which this runtime does
// not have, so every call and task answers fail "live pusher is not available".
@SuppressLint("ViewConstructor")
class LivePusherContainer(host: Host) : LiveContainer(host, "live pusher", "invokeLivePusherTask") {

    fun showLivePusher(params: String?, callbackHandler: String?) = unsupported("showLivePusher", callbackHandler)

    fun updateLivePusher(params: String?, callbackHandler: String?) = unsupported("updateLivePusher", callbackHandler)

    fun removeLivePusher(params: String?, callbackHandler: String?) = unsupported("removeLivePusher", callbackHandler)
}
