/*
 * Supplies a new empty list of the plugin's own marker model per call.
 */
package com.syvonix.mop.plugins.maps.map.overlay

import com.syvonix.mop.plugins.maps.map.model.Marker

internal object ModelMarkerListFactory : () -> List<Marker> {
    override fun invoke(): List<Marker> = ArrayList()
}
