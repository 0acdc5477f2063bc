/*
 * Wraps one media player, reached through PlayerServiceManager, and ties it to a page, its
 * PlayerOptions and whichever VideoPlayerView currently shows it. Nine callback stubs are
 * registered with the player once, on the first setFrameSource. Each stub forwards its events to
 * its own listener list on the main thread through dispatchAsync. attach must run before most
 * other calls, because it sets pageCore and options, which later code dereferences with !!, adds
 * the page handlers and loads the source. release undoes all of that. Calls that reach the player
 * are guarded by PlayerServiceManager.isReady() and otherwise return early or yield a fixed
 * default.
 */
package com.syvonix.lib.applet.media.video.player

import android.content.Context
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.os.Bundle
import android.os.RemoteException
import android.support.v4.app.FragmentActivity
import android.util.Patterns
import android.view.Surface
import android.view.View
import android.webkit.URLUtil
import android.widget.FrameLayout
import com.syvonix.lib.applet.page.PageCore
import com.syvonix.lib.applet.covers.CoverView
import com.syvonix.lib.applet.media.video.MediaRetrievers
import com.syvonix.lib.applet.lifecycle.Lifecycle
import com.syvonix.lib.applet.lifecycle.LifecycleObserverAdapter
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.media.video.MediaPlayer
import com.syvonix.lib.applet.media.video.OnBackgroundPlaybackListener
import com.syvonix.lib.applet.media.video.OnBufferingUpdateListener
import com.syvonix.lib.applet.media.video.OnCompletionListener
import com.syvonix.lib.applet.media.video.OnErrorListener
import com.syvonix.lib.applet.media.video.OnInfoListener
import com.syvonix.lib.applet.media.video.OnPositionChangeCallback
import com.syvonix.lib.applet.media.video.OnPreparedListener
import com.syvonix.lib.applet.media.video.OnSeekCompleteListener
import com.syvonix.lib.applet.media.video.OnStateChangeCallback
import com.syvonix.lib.applet.media.video.PreparedCallback
import com.syvonix.lib.applet.media.video.VideoPlayerView
import com.syvonix.lib.applet.media.video.handler.BufferingUpdateHandler
import com.syvonix.lib.applet.media.video.handler.ControlBarsToggleHandler
import com.syvonix.lib.applet.media.video.handler.ErrorHandler
import com.syvonix.lib.applet.media.video.handler.InfoHandler
import com.syvonix.lib.applet.media.video.handler.PositionHandler
import com.syvonix.lib.applet.media.video.handler.SeekCompleteHandler
import com.syvonix.lib.applet.media.video.handler.StateChangeHandler
import com.syvonix.lib.applet.media.video.server.FinMediaPlayerClient
import com.syvonix.lib.applet.media.video.server.OnPreparedImpl
import com.syvonix.lib.applet.media.video.server.PlayerServiceManager
import com.syvonix.lib.applet.media.video.server.PlayerWindowManager
import com.syvonix.lib.applet.model.PlayerOptions
import com.syvonix.lib.applet.model.autoPauseIfOpenNative
import com.syvonix.lib.applet.modules.common.NetworkUtils
import com.syvonix.lib.applet.modules.ext.doAsync
import com.syvonix.lib.applet.modules.ext.orZero
import com.syvonix.lib.applet.modules.imageloader.BitmapCallback
import com.syvonix.lib.applet.modules.imageloader.ImageLoader
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.components.coverview.model.Position
import com.syvonix.lib.applet.utils.MD5Utils
import com.syvonix.lib.applet.utils.ThreadUtils
import org.json.JSONObject
import java.lang.reflect.Modifier
import java.util.LinkedList
import com.syvonix.lib.applet.media.video.VideoPlayerCallback

/**
 * host supplies the activity and the lifecycle registry. iPlayer receives every playback command
 * and is the source of every state, position and size value this class reports.
 */
class PlayerContext(val host: Host, val iPlayer: MediaPlayer) : PlayerApi {

    companion object {
        private const val TAG = "PlayerContext"
    }

    private val activity: FragmentActivity = host.activity
    /**
     * Holds boolean flags by string key, such as the danmu and lock states and the
     * autoplay-on-resume markers. Bundle.getBoolean yields false for a key never set.
     */
    private val extras: Bundle = Bundle()

    var pageCore: PageCore? = null
        private set

    var options: PlayerOptions? = null
        private set

    /**
     * Replaced by switchVideoPlayer and set to null by clearVideoPlayer and release, so every use
     * goes through a safe call.
     */
    var videoPlayer: VideoPlayerView? = null

    /**
     * Set to the latest surface from the view's surface callback even during background playback,
     * so completion, error and exitBackgroundPlayback can hand it back to stopBackgroundPlayback.
     */
    private var surface: Surface? = null
    /**
     * The last poster or first-frame bitmap, cached so that setFrameListener can replay it to a
     * listener attached later.
     */
    private var frame: Bitmap? = null
    /**
     * Label of the cached frame: "Poster" when it came from the poster option, "frame" when it was
     * read from the video itself.
     */
    private var frameSource: String = ""
    private var frameListener: FrameListener? = null
    /**
     * Captured from the render view when background playback starts. It is passed to background
     * listeners and shown on a newly switched view, and it is cleared when background playback
     * stops.
     */
    private var backgroundBitmap: Bitmap? = null

