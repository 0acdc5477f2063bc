/*
 * Binds the generic ClusterManager to a Google map fragment, using a GoogleMarkerLayer for markers
 * and a GoogleClusterRenderer initialized at construction. The camera position is passed around as
 * Any and readZoom casts it back, so readZoom accepts only a Google CameraPosition like the one
 * getCameraPosition returns.
 */
package com.syvonix.mop.plugins.maps.map.cluster

import com.syvonix.mop.plugins.maps.map.cluster.renderer.GoogleClusterRenderer
import com.syvonix.mop.plugins.maps.map.markers.GoogleMarkerLayer
import com.syvonix.mop.plugins.maps.map.google.GoogleMapFragment
import com.syvonix.mop.plugins.maps.map.model.MyClusterItem
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions

class GoogleClusterManager(private val fragment: GoogleMapFragment) :
    ClusterManager<MyClusterItem, Marker, MarkerOptions>(GoogleMarkerLayer(fragment)) {

    init {
        val context = fragment.context!!.applicationContext
        val map = fragment.googleMap
        renderer = GoogleClusterRenderer(context, map, this)
        renderer.initialize()
    }

    override fun readZoom(cameraPosition: Any): Float {
        return (cameraPosition as CameraPosition).zoom
    }

    override fun getCameraPosition(): Any {
        return fragment.googleMap.cameraPosition
    }

}
