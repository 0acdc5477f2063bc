package com.syvonix.lib.applet.media.video

import android.content.Context
import android.graphics.Color
import android.widget.FrameLayout
import com.syvonix.lib.applet.R

// Activity-level window that holds a player while it is in full screen.
class VideoPlayerWindow(context: Context) : FrameLayout(context) {

    private val playerContainer = FrameLayout(context).also { addView(it, LayoutParams(-1, -1)) }

    init {
        id = R.id.fin_applet_player_window
        setBackgroundColor(Color.BLACK)
    }

    fun isFullScreen() = childCount > 0 && playerContainer.childCount > 0

    fun getPlayerContainer(): FrameLayout = playerContainer
}
