/*
 * Empty defaults let observers override only the events they need.
 */
package com.syvonix.lib.applet.lifecycle

interface LifecycleObserver {

    fun onCreate() {}

    fun onResume() {}

    fun onPause() {}

    fun onDestroy() {}
}
