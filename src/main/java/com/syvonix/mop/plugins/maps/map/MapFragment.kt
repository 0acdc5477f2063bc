/*
 * Gives each SDK fragment a shared body. The fragment implements the SDK calls (the set* methods,
 * updateCamera, setMarkers), and the default methods build on them. applyParams is the entry point
 * for component attributes. Camera values wait in pendingStates until the fragment marks the map
 * loaded and replays them, while overlays and settings wait in runWhenReady until the view exists.
 * Markers that join clustering go to the cluster manager's algorithm; the fragments keep the rest
 * as SDK markers in markers.
 */
package com.syvonix.mop.plugins.maps.map

import android.os.Handler
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.sdk.map.model.CustomCalloutCoverParams
import com.syvonix.mop.plugins.maps.map.cluster.Cluster
import com.syvonix.mop.plugins.maps.map.cluster.ClusterManager
import com.syvonix.mop.plugins.maps.map.event.MapEventReporter
import com.syvonix.mop.plugins.maps.map.model.LatLng
import com.syvonix.mop.plugins.maps.map.model.MapParams
import com.syvonix.mop.plugins.maps.map.model.Marker
import com.syvonix.mop.plugins.maps.map.model.MyClusterItem
import com.syvonix.mop.plugins.maps.map.model.Polyline
import com.syvonix.mop.plugins.maps.map.util.MapUtils

/**
 * What the map fragments of every SDK share: their state, the queueing of calls until the map is
 * ready, and how new component attributes are applied.
 */
interface MapFragment {
    /**
     * One queued camera request. Both fragments' updateCamera keep the current camera value for
     * any field that is null.
     */
    class MapState(val longitude: Double?, val latitude: Double?, val scale: Float?, val rotate: Float?, val skew: Float?, val includePoints: MutableList<LatLng?>?)

    val mapParams: MapParams
    val mapContext: MapApi
    val logTag: String
    val isMapInitialized: Boolean
    var isMapReady: Boolean
    var isMapLoaded: Boolean
    var isLoading: Boolean
    var lastUpdateTime: Long
    var pendingStates: List<MapState>?
    val markers: MutableList<out Any>
    val polylines: MutableList<out Any>
    val circles: MutableList<out Any>
    val polygons: MutableList<out Any>
    val waitingAddMarkersFromApi: MutableList<Marker?>
    val waitingRemoveMarkersFromApi: MutableList<Long>
    val handler: Handler
    val clusterManager: ClusterManager<MyClusterItem, *, *>?
    var customCallouts: List<CustomCalloutCoverParams>?
    val myLocation: LatLng?
    val rotate: Float

    fun setHost(host: Host)
    fun getAppHost(): Host?

    fun setupClusterManager() {
        // Does nothing while clusterManager is null, so the fragments assign their manager before
        // calling this.
        clusterManager?.markerLayer?.apply {
            onCalloutTap = { MapEventReporter.reportCalloutTap(getAppHost(), mapParams.mapId, it) }
            bindListeners()
        }
    }

    fun refreshCallouts(params: List<CustomCalloutCoverParams>) {
        customCallouts = params
    }

    fun initMap() = setupClusterManager()

    /**
     * Only drops queued camera states; both fragments call this from onDestroy.
     */
    fun release() {
        pendingStates = null
    }

    fun runWhenReady(animate: Boolean = true, block: () -> Unit) {
        // Once the view exists, the block runs immediately on the caller's thread. Until then it
        // re-posts itself on handler every 16 ms with no retry limit. animate is only carried
        // along.
        if (isMapInitialized) block() else handler.postDelayed({ runWhenReady(animate, block) }, 16)
    }

    fun setShowLocation(show: Boolean) = setMyLocationEnabled(show)

    /**
     * Each marker becomes a MyClusterItem in the algorithm, followed by a single recluster.
     * Without a cluster manager, these markers are not shown at all.
     */
    fun addMarkers(markers: List<Marker>) {
        clusterManager?.apply {
            markers.forEach { algorithm.addItem(MyClusterItem(it)) }
            cluster()
        }
    }

    fun removeMarkers(markers: List<Marker>) {
        val ids = markers.map { it.id }
        // The filter builds a separate list, so the loop can remove matches from markers while it
        // iterates. A match is taken off the map and out of the list.
        getMapMarkers().filter { ids.contains(MapUtils.getMarkerId(it)) }.forEach {
            removeMarker(it)
            getMapMarkers().remove(it)
        }
        clusterManager?.apply {
            // Cluster items with the same ids leave the algorithm, and a recluster happens only if
            // any were removed.
            if (algorithm.items.removeAll { ids.contains(it.model.id) }) cluster()
        }
    }

