package com.syvonix.lib.applet.media.video.server

import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.media.video.live.LivePusherContainer

object PlayerWindowManager {

    // The live pusher shown in picture-in-picture mode, if any.
    var livePusherInPipMode: LivePusherContainer? = null

    fun closeLivePusherPipMode(host: Host) {
        livePusherInPipMode = null
    }
}
