/*
 * Runs code on the main thread through one lazily made Handler on the main looper.
 */
package com.syvonix.lib.applet.utils

import android.os.Handler
import android.os.Looper

object MainThreadUtils {

    private val handler by lazy { Handler(Looper.getMainLooper()) }

    // Runs at once when already on the main thread.
    fun post(action: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            action()
        } else {
            handler.post(action)
        }
    }

    /**
     * Always queued, even when already on the main thread, unlike post.
     */
    fun postDelayed(delayMillis: Long, action: () -> Unit) {
        handler.postDelayed(action, delayMillis)
    }
}
