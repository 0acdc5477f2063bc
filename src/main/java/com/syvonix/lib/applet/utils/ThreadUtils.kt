/*
 * Runs actions on the main thread: at once when already there, else posted to a shared lazy
 * main-looper Handler.
 */
package com.syvonix.lib.applet.utils

import android.os.Handler
import android.os.Looper

object ThreadUtils {

    private val handler by lazy { Handler(Looper.getMainLooper()) }

    fun getMainHandler() = handler

    fun runOnUiThread(action: () -> Unit) {
        if (Looper.myLooper() == Looper.getMainLooper()) action() else handler.post(action)
    }
}