    // Position and frame captured while paused, reused when the video player is switched
    private var positionFrame: Pair<Int, Bitmap?>? = null
    /**
     * Keeps setupListeners from registering the stubs more than once; release resets it so the
     * next source registers them again.
     */
    private var listenersAttached = false
    var hidden = false
    /**
     * When true, resolvePageId and resolvePlayerId return pipPosition and pipPlayerId instead of
     * the player's own ids, unless asked otherwise.
     */
    var usePipPlayerId = false
    private var pipEnabled = false
    var started = false
        private set
    /**
     * Last buffering percentage reported by the player; seek reads it to limit offline seeks.
     */
    private var bufferedPercent = 0
    /**
     * Page id returned by resolvePageId while usePipPlayerId is set; it stays -1 until
     * setPipPosition is called.
     */
    private var pipPosition = -1
    var pipPlayerId: String = ""
    /**
     * MD5 of the page path joined with the source, computed only in updateContextId.
     */
    var contextId: String = ""
        private set
    /**
     * Recomputed in switchVideoPlayer from the outgoing view's control bar.
     */
    var controlsHidden = true
        private set

    private val stateListener = object : OnStateChangeCallback.Stub() {

        // Each stub owns a LinkedList of listeners. The add/remove methods change it, and
        // dispatchAsync iterates it later on the main thread.
        val list = LinkedList<PlayerApi.StateListener>()

        override fun onStateChange(mediaPlayer: MediaPlayer, state: Int) {
            list.dispatchAsync { it.onStateChanged(this@PlayerContext, state) }
        }
    }

    private val positionListener = object : OnPositionChangeCallback.Stub() {

        val list = LinkedList<PlayerApi.PositionListener>()

        override fun onPositionChange(mp: MediaPlayer, current: Int, duration: Int) {
            // A cached paused frame stays valid only while the position matches the one it was
            // captured at. Any other reported position drops it, so switchVideoPlayer will not
            // reuse a stale image.
            if (positionFrame != null && positionFrame?.first != current) {
                positionFrame = null
            }
            list.dispatchAsync { it.onPosition(this@PlayerContext, current, duration) }
        }
    }

    private val backgroundListener = object : OnBackgroundPlaybackListener.Stub() {

        val list = LinkedList<PlayerApi.BackgroundListener>()

        override fun onBackgroundPlayback(mp: MediaPlayer, isBackground: Boolean) {
            list.dispatchAsync { it.onBackground(this@PlayerContext, isBackground, backgroundBitmap) }
        }
    }

    private val preparedListener = object : OnPreparedListener.Stub() {

        val list = LinkedList<PlayerApi.PreparedListener>()

        override fun onPrepared(mp: MediaPlayer) {
            list.dispatchAsync { it.onPrepared(this@PlayerContext) }
        }
    }

    private val infoListener = object : OnInfoListener.Stub() {

        val list = LinkedList<PlayerApi.InfoListener>()

        override fun onInfo(mp: MediaPlayer, what: Int, extra: Int): Boolean {
            list.dispatchAsync { it.onInfo(this@PlayerContext, what, extra) }
            // The event is reported as handled even when no listener is registered.
            return true
        }
    }

    private val bufferingListener = object : OnBufferingUpdateListener.Stub() {

        val list = LinkedList<PlayerApi.BufferingListener>()

        override fun onBufferingUpdate(mp: MediaPlayer, percent: Int) {
            // Stored before dispatch so that seek sees the newest value even before listeners run.
            bufferedPercent = percent
            list.dispatchAsync { it.onBufferingUpdate(this@PlayerContext, percent) }
        }
    }

    private val seekListener = object : OnSeekCompleteListener.Stub() {
        val list = LinkedList<PlayerApi.SeekListener>()

        override fun onSeekComplete(mp: MediaPlayer) {
            list.dispatchAsync { it.onSeekComplete(this@PlayerContext) }
        }
    }

    private val completionListener = object : OnCompletionListener.Stub() {
        val list = LinkedList<PlayerApi.CompletionListener>()

        override fun onCompletion(mp: MediaPlayer) {
            // Background playback is ended and the last surface handed back before listeners hear
            // of completion.
            stopBackgroundPlayback(surface)
            list.dispatchAsync { it.onCompletion(this@PlayerContext) }
        }
    }

    private val errorListener = object : OnErrorListener.Stub() {
        val list = LinkedList<PlayerApi.ErrorListener>()

        override fun onError(mp: MediaPlayer, what: Int, extra: Int): Boolean {
            // Errors also end background playback. Listeners get a message built from the what and
            // extra codes, for example "error(what=1, extra=-1004)".
            stopBackgroundPlayback(surface)
            list.dispatchAsync { it.onError(this@PlayerContext, what, extra, "error(what=$what, extra=$extra)") }
            return true
        }
    }

    /**
     * Forwards host pause and resume to the player's view pause and resume. attach adds it and
     * release removes it.
     */
    private val lifecycleObserver = object : LifecycleObserverAdapter() {
        override fun onPause() {
            pauseVideoView()
        }

        override fun onResume() {
            resumeVideoView()
        }
    }

