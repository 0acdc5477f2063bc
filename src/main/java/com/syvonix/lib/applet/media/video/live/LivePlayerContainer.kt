package com.syvonix.lib.applet.media.video.live

import android.annotation.SuppressLint
import com.syvonix.lib.applet.main.host.Host

@SuppressLint("ViewConstructor")
class LivePlayerContainer(host: Host) : LiveContainer(host, "live player") {

    fun showLivePlayer(params: String?, callbackHandler: String?) = unsupported("showLivePlayer", callbackHandler)

    fun updateLivePlayer(params: String?, callbackHandler: String?) = unsupported("updateLivePlayer", callbackHandler)

    fun removeLivePlayer(params: String?, callbackHandler: String?) = unsupported("removeLivePlayer", callbackHandler)
}
