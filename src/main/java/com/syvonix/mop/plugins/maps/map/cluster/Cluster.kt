/*
 * Describes a group of items that a map shows as one marker.
 */
package com.syvonix.mop.plugins.maps.map.cluster

import com.syvonix.mop.plugins.maps.map.model.LatLng

interface Cluster<T> {
    val position: LatLng
    val items: Collection<T>
}
