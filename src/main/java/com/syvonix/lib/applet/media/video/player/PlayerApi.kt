/*
 * Defines the contract between the page-side video code and a player. It exposes read-only
 * playback state, commands for surfaces, playback and background play, and an add/remove pair for
 * each listener kind. Every listener callback receives the PlayerApi that raised it, so one
 * listener can serve several players and read playerId from the argument. PreparedListener and
 * CompletionListener have no add or remove method here. Preparation takes a PreparedCallback
 * instead.
 */
package com.syvonix.lib.applet.media.video.player

import android.graphics.Bitmap
import android.view.Surface
import com.syvonix.lib.applet.media.video.PreparedCallback

interface PlayerApi {
    val pageId: Int
    val playerId: String
    val tag: String
    val playerState: Int
    val frameBitmap: Bitmap?
    val currentPosition: Int
    /**
     * The event handlers divide this and currentPosition by 1000.0 to send seconds.
     */
    val duration: Int
    val videoWidth: Int
    val videoHeight: Int
    val isPaused: Boolean
    val isPlaying: Boolean
    val isMuted: Boolean
    val isInBackgroundPlayback: Boolean

    fun setPlaybackInfo(title: String?, poster: String?, duration: Int)
    fun setPlaybackRate(rate: Float)
    fun setSurface(surface: Surface?)
    fun setLooping(looping: Boolean)
    fun setMuted(isMuted: Boolean)
    fun pauseVideoView()
    fun resumeVideoView()
    fun pausePlayback()
    fun stopPlayback()
    fun reset()
    fun release()
    fun startBackgroundPlayback()
    fun stopBackgroundPlayback(surface: Surface?)
    fun seek(msec: Int)
    fun play(autoPlay: Boolean)
    /**
     * The callback may be null.
     */
    fun prepareAsync(onPrepared: PreparedCallback?)
    fun setFrameSource(source: String?)
    fun notifyError(message: String?)
    fun addBufferingListener(listener: BufferingListener)
    fun addInfoListener(listener: InfoListener)
    fun addSeekListener(listener: SeekListener)
    fun addErrorListener(listener: ErrorListener)
    fun addStateListener(listener: StateListener)
    fun addPositionListener(listener: PositionListener)
    fun addBackgroundListener(listener: BackgroundListener)
    fun removeBufferingListener(listener: BufferingListener)
    fun removeInfoListener(listener: InfoListener)
    fun removeSeekListener(listener: SeekListener)
    fun removeErrorListener(listener: ErrorListener)
    fun removeStateListener(listener: StateListener)
    fun removePositionListener(listener: PositionListener)
    fun removeBackgroundListener(listener: BackgroundListener)

    interface StateListener {
        // state is a plain Int. StateChangeHandler maps only 3, 4, 5 and 7 to page events.
        fun onStateChanged(p: PlayerApi, state: Int)
    }

    interface PositionListener {
        /**
         * current and duration share one unit; PositionHandler divides both by 1000.0.
         */
        fun onPosition(p: PlayerApi, current: Int, duration: Int)
    }

    interface BackgroundListener {
        fun onBackground(p: PlayerApi, isBackground: Boolean, bitmap: Bitmap?)
    }

    interface PreparedListener {
        fun onPrepared(p: PlayerApi)
    }

    interface InfoListener {
        fun onInfo(p: PlayerApi, what: Int, extra: Int)
    }

    interface BufferingListener {
        /**
         * PercentAdapter-free: percent is forwarded to the page unscaled by
         * BufferingUpdateHandler.
         */
        fun onBufferingUpdate(p: PlayerApi, percent: Int)
    }

    interface SeekListener {
        fun onSeekComplete(p: PlayerApi)
    }

    interface CompletionListener {
        fun onCompletion(p: PlayerApi)
    }

    interface ErrorListener {
        fun onError(p: PlayerApi, what: Int, extra: Int, msg: String)
    }
}
