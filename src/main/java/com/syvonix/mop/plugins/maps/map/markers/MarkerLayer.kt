/*
 * Tracks the markers a cluster layer has put on the map and routes taps on them to one of three
 * listeners. Subclasses create markers through a ClusterResult, which records each one in markers.
 * Entries in items or clusters then show whether a marker stands for a single item or for a group.
 * clear() removes every recorded marker through removeMarker and then empties all three
 * collections.
 */
package com.syvonix.mop.plugins.maps.map.markers

import com.syvonix.mop.plugins.maps.map.cluster.Cluster
import com.syvonix.mop.plugins.maps.map.cluster.ClusterManager
import com.syvonix.mop.plugins.maps.map.model.Marker
import com.syvonix.mop.plugins.maps.map.model.MyClusterItem
import com.syvonix.mop.plugins.maps.map.util.MapUtils

/** The SDK markers a cluster manager draws, and where clicks on map markers go. */
abstract class MarkerLayer<M : Any, MO> {
    val markers = mutableListOf<M>()
    val items = HashMap<M, MyClusterItem>()
    val clusters = HashMap<M, Cluster<MyClusterItem>>()
    var markerClickListener: ClusterManager.MarkerClickListener<M>? = null
    var clusterItemClickListener: ClusterManager.ClusterItemClickListener<M>? = null
    var clusterClickListener: ClusterManager.ClusterClickListener<M, MyClusterItem>? = null
    var onCalloutTap: ((Long?) -> Unit)? = null

    abstract fun newCreator(): ClusterResult

    abstract fun removeMarker(marker: M)

    abstract fun bindListeners()

    /**
     * A marker found in clusters takes precedence over one found in items, and only a marker in
     * neither map reaches markerClickListener. A null marker or a missing listener yields false.
     */
    fun handleMarkerClick(marker: M?): Boolean {
        marker ?: return false
        clusters[marker]?.let { return clusterClickListener?.onClusterClick(marker, it) ?: false }
        if (items.containsKey(marker)) return clusterItemClickListener?.onClusterItemClick(marker) ?: false
        return markerClickListener?.onMarkerClick(marker) ?: false
    }

    fun handleInfoWindowClick(marker: M?) {
        marker?.let { onCalloutTap?.invoke(MapUtils.getMarkerId(it)) }
    }

    fun clear() {
        markers.forEach { removeMarker(it) }
        markers.clear()
        items.clear()
        clusters.clear()
    }

    abstract inner class ClusterResult {
        abstract fun addMarker(opts: MO, marker: Marker?): M

        fun recordMarker(marker: M) {
            markers.add(marker)
        }
    }
}
