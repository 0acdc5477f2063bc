/*
 * Anything that exposes a LifecycleRegistry for its parts to observe.
 */
package com.syvonix.lib.applet.lifecycle

interface LifecycleRegistryOwner {

    val lifecycleRegistry: LifecycleRegistry
}
