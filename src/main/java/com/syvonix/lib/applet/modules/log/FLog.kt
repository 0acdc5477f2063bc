/*
 * Thin wrappers over android.util.Log; JvmStatic and JvmOverloads let Java call FLog.w(tag, msg)
 * and FLog.e(tag, msg) without a throwable.
 */
package com.syvonix.lib.applet.modules.log

import android.util.Log

object FLog {

    @JvmStatic
    fun d(tag: String, msg: String?) {
        // A null message is logged as the text "null" rather than failing.
        Log.d(tag, msg.toString())
    }

    @JvmStatic
    fun i(tag: String, msg: String?) {
        Log.i(tag, msg.toString())
    }

    @JvmStatic
    @JvmOverloads
    fun w(tag: String, msg: String?, throwable: Throwable? = null) {
        Log.w(tag, msg.toString(), throwable)
    }

    @JvmStatic
    @JvmOverloads
    fun e(tag: String, msg: String?, throwable: Throwable? = null) {
        Log.e(tag, msg.toString(), throwable)
    }
}
