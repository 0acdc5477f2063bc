/*
 * Wraps android.media.MediaPlayer with a numbered state that the wrapper sets on its own calls and
 * on platform callbacks, and uses that state to guard queries. Every change goes to the state
 * callback, and entering state 4 starts a main-thread ticker that reports the position every 250
 * ms until the state changes. Listener setters replace the platform listeners installed in init
 * but keep their state updates. Background playback detaches the video surface while the player
 * keeps running.
 */
package com.syvonix.lib.applet.media.video

import android.os.Handler
import android.os.Looper
import android.view.Surface

interface OnStateChangeCallback {
    fun onStateChange(mediaPlayer: MediaPlayer, state: Int)
    /**
     * Each Stub implements none of its interface's methods, so a subclass still has to implement
     * them.
     */
    abstract class Stub : OnStateChangeCallback
}

interface OnPositionChangeCallback {
    fun onPositionChange(mp: MediaPlayer, current: Int, duration: Int)
    abstract class Stub : OnPositionChangeCallback
}

interface OnBackgroundPlaybackListener {
    fun onBackgroundPlayback(mp: MediaPlayer, isBackground: Boolean)
    abstract class Stub : OnBackgroundPlaybackListener
}

interface OnPreparedListener {
    fun onPrepared(mp: MediaPlayer)
    abstract class Stub : OnPreparedListener
}

interface OnInfoListener {
    fun onInfo(mp: MediaPlayer, what: Int, extra: Int): Boolean
    abstract class Stub : OnInfoListener
}

interface OnBufferingUpdateListener {
    fun onBufferingUpdate(mp: MediaPlayer, percent: Int)
    abstract class Stub : OnBufferingUpdateListener
}

interface OnSeekCompleteListener {
    fun onSeekComplete(mp: MediaPlayer)
    abstract class Stub : OnSeekCompleteListener
}

interface OnCompletionListener {
    fun onCompletion(mp: MediaPlayer)
    abstract class Stub : OnCompletionListener
}

interface OnErrorListener {
    /**
     * The returned value goes back to the platform as its error result.
     */
    fun onError(mp: MediaPlayer, what: Int, extra: Int): Boolean
    abstract class Stub : OnErrorListener
}

interface PreparedCallback {
    fun onPrepared()
}

// States: -1 error, 0 idle, 1 initialized, 2 preparing, 3 prepared, 4 started, 5 paused, 6 stopped,
// 7 completed, 8 released.
class MediaPlayer(val pageId: Int, val playerId: String, val tag: String = "") {

    private val player = android.media.MediaPlayer()
    private val handler = Handler(Looper.getMainLooper())
    private var stateCallback: OnStateChangeCallback? = null
    private var positionCallback: OnPositionChangeCallback? = null
    private var backgroundListener: OnBackgroundPlaybackListener? = null
    private var preparedCallback: PreparedCallback? = null

    var state = 0
        private set(value) {
            field = value
            stateCallback?.onStateChange(this, value)
            // The ticker starts only on entry to 4 and ends itself on its first run after the
            // state has left 4.
            if (value == 4) handler.post(ticker)
        }
    var isMuted = false
        private set
    var isInBackgroundPlayback = false
        private set

    private val ticker: Runnable = object : Runnable {
        override fun run() {
            if (state != 4) return
            positionCallback?.onPositionChange(this@MediaPlayer, currentPosition, duration)
            handler.postDelayed(this, 250)
        }
    }

    /**
     * Only states 3 to 7 query the platform player; idle, initialized, preparing, error and
     * released return defaults.
     */
    val currentPosition: Int get() = if (state in 3..7) player.currentPosition else 0
    /**
     * The default is 1, so a caller dividing by the duration never divides by zero.
     */
    val duration: Int get() = if (state in 3..7) player.duration else 1
    val videoWidth: Int get() = if (state in 3..7) player.videoWidth else 0
    val videoHeight: Int get() = if (state in 3..7) player.videoHeight else 0
    val isPaused: Boolean get() = state == 5
    val isPlaying: Boolean get() = state == 4

    init {
        // Moves to prepared and runs the pending prepareAsyncWithCallback callback once, then
        // drops it.
        player.setOnPreparedListener {
            state = 3
            preparedCallback?.onPrepared()
            preparedCallback = null
        }
        player.setOnCompletionListener { state = 7 }
        // Returning false lets the platform go on to call the completion listener, which then sets
        // the state to 7.
        player.setOnErrorListener { _, _, _ ->
            state = -1
            false
        }
    }

