package com.syvonix.lib.applet.utils

import android.app.Activity

object CacheUtils {

    fun <A : Activity, T> getOrCreate(activity: A, cache: MutableMap<String, T>, factory: (A) -> T): T {
        return cache.getOrPut(activity.toString()) { factory(activity) }
    }
}
