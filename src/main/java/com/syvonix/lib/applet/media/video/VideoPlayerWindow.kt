package com.syvonix.lib.applet.media.video

import android.content.Context
import android.widget.FrameLayout

// Activity-level window that holds a player while it is in full screen.
class VideoPlayerWindow(context: Context) : FrameLayout(context) {

    private val playerContainer = FrameLayout(context).also { addView(it, LayoutParams(-1, -1)) }

    fun isFullScreen() = childCount > 0 && playerContainer.childCount > 0

    fun getPlayerContainer(): FrameLayout = playerContainer
}
