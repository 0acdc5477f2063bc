/*
 * At most one full-screen move and one picture-in-picture move are held at a time, and starting
 * either first undoes the previous one of its kind. move adds a window to the activity, switches
 * the page's PlayerContext onto a new VideoPlayerView, and records the old view and the current
 * orientation in a Moved. moveBack switches back and removes the window. Full screen also sets
 * orientation and the fullscreen window flag, and tells the page through onVideoFullScreenChange.
 */
package com.syvonix.lib.applet.media.video.server

import android.content.pm.ActivityInfo
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.media.video.VideoPlayerView
import com.syvonix.lib.applet.media.video.VideoPlayerWindow
import com.syvonix.lib.applet.media.video.handler.sendVideoEvent
import com.syvonix.lib.applet.media.video.live.LivePusherContainer
import com.syvonix.lib.applet.media.video.player.PlayerContext
import com.syvonix.lib.applet.media.video.player.dip2px
import com.syvonix.lib.applet.media.video.videoPlayer
import org.json.JSONObject

// Full screen and picture-in-picture play the player in a new view on the activity; the page's own
// view gets it back when they stop.
object PlayerWindowManager {

    // The live pusher shown in picture-in-picture mode, if any.
    var livePusherInPipMode: LivePusherContainer? = null

    /**
     * Holds everything needed to undo a move: the player's own view, the added window and the
     * orientation before the move.
     */
    private class Moved(val pageId: Int, val playerId: String, val player: PlayerContext, val home: VideoPlayerView, val window: View, val orientation: Int)

    private var fullscreen: Moved? = null
    private var pip: Moved? = null

    fun closeLivePusherPipMode(host: Host) {
        livePusherInPipMode = null
    }

    /**
     * True only for the exact page and player currently moved to full screen.
     */
    fun isInFullscreenMode(pageId: Int, playerId: String) = fullscreen?.let { it.pageId == pageId && it.playerId == playerId } == true

    /**
     * Compares the picture-in-picture window's context with this host's activity, so a window on
     * another activity gives false. With nothing in picture-in-picture, null differs from the
     * activity, so the result is also false.
     */
    fun isVideoInPipMode(host: Host) = pip?.window?.context == host.activity

    private fun move(host: Host, pageId: Int, playerId: String, window: View, view: VideoPlayerView, params: FrameLayout.LayoutParams): Moved? {
        // If either lookup fails, this returns null before anything is added to the activity, so
        // the caller's state stays unchanged.
        val player = host.videoPlayer(pageId, playerId) ?: return null
        val home = player.videoPlayer ?: return null
        host.activity.addContentView(window, params)
        player.switchVideoPlayer(view)
        return Moved(pageId, playerId, player, home, window, host.activity.requestedOrientation)
    }

    private fun moveBack(moved: Moved) {
        // The player is switched back only while it still has a page core; the window is removed
        // either way.
        if (moved.player.pageCore != null) moved.player.switchVideoPlayer(moved.home)
        (moved.window.parent as? ViewGroup)?.removeView(moved.window)
    }

    private fun notifyFullscreen(moved: Moved, fullScreen: Boolean, direction: Int) {
        moved.player.pageCore?.run {
            videoEmbeddedFullScreen = fullScreen
            // Direction 0 is reported as vertical, and any other value, including 90 and -90, as
            // horizontal. Stopping passes 0.
            sendVideoEvent("onVideoFullScreenChange", moved.playerId, JSONObject().put("fullScreen", fullScreen)
                .put("direction", if (direction == 0) "vertical" else "horizontal"))
        }
    }

    fun startFullscreenMode(host: Host, pageId: Int, playerId: String, direction: Int) {
        // Any current full screen ends first and its orientation is restored, so the orientation
        // saved below is the one from before full screen.
        stopFullscreenMode(host)
        val activity = host.activity
        val window = VideoPlayerWindow(activity)
        val view = VideoPlayerView(activity).apply { tag = "FullscreenPlayer" }
        window.getPlayerContainer().addView(view, FrameLayout.LayoutParams(-1, -1))
        // If the player is not found, this returns with the built window never attached and no
        // flags or orientation changed.
        val moved = move(host, pageId, playerId, window, view, FrameLayout.LayoutParams(-1, -1)) ?: return
        fullscreen = moved
        activity.requestedOrientation = when (direction) {
            90 -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            -90 -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
            else -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        activity.window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        notifyFullscreen(moved, true, direction)
    }

    fun stopFullscreenMode(host: Host) {
        val moved = fullscreen ?: return
        fullscreen = null
        moveBack(moved)
        // Restores the orientation saved when full screen started.
        host.activity.requestedOrientation = moved.orientation
        host.activity.window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        notifyFullscreen(moved, false, 0)
    }

    fun startVideoPipMode(host: Host, pageId: Int, playerId: String, rewind: Boolean) {
        stopVideoPipMode(host)
        val activity = host.activity
        val view = VideoPlayerView(activity)
        // The window is 240 by 135 dp in the bottom-end corner with 16 dp margins. The same view
        // serves as both the window and the player view.
        val params = FrameLayout.LayoutParams(240f.dip2px(activity), 135f.dip2px(activity), Gravity.END or Gravity.BOTTOM)
        params.setMargins(0, 0, 16f.dip2px(activity), 16f.dip2px(activity))
        // If move fails, pip becomes null.
        pip = move(host, pageId, playerId, view, view, params)
    }

    fun stopVideoPipMode(host: Host) {
        pip?.let(::moveBack)
        pip = null
    }

    fun closeVideoPipMode(host: Host) {
        // Closing differs from stopping only by pausing first, so the player does not keep playing
        // once it is back in its page view.
        pip?.player?.pausePlayback()
        stopVideoPipMode(host)
    }
}
