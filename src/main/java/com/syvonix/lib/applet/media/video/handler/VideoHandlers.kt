/*
 * Turns player and control-bar callbacks into page events. Each handler keeps only a PageCore. On
 * its callback it builds a JSON payload and passes it to sendVideoEvent, which adds the calling
 * player's id as "videoPlayerId" and sends the string to the page bridge. Player times arrive in
 * milliseconds and leave as seconds. The id comes from the callback's argument, so one handler
 * instance can serve several players.
 */
package com.syvonix.lib.applet.media.video.handler

import com.syvonix.lib.applet.media.video.VideoPlayerView
import com.syvonix.lib.applet.media.video.player.PlayerApi
import com.syvonix.lib.applet.page.PageCore
import org.json.JSONObject

/**
 * The default payload is a new object on each call. A passed-in object is changed in place by put,
 * so the caller's object also gains the videoPlayerId key.
 */
internal fun PageCore.sendVideoEvent(event: String, playerId: String, data: JSONObject = JSONObject()) {
    sendToPageBridge(event, data.put("videoPlayerId", playerId).toString())
}

class StateChangeHandler(private val pageCore: PageCore) : PlayerApi.StateListener {
    override fun onStateChanged(p: PlayerApi, state: Int) {
        // Only these four state numbers produce an event. Any other state returns before anything
        // is built or sent.
        val event = when (state) {
            3 -> "onVideoLoadedMetaData"
            4 -> "onVideoPlay"
            5 -> "onVideoPause"
            7 -> "onVideoEnded"
            else -> return
        }
        val data = JSONObject()
        // Only the metadata event carries size and duration. Duration is divided by 1000.0, so
        // 12500 is sent as 12.5.
        if (state == 3) data.put("width", p.videoWidth).put("height", p.videoHeight).put("duration", p.duration / 1000.0)
        pageCore.sendVideoEvent(event, p.playerId, data)
    }
}

class PositionHandler(private val pageCore: PageCore) : PlayerApi.PositionListener {
    override fun onPosition(p: PlayerApi, current: Int, duration: Int) {
        // Time updates are sent only while the player reports state 4, the same state that yields
        // onVideoPlay above.
        if (p.playerState != 4) return
        pageCore.sendVideoEvent("onVideoTimeUpdate", p.playerId, JSONObject().put("currentTime", current / 1000.0).put("duration", duration / 1000.0))
    }
}

class InfoHandler(private val pageCore: PageCore) : PlayerApi.InfoListener {
    override fun onInfo(p: PlayerApi, what: Int, extra: Int) {
        // Only the start of buffering is forwarded. Every other info code, including the end of
        // buffering, is dropped.
        if (what == android.media.MediaPlayer.MEDIA_INFO_BUFFERING_START) pageCore.sendVideoEvent("onVideoWaiting", p.playerId)
    }
}

class ErrorHandler(private val pageCore: PageCore) : PlayerApi.ErrorListener {
    override fun onError(p: PlayerApi, what: Int, extra: Int, msg: String) {
        pageCore.sendVideoEvent("onVideoError", p.playerId, JSONObject().put("errMsg", msg))
    }
}

class SeekCompleteHandler(private val pageCore: PageCore) : PlayerApi.SeekListener {
    override fun onSeekComplete(p: PlayerApi) {
        // The position is read after the seek has completed and is sent in seconds.
        pageCore.sendVideoEvent("onVideoSeekComplete", p.playerId, JSONObject().put("position", p.currentPosition / 1000.0))
    }
}

class BufferingUpdateHandler(private val pageCore: PageCore) : PlayerApi.BufferingListener {
    override fun onBufferingUpdate(p: PlayerApi, percent: Int) {
        // The percent is sent exactly as it arrives, without scaling.
        pageCore.sendVideoEvent("onVideoProgress", p.playerId, JSONObject().put("buffered", percent))
    }
}

class ControlBarsToggleHandler(private val pageCore: PageCore) : VideoPlayerView.ControlBar.OnControlBarsToggleListener {
    override fun onToggle(view: VideoPlayerView, show: Boolean) {
        pageCore.sendVideoEvent("onVideoControlsToggle", view.playerId, JSONObject().put("show", show))
    }
}
