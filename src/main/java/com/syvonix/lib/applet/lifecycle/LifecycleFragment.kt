/*
 * Each callback first lets the Fragment base class run, then sets the registry state and calls the
 * matching observer method. There is no start or stop dispatch, so pause moves the state back down
 * to STARTED rather than to a paused state.
 */
package com.syvonix.lib.applet.lifecycle

import android.os.Bundle
import android.support.v4.app.Fragment

/**
 * Headless fragment that hands its activity's lifecycle to the registered observers.
 */
class LifecycleFragment : Fragment() {

    val lifecycleRegistry = LifecycleRegistry()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycleRegistry.dispatch(Lifecycle.State.CREATED) { it.onCreate() }
    }

    override fun onResume() {
        super.onResume()
        lifecycleRegistry.dispatch(Lifecycle.State.RESUMED) { it.onResume() }
    }

    override fun onPause() {
        super.onPause()
        lifecycleRegistry.dispatch(Lifecycle.State.STARTED) { it.onPause() }
    }

    override fun onDestroy() {
        super.onDestroy()
        lifecycleRegistry.dispatch(Lifecycle.State.DESTROYED) { it.onDestroy() }
    }
}