    // Copies changed non-final fields of the new options into the current ones
    private fun applyOptions(options: PlayerOptions, applyValue: (String, Any) -> Unit, onApplyChanged: ((Int, PlayerOptions) -> Unit)?) {
        // With no options attached yet, nothing is merged and onApplyChanged is not invoked, so an
        // updateOptions callback never runs before attach.
        val old = this.options ?: return
        val new = options
        // When the source changes and the new options give no initialTime, the old one is carried
        // over. The loop below then sees a non-null initialTime and re-arms it for the new source.
        if (new.src != null && new.src != old.src) {
            if (new.initialTime == null && old.initialTime != null) {
                new.initialTime = old.initialTime
            }
        }
        var count = 0
        // Reads every declared field by reflection and copies only non-final ones; Kotlin val
        // properties compile to final fields and are skipped.
        val fields = PlayerOptions::class.java.declaredFields
        for (field in fields) {
            if (Modifier.isFinal(field.modifiers)) {
                continue
            }
            field.isAccessible = true
            val newValue = field.get(new)
            val oldValue = field.get(old)
            // A null new value never overwrites. initialTime is re-applied even when unchanged, so
            // setInitialTimeWillWork runs again. Example: old loop=false, new loop=true gives set,
            // applyValue("loop", true), which calls setLooping(true), and count 1.
            if ((field.name == "initialTime" && newValue != null)
                || (newValue != null && newValue != oldValue)
            ) {
                // The merge writes into the current options object, so the old instance stays the
                // one held and passed on.
                field.set(old, newValue)
                applyValue(field.name, newValue)
                count++
            }
            field.isAccessible = false
        }
        // Receives the merged current options, not the object passed in.
        onApplyChanged?.invoke(count, old)
    }

    /**
     * Applies each changed option through dispatchOptionValueChanged, then refreshes the control
     * bar with the merged options and calls onComplete.
     */
    fun updateOptions(options: PlayerOptions, onComplete: () -> Unit) {
        applyOptions(options, { name, value ->
            dispatchOptionValueChanged(name, value)
        }, { _, optionsAfterMerge ->
            videoPlayer?.controlBar?.updateOptions(optionsAfterMerge)
            onComplete()
        })
    }

    private fun dispatchOptionValueChanged(name: String, value: Any?) {
        FLog.d(TAG, "dispatchOptionsValueChanged(name=$name, value=$value)")
        when (name) {
            "position" -> {
                value as Position
                // A view tagged "FullscreenPlayer" keeps its layout; position changes apply only
                // to the inline view.
                if (videoPlayer?.tag == "FullscreenPlayer") {
                    return
                }
                // Only FrameLayout params are updated, but requestLayout runs in either case.
                val params = videoPlayer?.layoutParams as? FrameLayout.LayoutParams
                if (params != null) {
                    // Each dp value is converted to pixels, and a missing value becomes 0 through
                    // orZero.
                    params.width = value.width?.dip2px(activity).orZero()
                    params.height = value.height?.dip2px(activity).orZero()
                    params.leftMargin = value.left?.dip2px(activity).orZero()
                    params.topMargin = value.top?.dip2px(activity).orZero()
                }
                videoPlayer?.requestLayout()
            }

            "enableDanmu" -> {
                setDanmuEnable(value as Boolean)
            }

            "danmuList" -> {
                videoPlayer?.updateDanmuList()
            }

            "src" -> {
                // A new source stops the current playback first. reloadSource then acts according
                // to the player state that results.
                stopPlayback()
                reloadSource()
            }

            "initialTime" -> {
                // Re-arms the start time so it applies on the next play.
                options?.setInitialTimeWillWork()
            }

            "loop" -> {
                setLooping(value as Boolean)
            }

            "muted" -> {
                setMuted(value as Boolean)
            }

            "enableAutoRotation" -> {
                setAutoRotation(value as Boolean)
            }

            "backgroundPoster" -> {
                // The poster is sent together with the current title and duration, because
                // setPlaybackInfo takes all three at once.
                val poster = value.toString()
                options?.let {
                    setPlaybackInfo(it.title, poster, it.durationInMillSeconds)
                }
            }

            "controls" -> {
                videoPlayer?.controlBar?.refresh()
            }

            "objectFit" -> {
                val objectFit = value as String
                videoPlayer?.renderView?.setObjectFitMode(objectFit)
                videoPlayer?.controlBar?.setObjectFitMode(objectFit)
            }

            "autoplay" -> {
                // Switching autoplay on starts playback at once; switching it off does not pause.
                value as Boolean
                if (value) {
                    playOrResume(activity)
                }
            }

            "enablePlayGesture" -> {

            }

            "duration" -> {

            }

            "showCenterPlayBtn" -> {
                videoPlayer?.controlBar?.refresh()
            }
        }
    }

    /**
     * Fails with IllegalArgumentException when the resolved player id, which is the pip id if
     * usePipPlayerId is set, differs from options.videoPlayerId.
     */
    fun attach(pageCore: PageCore, videoPlayer: VideoPlayerView, options: PlayerOptions) {
        if (resolvePlayerId() != options.videoPlayerId) {
            throw IllegalArgumentException("No my(playerId=${playerId}) PlayerOptions(playerId=${options.videoPlayerId})")
        }
        // pageCore and options must be set before the handlers, applyInitialOptions and
        // switchVideoPlayer, which all dereference them.
        this.pageCore = pageCore
        this.options = options
        host.lifecycleRegistry.addObserver(lifecycleObserver)
        // The page handlers are added only while the service is ready. State, position and
        // background listeners receive the current value as soon as they are added.
        addStateListener(StateChangeHandler(pageCore))
        addPositionListener(PositionHandler(pageCore))
        addInfoListener(InfoHandler(pageCore))
        addErrorListener(ErrorHandler(pageCore))
        addSeekListener(SeekCompleteHandler(pageCore))
        addBufferingListener(BufferingUpdateHandler(pageCore))
        applyInitialOptions()
        switchVideoPlayer(videoPlayer)
    }

