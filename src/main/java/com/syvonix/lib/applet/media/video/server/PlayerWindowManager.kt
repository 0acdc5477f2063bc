package com.syvonix.lib.applet.media.video.server

import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.media.video.live.LivePusherContainer

object PlayerWindowManager {

    // The live pusher shown in picture-in-picture mode, if any.
    var livePusherInPipMode: LivePusherContainer? = null

    private var fullscreenPlayer: Pair<Int, String>? = null

    fun closeLivePusherPipMode(host: Host) {
        livePusherInPipMode = null
    }

    fun isInFullscreenMode(pageId: Int, playerId: String) = fullscreenPlayer == Pair(pageId, playerId)

    // No picture-in-picture window for videos: nothing enters pip mode.
    fun isVideoInPipMode(host: Host) = false

    fun startFullscreenMode(host: Host, pageId: Int, playerId: String, direction: Int) {
        fullscreenPlayer = Pair(pageId, playerId)
    }

    fun stopFullscreenMode(host: Host) {
        fullscreenPlayer = null
    }

    fun startVideoPipMode(host: Host, pageId: Int, playerId: String, rewind: Boolean) {
    }

    fun stopVideoPipMode(host: Host) {
    }

    fun closeVideoPipMode(host: Host) {
    }
}
