/*
 * Binding creates a new MediaPlayer on every call and marks the manager ready from then on;
 * nothing here clears the flag. OnPreparedImpl moves the prepare callback onto the UI thread
 * through ThreadUtils.
 */
package com.syvonix.lib.applet.media.video.server

import com.syvonix.lib.applet.media.video.MediaPlayer
import com.syvonix.lib.applet.media.video.PreparedCallback
import com.syvonix.lib.applet.utils.ThreadUtils

// The player "service" runs in-process: it is ready once a player has been bound.
object PlayerServiceManager {

    private var bound = false

    fun isReady() = bound

    fun bindPlayer(pageId: Int, playerId: String): MediaPlayer {
        bound = true
        return MediaPlayer(pageId, playerId)
    }
}

object FinMediaPlayerClient {
    fun hasIjkPlayer() = false
}

abstract class OnPreparedImpl : PreparedCallback {

    abstract fun onPreparedAtMainThread()

    override fun onPrepared() {
        ThreadUtils.runOnUiThread { onPreparedAtMainThread() }
    }
}
