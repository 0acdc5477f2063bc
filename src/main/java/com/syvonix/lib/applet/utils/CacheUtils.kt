/*
 * Keeps one lazily built value per activity in a map the caller owns, and removes it when that
 * activity is destroyed.
 */
package com.syvonix.lib.applet.utils

import com.syvonix.lib.applet.lifecycle.LifecycleObserverAdapter
import com.syvonix.lib.applet.main.FinAppHomeActivity

object CacheUtils {

    /**
     * One value per activity, dropped when the activity is destroyed.
     */
    fun <T> getOrCreate(activity: FinAppHomeActivity, cache: MutableMap<String, T>, factory: (FinAppHomeActivity) -> T): T {
        val key = activity.toString()
        return cache[key] ?: factory(activity).also {
            cache[key] = it
            // Registered only when the value is first created, so each cached entry gets exactly
            // one removal observer.
            activity.lifecycleRegistry.addObserver(object : LifecycleObserverAdapter() {
                override fun onDestroy() {
                    cache.remove(key)
                }
            })
        }
    }
}
