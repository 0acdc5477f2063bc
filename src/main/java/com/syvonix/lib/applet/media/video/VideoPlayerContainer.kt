/*
 * Keeps one page's video players as PlayerContext objects keyed by videoPlayerId, each with its
 * own VideoPlayerView added as a child. The insert, update, operate and remove calls take JSON
 * params and run through answer, which turns a thrown exception into a failure string and sends
 * the result to the page's callback handler. setup must run first, because answer reads pageCore.
 * Page pause and resume pause the playing players and resume those flagged for it.
 */
package com.syvonix.lib.applet.media.video

import android.annotation.SuppressLint
import android.widget.FrameLayout
import com.google.gson.Gson
import com.syvonix.lib.applet.api.apiFailString
import com.syvonix.lib.applet.api.apiOkString
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.media.video.player.PlayerContext
import com.syvonix.lib.applet.media.video.server.PlayerServiceManager
import com.syvonix.lib.applet.model.PlayerOptions
import com.syvonix.lib.applet.page.PageCore
import com.syvonix.lib.applet.media.video.server.PlayerWindowManager
import org.json.JSONObject

@SuppressLint("ViewConstructor")
class VideoPlayerContainer(private val host: Host) : FrameLayout(host.activity) {

    private lateinit var pageCore: PageCore
    /**
     * The page counts as hidden until it reports being resumed.
     */
    private var pageResumed = false
    private val players = HashMap<String, PlayerContext>()

    fun setup(pageCore: PageCore, appConfig: AppConfig) {
        this.pageCore = pageCore
    }

    fun setPageResumedBeforeLifeOnPause(resumed: Boolean) {
        pageResumed = resumed
    }

    fun isPageHidden(): Boolean = !pageResumed

    fun onPagePause() {
        pageResumed = false
        // A player is paused unless its options set autoPauseIfNavigate to false; missing options
        // count as pausing.
        players.values.forEach { if (it.options?.autoPauseIfNavigate != false && it.isPlaying) it.pausePlayback() }
    }

    fun onPageResume() {
        pageResumed = true
        players.values.forEach {
            if (it.getFlag("autoPlayIfResume")) {
                // The flag is cleared before playing, so each time it is set the player resumes
                // once.
                it.setFlag("autoPlayIfResume", false)
                it.playOrResume(context)
            }
        }
    }

    private fun answer(method: String, callbackHandler: String?, block: () -> Unit) {
        // Any exception in the block, an unknown id included, becomes a fail string instead of
        // reaching the page code.
        val result = try {
            block()
            apiOkString(method)
        } catch (e: Exception) {
            apiFailString(method, e.message)
        }
        pageCore.invokeCallbackHandler(callbackHandler, result)
    }

    /**
     * Gson gives null for null params, so the first access to the options throws and answer
     * reports a failure.
     */
    private fun options(params: String?) = Gson().fromJson(params, PlayerOptions::class.java)

    fun player(id: String?) = players[id] ?: throw IllegalArgumentException("no video player $id")

    fun insertVideoPlayer(params: String?, callbackHandler: String?) = answer("insertVideoPlayer", callbackHandler) {
        val options = options(params)
        val id = options.videoPlayerId ?: throw IllegalArgumentException("videoPlayerId is required")
        val view = VideoPlayerView(context).apply { tag = id }
        // Added at zero size, with the id as its tag.
        addView(view, LayoutParams(0, 0))
        val player = PlayerContext(host, PlayerServiceManager.bindPlayer(pageCore.pageId, id))
        // A player already under the same id is released and replaced.
        players[id]?.release()
        players[id] = player
        val position = options.position
        // The position is kept out of attach and applied afterwards in an update that holds only
        // it.
        options.position = null
        player.attach(pageCore, view, options)
        player.updateOptions(PlayerOptions(position = position)) {}
    }

    fun updateVideoPlayer(params: String?, callbackHandler: String?) = answer("updateVideoPlayer", callbackHandler) {
        val options = options(params)
        player(options.videoPlayerId).updateOptions(options) {}
    }

    fun operateVideoPlayer(params: String?, callbackHandler: String?) = answer("operateVideoPlayer", callbackHandler) {
        val json = JSONObject(params.orEmpty())
        player(json.optString("videoPlayerId")).handleMessage(json)
    }

    fun removeVideoPlayer(params: String?, callbackHandler: String?) = answer("removeVideoPlayer", callbackHandler) {
        val id = JSONObject(params.orEmpty()).optString("videoPlayerId")
        // A player in fullscreen is taken out of fullscreen before it is looked up and removed.
        if (PlayerWindowManager.isInFullscreenMode(pageCore.pageId, id)) PlayerWindowManager.stopFullscreenMode(host)
        val player = players.remove(id) ?: throw IllegalArgumentException("no video player $id")
        player.videoPlayer?.let { removeView(it) }
        player.release()
    }
}

/**
 * Returns null when the block does not run or the page has no player with this id, since the
 * lookup's exception is swallowed.
 */
fun Host.videoPlayer(pageId: Int, playerId: String): PlayerContext? {
    var player: PlayerContext? = null
    withPageCore(pageId) { player = runCatching { videoPlayerContainer.player(playerId) }.getOrNull() }
    return player
}