    fun switchVideoPlayer(newVideoPlayer: VideoPlayerView) {
        // Computed from the outgoing view before the swap. Controls count as hidden when there is
        // no old view, the bars are hidden, or their alpha is below 0.5; for example, alpha 0.3
        // counts as hidden.
        val isControlBarHidden = videoPlayer?.controlBar?.isControlBarsHidden() ?: true
        val controlBarsAlpha = videoPlayer?.controlBar?.controlBarsAlpha ?: 0.0f
        controlsHidden = isControlBarHidden || controlBarsAlpha < 0.5f
        // Cover views are moved while the old view is still current, because moveCoverViews reads
        // them from videoPlayer.
        moveCoverViews(newVideoPlayer)
        val paused = isPaused
        var positionFrame: Bitmap? = null
        val old = videoPlayer
        if (old != null) {
            // Captures the old view's frame and detaches the frame and toggle listeners, so the
            // old view no longer receives updates.
            positionFrame = old.captureFrame()
            setFrameListener(null)
            old.controlBar.setOnControlBarsToggleListener(null)
            // While paused, a cached frame taken at the same position replaces the fresh capture.
            // Example: pause at 12000 ms and switch, and (12000, A) is cached; switch back still
            // at 12000 and A is shown again.
            if (paused) {
                val current = this.positionFrame
                if (current != null) {
                    if (current.first == currentPosition) {
                        positionFrame = this.positionFrame!!.second
                    } else {
                        this.positionFrame = Pair(currentPosition, positionFrame)
                    }
                } else {
                    this.positionFrame = Pair(currentPosition, positionFrame)
                }
            } else {
                // While playing, no captured frame is carried over.
                positionFrame = null
            }
        }
        val pageId = resolvePageId()
        val playerId = resolvePlayerId()
        // Placeholder for the new view: the background bitmap during background playback, the
        // paused frame when paused, and nothing otherwise.
        val bitmap = when {
            isInBackgroundPlayback -> backgroundBitmap
            paused -> positionFrame
            else -> null
        }
        newVideoPlayer.bind(pageId, playerId, bitmap)
        // During background playback the new surface is only remembered, not given to the player;
        // stopBackgroundPlayback hands it over later.
        newVideoPlayer.addSurfaceCallback { sur ->
            if (!isInBackgroundPlayback) {
                setSurface(sur)
            }
            surface = sur
        }
        // options and pageCore are dereferenced with !!, so this call requires a completed attach.
        val fitMode = options!!.fitMode
        val controlBar = newVideoPlayer.controlBar
        controlBar.setOnControlBarsToggleListener(ControlBarsToggleHandler(pageCore!!))
        controlBar.setObjectFitMode(fitMode)
        setFrameListener(newVideoPlayer.controlBar)
        val renderView = newVideoPlayer.renderView
        renderView.setVideoSize(videoWidth, videoHeight)
        renderView.setObjectFitMode(fitMode)
        // Reapplies the danmu flag kept in extras, since the new view starts without it.
        newVideoPlayer.setDanmuEnable(isDanmuActive)
        this.videoPlayer = newVideoPlayer
        if (isPaused) {
            // seek ignores this in states 0, 1, 2, 6 and -1.
            seek(currentPosition)
        }
    }

    // Moves the cover views placed inside the current player over to the new player
    private fun moveCoverViews(target: VideoPlayerView) {
        // Does nothing on the first attach, when there is no current view.
        val current = videoPlayer ?: return
        val childCount = current.childCount
        // Cover views are collected first and moved afterwards, because removing children inside
        // the index loop would shift the remaining indices.
        val list = ArrayList<View>()
        for (i in 0 until childCount) {
            val childAt = current.getChildAt(i)
            if (childAt is CoverView<*>) {
                list.add(childAt)
            }
        }
        for (view in list) {
            val layoutParams = view.layoutParams
            current.removeView(view)
            // Each view keeps its own layout params in the new parent.
            target.addView(view, layoutParams)
        }
    }

    private fun applyInitialOptions() {
        val options = this.options ?: return
        // Only a positive start time is armed; a null start time counts as 0.
        if (options.initialTime.orZero() > 0f) {
            options.setInitialTimeWillWork()
        }
        // Null boolean options count as false.
        setLooping(options.loop == true)
        setMuted(options.muted == true)
        if (!usePipPlayerId) {
            setDanmuEnable(options.enableDanmu == true)
        }
        // Requires pageCore, which attach sets before calling this.
        setPlaybackInfo(options.title, options.getBackgroundPoster(pageCore!!), options.durationInMillSeconds)
        setAutoRotation(options.enableAutoRotation == true)
        reloadSource()
    }

    private fun setAutoRotation(autoRotation: Boolean) {
    }

    fun clearVideoPlayer() {
        videoPlayer = null
    }

    fun updateContextId() {
        // Kotlin concatenation of nullable strings turns a missing path or src into the text
        // "null" before hashing.
        contextId = MD5Utils.getMD5String(pageCore?.path + options?.src)
    }

