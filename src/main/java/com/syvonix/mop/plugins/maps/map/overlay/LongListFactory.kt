/*
 * Supplies a new empty mutable list of Long values on each call.
 */
package com.syvonix.mop.plugins.maps.map.overlay

internal object LongListFactory : () -> List<Long> {
    override fun invoke(): List<Long> = ArrayList()
}
