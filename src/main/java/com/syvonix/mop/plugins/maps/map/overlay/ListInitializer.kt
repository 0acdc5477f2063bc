/*
 * Calls the given provider once per run and discards whatever it returns.
 */
package com.syvonix.mop.plugins.maps.map.overlay

internal class ListInitializer(private val provider: () -> Any) : Runnable {

    override fun run() {
        provider.invoke()
    }
}
