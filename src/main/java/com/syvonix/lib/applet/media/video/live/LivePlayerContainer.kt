/*
 * Players are kept by livePlayerId, each paired with its render view. Showing an id that is
 * already present first removes the old pair, so an id never maps to two players. Show, update and
 * remove all run inside answer, so bad JSON or an unknown id becomes a fail answer rather than a
 * crash. Detaching the container releases every player.
 */
package com.syvonix.lib.applet.media.video.live

import android.annotation.SuppressLint
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.media.video.MediaPlayer
import com.syvonix.lib.applet.media.video.OnStateChangeCallback
import com.syvonix.lib.applet.media.video.PreparedCallback
import com.syvonix.lib.applet.media.video.VideoPlayerView
import com.syvonix.lib.applet.modules.ext.toFrameParams
import org.json.JSONObject

/**
 * Live players: each plays its src through the media player in a view placed as the page says,
 * sends its state changes to the page ("onLivePlayerStateChange") and does the service's tasks.
 */
@SuppressLint("ViewConstructor")
class LivePlayerContainer(host: Host) : LiveContainer(host, "live player", "invokeLivePlayerTask") {

    /**
     * The map owns both halves: remove releases the player and takes its view off this container.
     */
    private val players = HashMap<String, Pair<MediaPlayer, VideoPlayerView.RenderView>>()

    fun showLivePlayer(params: String?, callbackHandler: String?) = answer("showLivePlayer", callbackHandler) {
        // A null params becomes an empty string, which JSONObject rejects, so the call fails.
        val json = JSONObject(params.orEmpty())
        val id = json.getString("livePlayerId")
        remove(id)
        val player = MediaPlayer(pageCore.pageId, id)
        player.setOnStateChangeCallback(object : OnStateChangeCallback.Stub() {
            // Numbers outside the list's indexes are sent as "error". For example, 4 gives "play",
            // while 9 or -1 gives "error".
            override fun onStateChange(mediaPlayer: MediaPlayer, state: Int) = pageCore.sendToPageBridge(
                "onLivePlayerStateChange", JSONObject().put("livePlayerId", id).put("state", STATES.getOrElse(state) { "error" }).toString()
            )
        })
        // Each surface the render view reports is handed to the player.
        val view = VideoPlayerView.RenderView(context).apply { addSurfaceCallback { player.setSurface(it) } }
        // The view starts with zero size until update applies the page's position.
        addView(view, LayoutParams(0, 0))
        players[id] = player to view
        // update runs after the map entry exists, because it looks the pair up by id.
        update(json)
    }

    fun updateLivePlayer(params: String?, callbackHandler: String?) = answer("updateLivePlayer", callbackHandler) {
        update(JSONObject(params.orEmpty()))
    }

    fun removeLivePlayer(params: String?, callbackHandler: String?) = answer("removeLivePlayer", callbackHandler) {
        val json = JSONObject(params.orEmpty())
        // find throws for an unknown id, so removing a player that is not there fails the call
        // instead of answering ok.
        find(json)
        remove(json.optString("livePlayerId"))
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // The keys are copied first because remove changes the map while it is being walked.
        players.keys.toList().forEach { remove(it) }
    }

    override fun task(params: JSONObject) {
        // An unknown id throws here, before the task type is read.
        val player = find(params).first
        when (params.optString("type")) {
            "play", "resume" -> play(player)
            "pause" -> if (player.isPlaying) player.pause()
            "stop" -> player.stop()
            "mute" -> player.setMuted(true)
            else -> throw IllegalArgumentException("unknown task ${params.optString("type")}")
        }
    }

    private fun find(json: JSONObject) = json.optString("livePlayerId").let { players[it] ?: throw IllegalArgumentException("no live player $it") }

    private fun update(json: JSONObject) {
        val (player, view) = find(json)
        json.optJSONObject("position")?.let { view.layoutParams = it.toFrameParams(context) }
        if (json.has("muted")) player.setMuted(json.getBoolean("muted"))
        val src = json.optString("src")
        if (src.isNotEmpty()) {
            player.setDataSource(if ("://" in src && !src.startsWith("finfile://")) src else pageCore.host.appConfig.getLocalFileAbsolutePath(context, src))
            // autoplay only takes effect when a src is given in the same call.
            if (json.optBoolean("autoplay")) play(player)
        }
    }

    private fun play(player: MediaPlayer) {
        // States 3 to 5 start at once. Any other state prepares first and starts from the prepared
        // callback.
        if (player.state in 3..5) return player.start()
        player.prepareAsyncWithCallback(object : PreparedCallback {
            override fun onPrepared() = player.start()
        })
    }

    private fun remove(id: String) {
        players.remove(id)?.let { (player, view) ->
            player.release()
            removeView(view)
        }
    }

    companion object {
        /**
         * The list is indexed by the player's state number.
         */
        private val STATES = listOf("idle", "initialized", "loading", "ready", "play", "pause", "stop", "ended", "released")
    }
}