    fun handleMessage(json: JSONObject) {
        // A message without "type" makes getString throw a JSONException; an unknown type is
        // ignored.
        when (json.getString("type")) {
            "sendDanmu" -> {
                val text = json.getString("text")
                val color = json.getString("color")
                videoPlayer?.sendDanmu(text, color)
            }

            "requestFullScreen" -> {
                // A missing direction becomes -1 and is then chosen from the video size: 90 when
                // the size is unknown (0x0) or wider than tall, otherwise 0. Examples: 1920x1080
                // gives 90, and 720x1280 gives 0.
                val direction = json.optInt("direction", -1).let { direction ->
                    if (direction == -1) {
                        if ((videoWidth == 0 && videoHeight == 0) || videoWidth > videoHeight) {
                            90
                        } else {
                            0
                        }
                    } else {
                        direction
                    }
                }
                enterFullscreen(direction)
            }

            "exitFullScreen" -> exitFullscreen()

            "seek" -> if (playerState in 3..7) seek(json.getInt("position") * 1000)

            "play" -> playOrResume(activity)

            "pause" -> if (playerState == 4) pausePlayback()

            "playbackRate" -> setPlaybackRate(json.getDouble("rate").toFloat())

            "stop" -> if (playerState != -1) stopPlayback()

            "exitBackgroundPlayback" -> stopBackgroundPlayback(surface)

            "requestBackgroundPlayback" -> startBackgroundPlayback()
        }
    }

    /**
     * Each branch either plays or performs one step and then calls itself again, so a single call
     * can run fetch source, set data source, prepare and play. States 2 and 4 and any unlisted
     * state do nothing.
     */
    fun playOrResume(context: Context) {
        if (!PlayerServiceManager.isReady()) {
            return
        }
        val options = options ?: return
        when (playerState) {
            0 -> {
                // In state 0 the source is fetched and set as the data source, which also
                // registers the stubs; playOrResume then runs again in the new state.
                options.getSource(pageCore!!) { src ->
                    setFrameSource(src)
                    playOrResume(context)
                }
            }

            // In state 1 it prepares and retries on the main thread once preparation finishes.
            1 -> prepareAsync(object : OnPreparedImpl() {
                override fun onPreparedAtMainThread() {
                    playOrResume(context)
                }
            })

            3 -> {
                // In state 3 the initial time is applied through seekSafely before playing; the
                // callback returns true.
                options.getInitialTimeInMillSeconds {
                    seekSafely(it)
                    true
                }
                play(false)
            }

            5 -> play(false)

            6 -> prepareAsync(object : OnPreparedImpl() {
                override fun onPreparedAtMainThread() {
                    playOrResume(context)
                }
            })

            7 -> {
                // In state 7 the surface is reattached on the next surface callback before
                // preparing again.
                videoPlayer?.addSurfaceCallback { setSurface(it) }
                prepareAsync(object : OnPreparedImpl() {
                    override fun onPreparedAtMainThread() {
                        playOrResume(context)
                    }
                })
            }

            -1, 8 -> {
                options.getSource(pageCore!!) { src ->
                    setFrameSource(src)
                    playOrResume(context)
                }
            }
        }
    }

    fun reloadSource() {
        if (!PlayerServiceManager.isReady()) {
            return
        }
        // Nothing is done in state 2.
        if (playerState == 2) {
            return
        }
        val options = options ?: return
        val autoplay = options.autoplay == true
        // Seeks to the initial time and plays, but only when autoplay is set.
        val playIfAutoplay = {
            if (autoplay) {
                options.getInitialTimeInMillSeconds {
                    seekSafely(it)
                    true
                }
                play(false)
            }
        }
        if (playerState == 0) {
            options.getSource(pageCore!!) { src ->
                setFrameSource(src)
                prepareAsync(object : OnPreparedImpl() {
                    override fun onPreparedAtMainThread() {
                        // After preparing, the checks run in order. A paused activity with
                        // autoPauseIfOpenNative stops here. A hidden page, or an earlier
                        // autoPlayIfResume flag, marks autoPlayIfResume and returns when
                        // autoPauseIfNavigate is true or unset. A host not yet resumed and not
                        // playing in the background marks autoPlayIfResumeNative instead.
                        if (getFlag("isActivityPaused") && this@PlayerContext.options.autoPauseIfOpenNative()) {
                            return
                        }
                        val autoPlayIfResume = getFlag("autoPlayIfResume")
                        if (autoPlayIfResume || pageCore?.videoPlayerContainer?.isPageHidden().orFalse()) {
                            if (this@PlayerContext.options?.autoPauseIfNavigate.orTrue()) {
                                setFlag("autoPlayIfResume", true)
                                return
                            }
                        }
                        if (!isInBackgroundPlayback && !host.lifecycleRegistry.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                            setFlag("autoPlayIfResumeNative", true)
                            return
                        }
                        playIfAutoplay()
                    }
                })
            }
        } else if (playerState.inArray(5, 7)) {
            if (autoplay) {
                play(false)
            }
        } else if (playerState == 3) {
            playIfAutoplay()
        } else if (playerState == 6) {
            // In state 6 the player is reset and the whole decision runs again on the state that
            // reset leaves.
            reset()
            reloadSource()
        }
    }

    /**
     * Fetches the source again only to reload the poster or first frame; the player's data source
     * is left untouched.
     */
    fun reloadFrame() {
        val options = options ?: return
        options.getSource(pageCore!!) { source ->
            loadSource(source)
        }
    }

    fun setFlag(key: String?, value: Boolean) {
        extras.putBoolean(key, value)
    }

    fun getFlag(key: String?): Boolean {
        return extras.getBoolean(key)
    }

    /**
     * A listener set after a frame was loaded receives the cached frame at once.
     */
    fun setFrameListener(listener: FrameListener?) {
        frameListener = listener
        val frame = frame
        if (frame != null && listener != null) {
            listener.onFrame(frame, frameSource)
        }
    }

