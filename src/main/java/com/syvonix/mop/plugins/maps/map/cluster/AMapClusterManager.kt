/*
 * Binds the generic ClusterManager to an AMap fragment. Markers are placed through an
 * AMapMarkerLayer, and clusters are drawn by an AmapClusterRenderer that is created and
 * initialized at construction. Zoom is read from the AMap camera position unchanged.
 */
package com.syvonix.mop.plugins.maps.map.cluster

import com.amap.api.maps.model.CameraPosition
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.syvonix.mop.plugins.maps.map.amap.AMapFragment
import com.syvonix.mop.plugins.maps.map.cluster.renderer.AmapClusterRenderer
import com.syvonix.mop.plugins.maps.map.markers.AMapMarkerLayer
import com.syvonix.mop.plugins.maps.map.model.MyClusterItem

class AMapClusterManager(private val fragment: AMapFragment) :
    ClusterManager<MyClusterItem, Marker, MarkerOptions>(AMapMarkerLayer(fragment)) {

    init {
        // The fragment must be attached to a context when the manager is built, or the !! throws.
        val context = fragment.context!!.applicationContext
        renderer = AmapClusterRenderer(context, fragment.map, this)
        renderer.initialize()
    }

    override fun readZoom(cameraPosition: Any): Float {
        return (cameraPosition as CameraPosition).zoom
    }

    override fun getCameraPosition(): Any {
        return fragment.map.cameraPosition
    }

}
