/*
 * Wraps a Kotlin lambda as a Runnable, dropping the lambda's result when run.
 */
package com.syvonix.mop.plugins.maps.map

internal class InvokeRunnable(
    private val block: () -> Any
) : Runnable {

    override fun run() {
        block()
    }

}