    /**
     * The listener is notified before the cache is updated, and the cache is updated even when no
     * listener is set.
     */
    private fun loadSource(source: String?) {
        loadPoster(source) { bitmap, from ->
            frameListener?.onFrame(bitmap, from)
            frame = bitmap
            frameSource = from
        }
    }

    /**
     * A non-empty poster option takes precedence, and url is then not used at all. When the poster
     * fails to load, no callback is made.
     */
    private fun loadPoster(url: String?, callback: (Bitmap?, String) -> Unit) {
        val options = options
        if (options != null && !options.poster.isNullOrEmpty()) {
            pageCore?.let {
                ImageLoader.get(it.context).load(this.options!!.getPoster(it), object : BitmapCallback {

                    override fun onLoadSuccess(r: Bitmap) {
                        // Results are posted to the main handler, so the callback runs on the main
                        // thread.
                        ThreadUtils.getMainHandler().post {
                            callback(r, "Poster")
                        }
                    }

                    override fun onLoadFailure() {
                    }
                })
            }
            return
        }
        if (url != null) {
            // The frame is read off the main thread. Strings matching Patterns.WEB_URL use the
            // header overload with no headers, and anything else is treated as a path. The
            // retriever is released in finally. On failure only the stack trace is printed, while
            // a null frame is still passed on.
            doAsync { runCatching {
                val retriever = MediaMetadataRetriever()
                try {
                    if (Patterns.WEB_URL.matcher(url).matches()) {
                        retriever.setDataSource(url, emptyMap())
                    } else {
                        retriever.setDataSource(url)
                    }
                    retriever.getFrameAtTime(0L)
                } finally {
                    MediaRetrievers.releaseQuietly(retriever)
                }
            }.onSuccess { bitmap ->
                ThreadUtils.getMainHandler().post {
                    callback(bitmap, "frame")
                }
            }.onFailure {
                it.printStackTrace()
            } }
        }
    }

    /**
     * Passing usePipId = false returns the player's own id even while usePipPlayerId is set.
     */
    fun resolvePageId(usePipId: Boolean = true): Int {
        if (usePipId && usePipPlayerId) {
            return pipPosition
        }
        return pageId
    }

    fun resolvePlayerId(usePipId: Boolean = true): String {
        if (usePipId && usePipPlayerId) {
            return pipPlayerId
        }
        return playerId
    }

    /**
     * Yields -1 while the service is not ready.
     */
    override val pageId: Int
        get() = if (!PlayerServiceManager.isReady()) -1 else iPlayer.pageId

    override val playerId: String
        get() {
            if (!PlayerServiceManager.isReady()) {
                return ""
            }
            return iPlayer.playerId
        }

    override val tag: String
        get() {
            if (!PlayerServiceManager.isReady()) {
                return ""
            }
            return iPlayer.tag
        }

    /**
     * Yields -1 while the service is not ready, which playOrResume handles like state 8.
     */
    override val playerState: Int
        get() = if (!PlayerServiceManager.isReady()) -1 else iPlayer.state

    override val frameBitmap: Bitmap?
        get() = frame

    override fun setPlaybackInfo(title: String?, poster: String?, duration: Int) {
        if (!PlayerServiceManager.isReady()) {
            return
        }
        // A poster that is not a web URL is resolved to an absolute local file path; a null poster
        // is sent as an empty string.
        val url = if (poster != null) {
            if (!Patterns.WEB_URL.matcher(poster).matches()) {
                host.appConfig.getLocalFileAbsolutePath(activity, poster)
            } else {
                poster
            }
        } else {
            ""
        }
        iPlayer.setPlaybackInfo(title, url, duration)
    }

    @Throws(RemoteException::class)
    override fun setPlaybackRate(rate: Float) {
        if (!PlayerServiceManager.isReady()) {
            return
        }
        iPlayer.setPlaybackSpeed(rate)
    }

    fun setVideoRotation(degrees: Int) {
        videoPlayer?.renderView?.setCurrentRotation(degrees)
    }

    override fun setSurface(surface: Surface?) {
        if (!PlayerServiceManager.isReady()) {
            return
        }
        FLog.d(TAG, "setSurface surface=$surface")
        iPlayer.setSurface(surface)
    }

    fun setPipEnabled(pipEnabled: Boolean) {
        this.pipEnabled = pipEnabled
    }

    /**
     * Stored in extras and read back through isLocked.
     */
    fun setLocked(isLocked: Boolean) {
        extras.putBoolean("IS_LOCKING", isLocked)
    }

    override fun setLooping(looping: Boolean) {
        if (!PlayerServiceManager.isReady()) {
            return
        }
        iPlayer.setLooping(looping)
    }

    override fun setMuted(isMuted: Boolean) {
        if (!PlayerServiceManager.isReady()) {
            return
        }
        iPlayer.setMuted(isMuted)
    }

    fun setPipPosition(pipPosition: Int) {
        this.pipPosition = pipPosition
    }

    fun setDanmuEnable(isActive: Boolean) {
        // Kept in extras so switchVideoPlayer can apply it again to the next view.
        extras.putBoolean("IS_DANMU_ACTIVE", isActive)
        videoPlayer?.setDanmuEnable(isActive)
    }

    val isDanmuActive: Boolean
        get() = extras.getBoolean("IS_DANMU_ACTIVE")

    val isLocked: Boolean
        get() = extras.getBoolean("IS_LOCKING")

    override val currentPosition: Int
        get() = if (PlayerServiceManager.isReady()) iPlayer.currentPosition else 0

