package com.syvonix.lib.applet.utils

import android.app.Activity
import android.graphics.Rect

/**
 * The soft keyboard's height: the part of the window's root view that the visible frame no longer
 * covers.
 */
class KeyboardHeightProvider(private val activity: Activity) {

    fun currentKeyboardHeight(): Int {
        val root = activity.window.decorView
        val frame = Rect()
        root.getWindowVisibleDisplayFrame(frame)
        return (root.height - frame.bottom).coerceAtLeast(0)
    }
}
