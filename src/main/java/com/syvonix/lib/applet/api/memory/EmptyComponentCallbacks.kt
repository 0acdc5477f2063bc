/*
 * Base for trim-memory listeners that leaves the configuration-change and low-memory callbacks
 * empty, so subclasses only implement onTrimMemory.
 */
package com.syvonix.lib.applet.api.memory

import android.content.ComponentCallbacks2
import android.content.res.Configuration

abstract class EmptyComponentCallbacks : ComponentCallbacks2 {
    override fun onConfigurationChanged(newConfig: Configuration) {
        // not use
    }
    override fun onLowMemory() {
        // not use
    }
}