    /**
     * Reports 1 rather than 0 while the service is not ready.
     */
    override val duration: Int
        get() = if (PlayerServiceManager.isReady()) iPlayer.duration else 1

    override val videoWidth: Int
        get() = if (PlayerServiceManager.isReady()) iPlayer.videoWidth else 0

    override val videoHeight: Int
        get() = if (PlayerServiceManager.isReady()) iPlayer.videoHeight else 0

    override val isPaused: Boolean
        get() = if (PlayerServiceManager.isReady()) iPlayer.isPaused else false

    override val isPlaying: Boolean
        get() = if (PlayerServiceManager.isReady()) iPlayer.isPlaying else false

    override val isMuted: Boolean
        get() = if (PlayerServiceManager.isReady()) iPlayer.isMuted else false

    override val isInBackgroundPlayback: Boolean
        get() = if (PlayerServiceManager.isReady()) iPlayer.isInBackgroundPlayback else false

    /**
     * Uses the resolved ids, so it checks the pip ids while usePipPlayerId is set.
     */
    val isInFullscreen: Boolean
        get() = PlayerWindowManager.isInFullscreenMode(resolvePageId(), resolvePlayerId())

    val isInPip: Boolean
        get() = PlayerWindowManager.isVideoInPipMode(host)

    override fun pauseVideoView() {
        if (!PlayerServiceManager.isReady()) return
        try {
            // A RemoteException is caught and only printed.
            iPlayer.onVideoViewPause()
        } catch (e: RemoteException) {
            e.printStackTrace()
        }
    }

    override fun resumeVideoView() {
        if (!PlayerServiceManager.isReady()) return
        try {
            iPlayer.onVideoViewResume()
        } catch (e: RemoteException) {
            e.printStackTrace()
        }
    }

    override fun pausePlayback() {
        if (!PlayerServiceManager.isReady()) return
        iPlayer.pause()
    }

    override fun stopPlayback() {
        if (!PlayerServiceManager.isReady()) return
        iPlayer.stop()
    }

    override fun reset() {
        if (!PlayerServiceManager.isReady()) return
        iPlayer.reset()
        // When hasIjkPlayer() reports true, the surface is handed to the player again on the next
        // surface callback after the reset.
        if (FinMediaPlayerClient.hasIjkPlayer()) {
            videoPlayer?.addSurfaceCallback { surface -> setSurface(surface) }
        }
    }

    override fun release() {
        if (!PlayerServiceManager.isReady()) return
        // The captured frame is not kept. While the service is not ready, release clears nothing.
        videoPlayer?.captureFrame()
        stateListener.list.clear()
        positionListener.list.clear()
        backgroundListener.list.clear()
        preparedListener.list.clear()
        infoListener.list.clear()
        seekListener.list.clear()
        bufferingListener.list.clear()
        completionListener.list.clear()
        errorListener.list.clear()
        host.lifecycleRegistry.removeObserver(lifecycleObserver)
        pageCore = null
        options = null
        videoPlayer = null
        frame = null
        backgroundBitmap = null
        positionFrame = null
        iPlayer.release()
        // Resetting this lets the stubs be registered again with the next data source.
        listenersAttached = false
    }

    override fun startBackgroundPlayback() {
        if (!PlayerServiceManager.isReady()) return
        // The bitmap is captured before background playback starts, while the render view still
        // shows the video.
        backgroundBitmap = videoPlayer?.renderView?.captureBitmap()
        iPlayer.startBackgroundPlayback()
    }

    override fun stopBackgroundPlayback(surface: Surface?) {
        if (!PlayerServiceManager.isReady()) return
        // The bitmap is cleared before the surface is handed back to the player.
        backgroundBitmap = null
        iPlayer.stopBackgroundPlayback(surface)
    }

    fun enterFullscreen(direction: Int = -1) {
        PlayerWindowManager.startFullscreenMode(host, resolvePageId(), resolvePlayerId(), direction)
    }

    fun exitFullscreen() {
        PlayerWindowManager.stopFullscreenMode(host)
    }

    fun startPipMode(rewind: Boolean = true) {
        // Does nothing unless setPipEnabled(true) was called.
        if (!pipEnabled) {
            return
        }
        PlayerWindowManager.startVideoPipMode(host, resolvePageId(), resolvePlayerId(), rewind)
    }

    fun exitPip() {
        PlayerWindowManager.stopVideoPipMode(host)
    }

    fun closePip() {
        PlayerWindowManager.closeVideoPipMode(host)
    }

    override fun seek(msec: Int) {
        if (!PlayerServiceManager.isReady()) return
        // Seeking is ignored in states 0, 1, 2, 6 and -1.
        if (playerState.inArray(0, 1, 2, 6, -1)) return
        // Without network, seeking beyond the buffered part of an online source is ignored
        if (URLUtil.isNetworkUrl(options?.src) && !NetworkUtils.isConnected(activity) && bufferedPercent > 0 && msec > duration * bufferedPercent / 100) {
            FLog.d(TAG, "seekTo $msec returned")
            return
        }
        iPlayer.seekTo(msec)
    }

    private fun seekSafely(position: Int) {
        // A target at or past the end becomes 0. For example, with a duration of 60000, 60000
        // seeks to 0 and 59000 seeks to 59000.
        if (position >= duration) {
            seek(0)
        } else {
            seek(position)
        }
    }