    fun addMarkers(markers: List<Marker>, clear: Boolean) = setMarkers(markers, clear)

    fun removeMarker(marker: Any) {
        // Calls the SDK marker's public no-argument remove method by reflection, so any marker
        // type works; a type without such a method throws NoSuchMethodException.
        marker.javaClass.getMethod("remove").invoke(marker)
    }

    fun refreshMarkers() {}

    fun getMapRotation() = rotate

    @Suppress("UNCHECKED_CAST")
    fun getMapMarkers() = markers as MutableList<Any>

    fun getMapOptions() = mapParams

    /**
     * Returns the queue of ids waiting for removal, not the ids of markers on the map.
     */
    fun getMarkerIds() = waitingRemoveMarkersFromApi

    fun updateScaleControl(enabled: Boolean) {}

    fun updateLocationSettings(showLocation: Boolean, logoPosition: Int) {
        setShowLocation(showLocation)
        setWatermarkGravity(logoPosition)
    }

    fun applyParams(params: MapParams) {
        val s = params.setting
        if (!isMapLoaded) {
            // Before load, camera values are appended instead of applied. rotate and skew prefer
            // the setting object's values over the top-level ones. For example, two calls before
            // load leave two states, replayed in order.
            pendingStates = (pendingStates ?: emptyList()) + MapState(params.longitude, params.latitude, params.scale, s?.rotate ?: params.rotate, s?.skew ?: params.skew, params.includePoints)
        } else {
            updateCamera(params.longitude, params.latitude, params.scale, s?.rotate ?: params.rotate, s?.skew ?: params.skew)
            params.includePoints?.let { mapContext.includePoints(it) }
        }
        // Each attribute is applied only when present, so a later params object that omits a key
        // leaves that setting as it was. Markers and overlays replace what is shown, because
        // isReset is true.
        runWhenReady {
            params.markers?.let { setMarkers(it, true) }
            params.polyline?.let { setPolylines(it, true) }
            params.circles?.let { setCircles(it, true) }
            params.polygons?.let { setPolygons(it, true) }
            params.minScale?.let { setMinZoom(it) }
            params.maxScale?.let { setMaxZoom(it) }
            (s?.showCompass ?: params.showCompass)?.let { setCompassEnabled(it) }
            (s?.enableTraffic ?: params.enableTraffic)?.let { setTrafficEnabled(it) }
            (s?.enableSatellite ?: params.enableSatellite)?.let { setSatelliteEnabled(it) }
            params.enableBuilding?.let { setBuildingsEnabled(it) }
            params.enablePoi?.let { setCustomStyle(it) }
            (s?.enableRotate ?: params.enableRotate)?.let { setRotateGesturesEnabled(it) }
            (s?.enableScroll ?: params.enableScroll)?.let { setScrollGesturesEnabled(it) }
            (s?.enableZoom ?: params.enableZoom)?.let { setZoomGesturesEnabled(it) }
            (s?.enableOverlooking ?: params.enableOverlooking)?.let { setTiltGesturesEnabled(it) }
            (s?.showLocation ?: params.showLocation)?.let { setShowLocation(it) }
        }
    }

    fun setOverlayEnabled(enable: Boolean)
    fun setPolylines(polylines: List<Polyline?>, isReset: Boolean)
    fun setCircles(circles: List<com.syvonix.mop.plugins.maps.map.model.Circle?>, isReset: Boolean)
    fun setPolygons(polygons: List<com.syvonix.mop.plugins.maps.map.model.Polygon?>, isReset: Boolean)
    fun setMinZoom(zoom: Float)
    fun setMaxZoom(zoom: Float)
    fun setCompassEnabled(enabled: Boolean)
    fun setWatermarkGravity(gravity: Int = 0)
    fun setMyLocationEnabled(enabled: Boolean)
    fun setTrafficEnabled(enabled: Boolean)
    fun setSatelliteEnabled(enabled: Boolean)
    fun setBuildingsEnabled(enabled: Boolean)
    fun setCustomStyle(enabled: Boolean)
    fun setRotateGesturesEnabled(enabled: Boolean)
    fun setScrollGesturesEnabled(enabled: Boolean)
    fun setZoomGesturesEnabled(enabled: Boolean)
    fun setTiltGesturesEnabled(enabled: Boolean)
    fun zoomToCluster(cluster: Cluster<MyClusterItem>)
    fun setMarkers(markers: List<Marker?>, isReset: Boolean)
    fun updateCamera(longitude: Double?, latitude: Double?, scale: Float?, rotate: Float?, skew: Float?)
}
