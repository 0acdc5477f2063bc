/*
 * Plays one applet audio source through a single MediaPlayer and reports each state change to the
 * service as onAudioStateChange, tagged with this context's id. Preparation is asynchronous: play
 * resets and prepares when the source changes, and the prepared listener applies the start offset
 * and starts playback if play or autoplay asked for it. The prepared flag holds back seek, pause
 * and stop until preparation finishes. destroy releases the player, after which the context must
 * not be used.
 */
package com.syvonix.lib.applet.api.media

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import com.syvonix.lib.applet.main.host.Host
import org.json.JSONObject

/**
 * One audio context over a MediaPlayer; its state changes go to the service as onAudioStateChange.
 */
class InnerAudioContext(
    private val api: InnerAudioApi?,
    context: Context,
    private val host: Host,
    val id: String,
    src: String,
    startTime: Double,
    isPlayMethod: Boolean,
    autoplay: Boolean,
    loop: Boolean,
    volume: Float,
    playbackRate: Float,
    videoFd: Long?,
    private val playbackEndListener: PlaybackEndListener?
) {

    fun interface PlaybackEndListener {
        fun onPlaybackEnd()
    }

    private val player = MediaPlayer()
    private var src = ""
    private var prepared = false
    /**
     * Remembered across preparation, so a play request made before canplay starts playback once
     * the player is ready.
     */
    private var startWhenPrepared = false
    private var playbackRate = 1f
    /**
     * Start offset in seconds, applied once on prepare; a value of 1.5 seeks to 1500 ms.
     */
    private var startAt = 0.0

    init {
        player.setAudioAttributes(
            AudioAttributes.Builder().setUsage(
                if (api?.speakerOn == false) AudioAttributes.USAGE_VOICE_COMMUNICATION else AudioAttributes.USAGE_MEDIA
            ).build()
        )
        player.setOnPreparedListener {
            prepared = true
            if (startAt > 0) player.seekTo((startAt * 1000).toInt())
            state("canplay")
            if (startWhenPrepared) start()
        }
        player.setOnCompletionListener {
            state("ended")
            playbackEndListener?.onPlaybackEnd()
        }
        player.setOnSeekCompleteListener { state("seeked") }
        player.setOnErrorListener { _, what, extra ->
            state("error", JSONObject().put("errCode", what).put("errMsg", "media error $what/$extra"))
            true
        }
        // Inside init these names are the constructor arguments, which shadow the properties.
        // Since this.src is still empty, any non-blank src starts preparation.
        play(src, isPlayMethod, autoplay, startTime, loop, volume, playbackRate, videoFd)
    }

    fun play(
        src: String, isPlayMethod: Boolean, autoplay: Boolean, startTime: Double, loop: Boolean,
        volume: Float, playbackRate: Float, videoFd: Long?
    ) {
        player.isLooping = loop
        player.setVolume(volume, volume)
        this.playbackRate = playbackRate
        startWhenPrepared = isPlayMethod || autoplay
        // A blank source, or the one already loaded, keeps the current player, which is only
        // started if it is prepared and playing was asked for.
        if (src != this.src && src.isNotBlank()) {
            this.src = src
            prepared = false
            player.reset()
            player.setDataSource(src)
            startAt = startTime
            player.prepareAsync()
        } else if (prepared && startWhenPrepared) {
            start()
        }
    }

    private fun start() {
        // The speed is changed only when it differs from 1.
        if (playbackRate != 1f) player.playbackParams = player.playbackParams.setSpeed(playbackRate)
        player.start()
        state("play")
    }

    fun seek(notify: Boolean, position: Double, fromUser: Boolean) {
        if (!prepared) return
        state("seeking")
        player.seekTo((position * 1000).toInt())
    }

    fun pause(notify: Boolean) {
        if (prepared && player.isPlaying) player.pause()
        if (notify) state("pause")
    }

    fun stop() {
        if (prepared) {
            if (player.isPlaying) player.pause()
            player.seekTo(0)
        }
        startWhenPrepared = false
        state("stop")
    }

    fun destroy() {
        player.release()
        prepared = false
    }

    private fun state(state: String, data: JSONObject = JSONObject()) {
        data.put("innerAudioContextId", id).put("state", state)
        // Times are sent in seconds, and only once the player is prepared.
        if (prepared) data.put("currentTime", player.currentPosition / 1000.0).put("duration", player.duration / 1000.0)
        host.sendToServiceJSBridge("onAudioStateChange", data.toString())
    }
}