    fun setPlaybackInfo(title: String?, url: String?, duration: Int) {
    }

    fun setPlaybackSpeed(speed: Float) {
        player.playbackParams = player.playbackParams.setSpeed(speed)
    }

    fun setSurface(surface: Surface?) = player.setSurface(surface)

    fun setLooping(looping: Boolean) = player.setLooping(looping)

    fun setMuted(muted: Boolean) {
        isMuted = muted
        val volume = if (muted) 0f else 1f
        player.setVolume(volume, volume)
    }

    fun onVideoViewPause() {
        // Only a playing player outside background playback is paused.
        if (state == 4 && !isInBackgroundPlayback) pause()
    }

    fun onVideoViewResume() {
    }

    fun pause() {
        player.pause()
        state = 5
    }

    fun stop() {
        // The platform stop runs only in states 2 to 7; in other states just the recorded state
        // becomes 6.
        if (state in 2..7) player.stop()
        state = 6
    }

    fun reset() {
        player.reset()
        state = 0
    }

    fun release() {
        // The ticker is removed first so no pending run queries the released player.
        handler.removeCallbacks(ticker)
        player.release()
        state = 8
    }

    fun start() {
        player.start()
        state = 4
    }

    fun seekTo(msec: Int) = player.seekTo(msec)

    fun startBackgroundPlayback() {
        isInBackgroundPlayback = true
        // A null surface stops video output while the player goes on, so only audio plays.
        player.setSurface(null)
        backgroundListener?.onBackgroundPlayback(this, true)
    }

    fun stopBackgroundPlayback(surface: Surface?) {
        // Does nothing unless background playback was started, so a second call does not reattach.
        if (!isInBackgroundPlayback) return
        isInBackgroundPlayback = false
        player.setSurface(surface)
        backgroundListener?.onBackgroundPlayback(this, false)
    }

    fun prepareAsyncWithCallback(callback: PreparedCallback?) {
        // A completed player replays without preparing again: it seeks to 0, goes to 3 and calls
        // the callback at once on this thread.
        if (state == 7) {
            player.seekTo(0)
            state = 3
            callback?.onPrepared()
            return
        }
        // Otherwise the callback waits for the platform's prepared event.
        preparedCallback = callback
        state = 2
        player.prepareAsync()
    }

    fun setDataSource(source: String?) {
        // The platform takes a data source only when idle, so any other state is reset first.
        if (state != 0) reset()
        player.setDataSource(source)
        state = 1
    }

    fun setOnStateChangeCallback(callback: OnStateChangeCallback) {
        stateCallback = callback
    }

    fun setOnPositionChangeCallback(callback: OnPositionChangeCallback) {
        positionCallback = callback
    }

    fun setOnBackgroundPlaybackListener(listener: OnBackgroundPlaybackListener) {
        backgroundListener = listener
    }

    /**
     * Replaces the listener from init; the new one still sets state 3 and, after the given
     * listener, runs the pending callback.
     */
    fun setOnPreparedListener(listener: OnPreparedListener) {
        player.setOnPreparedListener {
            state = 3
            listener.onPrepared(this)
            preparedCallback?.onPrepared()
            preparedCallback = null
        }
    }

    fun setOnInfoListener(listener: OnInfoListener) = player.setOnInfoListener { _, what, extra -> listener.onInfo(this, what, extra) }

    fun setOnBufferingUpdateListener(listener: OnBufferingUpdateListener) =
        player.setOnBufferingUpdateListener { _, percent -> listener.onBufferingUpdate(this, percent) }

    /**
     * After a seek the position callback gets the new position at once, without waiting for the
     * ticker.
     */
    fun setOnSeekCompleteListener(listener: OnSeekCompleteListener) = player.setOnSeekCompleteListener {
        listener.onSeekComplete(this)
        positionCallback?.onPositionChange(this, currentPosition, duration)
    }

    /**
     * Replaces the completion listener from init but still records state 7 before notifying.
     */
    fun setOnCompletionListener(listener: OnCompletionListener) = player.setOnCompletionListener {
        state = 7
        listener.onCompletion(this)
    }

    fun setOnErrorListener(listener: OnErrorListener) = player.setOnErrorListener { _, what, extra ->
        state = -1
        listener.onError(this, what, extra)
    }
}