    override fun play(autoPlay: Boolean) {
        if (!PlayerServiceManager.isReady()) return
        iPlayer.start()
        // For a non-automatic start the surface is handed to the player again on the next surface
        // callback.
        if (!autoPlay) {
            videoPlayer?.addSurfaceCallback { surface ->
                setSurface(surface)
            }
        }
        // Set once playback has started and never set back to false.
        started = true
    }

    override fun prepareAsync(onPrepared: PreparedCallback?) {
        if (!PlayerServiceManager.isReady()) return
        iPlayer.prepareAsyncWithCallback(onPrepared)
    }

    fun setVideoCallback(callback: VideoPlayerCallback) {
        videoPlayer?.setCallback(callback)
    }

    override fun setFrameSource(source: String?) {
        if (!PlayerServiceManager.isReady()) return
        // The data source is set before the stubs are registered, and the poster or frame is
        // loaded afterwards.
        iPlayer.setDataSource(source)
        setupListeners()
        loadSource(source)
    }

    override fun notifyError(message: String?) {
        // Not guarded by the ready check. Listeners receive -1 for what and extra, and an empty
        // text when the message is null.
        errorListener.list.dispatchAsync { it.onError(this, -1, -1, message ?: "") }
    }

    private fun setupListeners() {
        if (!listenersAttached) {
            iPlayer.setOnStateChangeCallback(stateListener)
            iPlayer.setOnPositionChangeCallback(positionListener)
            iPlayer.setOnBackgroundPlaybackListener(backgroundListener)
            iPlayer.setOnPreparedListener(preparedListener)
            iPlayer.setOnInfoListener(infoListener)
            iPlayer.setOnBufferingUpdateListener(bufferingListener)
            iPlayer.setOnSeekCompleteListener(seekListener)
            iPlayer.setOnCompletionListener(completionListener)
            iPlayer.setOnErrorListener(errorListener)
            listenersAttached = true
        }
    }

    override fun addBufferingListener(listener: PlayerApi.BufferingListener) {
        if (!PlayerServiceManager.isReady()) return
        addList(listener, bufferingListener.list)
    }

    override fun addInfoListener(listener: PlayerApi.InfoListener) {
        if (!PlayerServiceManager.isReady()) return
        addList(listener, infoListener.list)
    }

    override fun addSeekListener(listener: PlayerApi.SeekListener) {
        if (!PlayerServiceManager.isReady()) return
        addList(listener, seekListener.list)
    }

    override fun addErrorListener(listener: PlayerApi.ErrorListener) {
        if (!PlayerServiceManager.isReady()) return
        addList(listener, errorListener.list)
    }

    override fun addStateListener(listener: PlayerApi.StateListener) {
        if (!PlayerServiceManager.isReady()) return
        addList(listener, stateListener.list)
        listener.onStateChanged(this, playerState)
    }

    override fun addPositionListener(listener: PlayerApi.PositionListener) {
        if (!PlayerServiceManager.isReady()) return
        addList(listener, positionListener.list)
        listener.onPosition(this, currentPosition, duration)
    }

    override fun addBackgroundListener(listener: PlayerApi.BackgroundListener) {
        if (!PlayerServiceManager.isReady()) return
        addList(listener, backgroundListener.list)
        listener.onBackground(this, isInBackgroundPlayback, backgroundBitmap)
    }

    private fun <T> addList(listener: T, list: MutableList<T>) {
        // Null listeners and ones already present by equals are ignored, so adding twice keeps one
        // entry.
        if (listener != null) {
            if (list.contains(listener)) {
                return
            }
            list.add(listener)
        }
    }

    override fun removeBufferingListener(listener: PlayerApi.BufferingListener) {
        if (!PlayerServiceManager.isReady()) return
        removeList(listener, bufferingListener.list)
    }

    override fun removeInfoListener(listener: PlayerApi.InfoListener) {
        if (!PlayerServiceManager.isReady()) return
        removeList(listener, infoListener.list)
    }

    override fun removeSeekListener(listener: PlayerApi.SeekListener) {
        if (!PlayerServiceManager.isReady()) return
        removeList(listener, seekListener.list)
    }

    override fun removeErrorListener(listener: PlayerApi.ErrorListener) {
        if (!PlayerServiceManager.isReady()) return
        removeList(listener, errorListener.list)
    }

    override fun removeStateListener(listener: PlayerApi.StateListener) {
        if (!PlayerServiceManager.isReady()) return
        removeList(listener, stateListener.list)
    }

    override fun removePositionListener(listener: PlayerApi.PositionListener) {
        if (!PlayerServiceManager.isReady()) return
        removeList(listener, positionListener.list)
    }

    override fun removeBackgroundListener(listener: PlayerApi.BackgroundListener) {
        if (!PlayerServiceManager.isReady()) return
        removeList(listener, backgroundListener.list)
    }

    private fun <T> removeList(listener: T, list: MutableList<T>) {
        // Does nothing for a null listener or one not in the list.
        if (listener != null && list.contains(listener)) {
            list.remove(listener)
        }
    }

    // Notifies every listener of the list on the main thread
    private fun <T> List<T>.dispatchAsync(action: (T) -> Unit) {
        // The list is read when the posted task runs, so listeners added or removed between the
        // post and the run are taken into account.
        ThreadUtils.getMainHandler().post {
            this.forEachSafely(action)
        }
    }

    /**
     * Receives the poster or first-frame bitmap, which may be null when no frame was read, along
     * with the label "Poster" or "frame".
     */
    interface FrameListener {
        fun onFrame(bitmap: Bitmap?, from: String)
    }
}
