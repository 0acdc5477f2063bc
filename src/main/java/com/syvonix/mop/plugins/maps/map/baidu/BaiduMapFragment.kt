/*
 * Implements MapFragment on the Baidu support map fragment with Baidu overlays and map status. The
 * map counts as loaded as soon as initMap finishes, so queued camera states are replayed there
 * instead of in a load callback. Zoom values are raised by one on the way in and lowered by one in
 * region reports. Skew is negated into overlook, and overlay widths and z-indexes become integers.
 * Compass, logo, building, style and gesture settings have no effect on this map.
 */
package com.syvonix.mop.plugins.maps.map.baidu

import android.content.Context
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Handler
import android.view.Surface
import android.view.View
import com.baidu.mapapi.map.BaiduMap
import com.baidu.mapapi.map.CircleOptions
import com.baidu.mapapi.map.MapPoi
import com.baidu.mapapi.map.MapStatus
import com.baidu.mapapi.map.MapStatusUpdateFactory
import com.baidu.mapapi.map.MarkerOptions
import com.baidu.mapapi.map.Overlay
import com.baidu.mapapi.map.PolygonOptions
import com.baidu.mapapi.map.PolylineOptions
import com.baidu.mapapi.map.Stroke
import com.baidu.mapapi.map.SupportMapFragment
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.main.host.findHostFromParent
import com.syvonix.lib.applet.sdk.map.model.CustomCalloutCoverParams
import com.syvonix.mop.plugins.maps.map.MapFragment
import com.syvonix.mop.plugins.maps.map.cluster.Cluster
import com.syvonix.mop.plugins.maps.map.cluster.BaiduClusterManager
import com.syvonix.mop.plugins.maps.map.cluster.ClusterManager
import com.syvonix.mop.plugins.maps.map.event.MapEventReporter
import com.syvonix.mop.plugins.maps.map.marker.MarkerFactory
import com.syvonix.mop.plugins.maps.map.model.LatLng
import com.syvonix.mop.plugins.maps.map.model.MapParams
import com.syvonix.mop.plugins.maps.map.model.Marker
import com.syvonix.mop.plugins.maps.map.model.MyClusterItem
import com.syvonix.mop.plugins.maps.map.model.Polyline
import com.syvonix.mop.plugins.maps.map.util.ColorUtils
import com.syvonix.mop.plugins.maps.map.util.MapUtils
import com.baidu.mapapi.model.LatLng as BLatLng

class BaiduMapFragment : SupportMapFragment(), MapFragment {
    companion object {
        /**
         * Parameters go in the "params" argument that mapParams reads on first use; the surface is
         * kept on the instance.
         */
        fun create(context: Context, mapParams: MapParams, surface: Surface?): BaiduMapFragment = BaiduMapFragment().apply {
            arguments = Bundle().apply { putParcelable("params", mapParams) }
            this.surface = surface
        }
    }

    var surface: Surface? = null
    override val mapParams: MapParams by lazy { arguments!!.getParcelable<MapParams>("params")!! }
    /**
     * Needs an attached activity the first time it is read.
     */
    override val mapContext: BaiduMapBridge by lazy { BaiduMapBridge(activity!!, mapParams.mapId, this, null, null) }
    private var host: Host? = null
    override val logTag = "BaiduMapFragment"
    override var isMapReady = true
    override var isMapLoaded = false
    override var isLoading = false
    override var lastUpdateTime = 0L
    override var pendingStates: List<MapFragment.MapState>? = null
    override val markers = mutableListOf<com.baidu.mapapi.map.Marker>()
    override val polylines = mutableListOf<Overlay>()
    override val circles = mutableListOf<Overlay>()
    override val polygons = mutableListOf<Overlay>()
    override val waitingAddMarkersFromApi = mutableListOf<Marker?>()
    override val waitingRemoveMarkersFromApi = mutableListOf<Long>()
    /**
     * Created lazily on the thread that first reads it; runWhenReady posts its 16 ms retries
     * there.
     */
    override val handler by lazy { Handler() }
    override var clusterManager: ClusterManager<MyClusterItem, com.baidu.mapapi.map.Marker, MarkerOptions>? = null
    override var customCallouts: List<CustomCalloutCoverParams>? = null
    override var myLocation: LatLng? = null
    override val isMapInitialized get() = view != null
    /**
     * Reads the map status directly, with no view check, converting through MapUtils.invertAngle.
     */
    override val rotate get() = MapUtils.invertAngle(baiduMap.mapStatus.rotate)
    val lastLocation get() = myLocation

    override fun setHost(host: Host) {
        this.host = host
    }

    /**
     * Uses the host from setHost, else the one found among the view's parents, which is cached;
     * otherwise null.
     */
    override fun getAppHost(): Host? = host ?: view?.findHostFromParent()?.also { setHost(it) }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initMap()
    }

    override fun onDestroy() {
        super.onDestroy()
        release()
    }

    fun runAfterSync(block: () -> Unit) = runWhenReady(true, block)

    fun setMyLocationIcon(bitmap: Bitmap?) {
        // The bitmap, even a null one, is passed straight to the map's location icon.
        baiduMap.myLocationIcon = bitmap
    }

    /**
     * The manager must be set before the shared setup, which skips configuration while
     * clusterManager is null.
     */
    override fun setupClusterManager() {
        val manager = BaiduClusterManager(this)
        clusterManager = manager
        super.setupClusterManager()
        manager.setOnMarkerClickListener(object : ClusterManager.MarkerClickListener<com.baidu.mapapi.map.Marker> {
            override fun onMarkerClick(marker: com.baidu.mapapi.map.Marker) = onMarkerTapped(marker)
        })
        manager.setOnClusterItemClickListener(object : ClusterManager.ClusterItemClickListener<com.baidu.mapapi.map.Marker> {
            override fun onClusterItemClick(clusterItem: com.baidu.mapapi.map.Marker) = onMarkerTapped(clusterItem)
        })
        manager.setOnClusterClickListener(object : ClusterManager.ClusterClickListener<com.baidu.mapapi.map.Marker, MyClusterItem> {
            override fun onClusterClick(marker: com.baidu.mapapi.map.Marker, cluster: Cluster<MyClusterItem>): Boolean {
                // Zooms one level in on the cluster while isMapReady is true, then reports the
                // marker's hashCode and the ids of the cluster's markers.
                if (isMapReady) zoomToCluster(cluster)
                MapEventReporter.reportClusterClick(getAppHost(), mapParams.mapId, marker.hashCode().toLong(), cluster.position, cluster.items.map { it.model.id })
                return true
            }
        })
    }

    private fun onMarkerTapped(marker: com.baidu.mapapi.map.Marker): Boolean {
        val model = MapUtils.resolveMarker(marker)
        // A callout is shown through MarkerFactory only for a known model that is not drawn as a
        // marker view and has no info window yet. No check for callout content is made here.
        if (model != null && !MapUtils.shouldShowCallout(model) && marker.infoWindow == null) MarkerFactory.showCallout(this, mapParams.mapId, model, marker)
        MapEventReporter.reportMarkerTapped(getAppHost(), mapParams.mapId, MapUtils.getMarkerId(marker))
        // Returns false for every tap.
        return false
    }

    override fun refreshCallouts(params: List<CustomCalloutCoverParams>) {
        super.refreshCallouts(params)
        if (!isMapInitialized) return
        for (marker in markers + (clusterManager?.markerCollection?.markers ?: emptyList())) {
            val model = MapUtils.resolveMarker(marker) ?: continue
            // Markers drawn with their callout get a new icon; a marker with an info window has
            // its callout shown again from the new params.
            if (MapUtils.shouldShowCallout(model)) MarkerFactory.refreshIcon(this, model, marker)
            else if (marker.infoWindow != null) MarkerFactory.showCallout(this, mapParams.mapId, model, marker)
        }
    }

    fun addBaiduMarker(m: Marker, opts: MarkerOptions = MarkerOptions()) = MarkerFactory.addMarker(this, m, opts)

    override fun initMap() {
        super.initMap()
        baiduMap.setOnMapStatusChangeListener { s ->
            clusterManager?.onCameraIdle()
            val b = s.bound
            // Tilt is reported as -overlook and zoom as Baidu's zoom minus one, undoing the +1 in
            // updateCamera; for example, Baidu zoom 15 is reported as 14.
            MapEventReporter.reportRegionChange(getAppHost(), mapParams.mapId, false, null, rotate, -s.overlook, s.zoom - 1,
                s.target.longitude, s.target.latitude, b.southwest.longitude, b.southwest.latitude, b.northeast.longitude, b.northeast.latitude)
        }
        baiduMap.setOnMapClickListener(object : BaiduMap.OnMapClickListener {
            override fun onMapClick(p: BLatLng) = MapEventReporter.reportMapClick(getAppHost(), mapParams.mapId, p.longitude, p.latitude)
            // POI taps are reported on their own, with the POI's name and position.
            override fun onMapPoiClick(poi: MapPoi) = MapEventReporter.reportPoiClick(getAppHost(), mapParams.mapId, poi.name, poi.position.longitude, poi.position.latitude)
        })
        // While isMapLoaded is still false, applyParams queues the initial camera. The lines below
        // then replay it, with any state queued earlier, in order and before map-loaded is
        // reported.
        applyParams(mapParams)
        isMapLoaded = true
        pendingStates?.forEach { updateCamera(it.longitude, it.latitude, it.scale, it.rotate, it.skew) }
        pendingStates = null
        MapEventReporter.reportMapLoaded(getAppHost(), mapParams.mapId)
    }

    override fun setOverlayEnabled(enable: Boolean) {}

    /**
     * The pixel value is truncated to an int for Baidu's int widths. At density 2.75, the 3 dp
     * default gives 8.25, drawn as 8.
     */
    private fun px(dp: Float?) = ((dp ?: 3F).coerceAtLeast(0F) * resources.displayMetrics.density).toInt()

    private fun points(list: List<LatLng>) = list.map { BLatLng(it.latitude, it.longitude) }

    /**
     * With isReset, old polylines are removed first. Lines without points are skipped, and zIndex
     * is truncated, so 1.5 becomes 1.
     */
    override fun setPolylines(polylines: List<Polyline?>, isReset: Boolean) {
        if (isReset) this.polylines.apply { forEach { it.remove() }; clear() }
        polylines.forEach { p ->
            val pts = p?.points ?: return@forEach
            this.polylines.add(baiduMap.addOverlay(PolylineOptions().points(points(pts)).color(ColorUtils.toColor(p.color, 0xFF333333)).width(px(p.width)).zIndex((p.zIndex ?: 0F).toInt())))
        }
    }

    override fun setCircles(circles: List<com.syvonix.mop.plugins.maps.map.model.Circle?>, isReset: Boolean) {
        if (isReset) this.circles.apply { forEach { it.remove() }; clear() }
        circles.forEach { c ->
            c ?: return@forEach
            // Radius and zIndex are truncated to ints, so a radius of 120.9 draws as 120. The
            // stroke combines the pixel width with the color or its default.
            this.circles.add(baiduMap.addOverlay(CircleOptions().center(BLatLng(c.latitude, c.longitude)).radius(c.radius.toInt()).fillColor(ColorUtils.toColor(c.fillColor, 0L))
                .stroke(Stroke(px(c.strokeWidth), ColorUtils.toColor(c.color, 0xFF333333))).zIndex((c.zIndex ?: 0F).toInt())))
        }
    }

    override fun setPolygons(polygons: List<com.syvonix.mop.plugins.maps.map.model.Polygon?>, isReset: Boolean) {
        if (isReset) this.polygons.apply { forEach { it.remove() }; clear() }
        polygons.forEach { p ->
            val pts = p?.points ?: return@forEach
            this.polygons.add(baiduMap.addOverlay(PolygonOptions().points(points(pts)).fillColor(ColorUtils.toColor(p.fillColor, 0L))
                .stroke(Stroke(px(p.strokeWidth), ColorUtils.toColor(p.strokeColor, 0xFF333333))).zIndex((p.zIndex ?: 0F).toInt())))
        }
    }

    /**
     * Each limit is clamped to 3..20 and raised by one to Baidu's scale while the other limit
     * stays as it is; for example, a min of 3 becomes 4.
     */
    override fun setMinZoom(zoom: Float) = baiduMap.setMaxAndMinZoomLevel(baiduMap.maxZoom, zoom.coerceIn(3F, 20F) + 1)
    override fun setMaxZoom(zoom: Float) = baiduMap.setMaxAndMinZoomLevel(zoom.coerceIn(3F, 20F) + 1, baiduMap.minZoom)
    /**
     * These settings are accepted but change nothing on this map.
     */
    override fun setCompassEnabled(enabled: Boolean) {}
    override fun setWatermarkGravity(gravity: Int) {}
    override fun setMyLocationEnabled(enabled: Boolean) { baiduMap.isMyLocationEnabled = enabled }
    override fun setTrafficEnabled(enabled: Boolean) { baiduMap.isTrafficEnabled = enabled }
    override fun setSatelliteEnabled(enabled: Boolean) { baiduMap.mapType = if (enabled) BaiduMap.MAP_TYPE_SATELLITE else BaiduMap.MAP_TYPE_NORMAL }
    override fun setBuildingsEnabled(enabled: Boolean) {}
    override fun setCustomStyle(enabled: Boolean) {}
    override fun setRotateGesturesEnabled(enabled: Boolean) {}
    override fun setScrollGesturesEnabled(enabled: Boolean) {}
    override fun setZoomGesturesEnabled(enabled: Boolean) {}
    override fun setTiltGesturesEnabled(enabled: Boolean) {}

    /**
     * Keeps rotation and overlook and raises the zoom by one on the cluster's position.
     */
    override fun zoomToCluster(cluster: Cluster<MyClusterItem>) {
        val s = baiduMap.mapStatus
        baiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(MapStatus(BLatLng(cluster.position.latitude, cluster.position.longitude), s.zoom + 1, s.rotate, s.overlook)))
    }

    /**
     * A reset removes tracked markers, clears mapParams.markers and empties a non-empty cluster.
     * Non-clustered markers first drop any marker with the same id, then are added and tracked;
     * clustered ones go to the cluster manager.
     */
    override fun setMarkers(markers: List<Marker?>, isReset: Boolean) {
        if (isReset) {
            mapParams.markers = null
            this.markers.apply { forEach { it.remove() }; clear() }
            clusterManager?.apply { if (algorithm.items.isNotEmpty()) { clearItems(); cluster() } }
        }
        val (joined, single) = markers.filterNotNull().partition { it.joinCluster }
        single.forEach { m ->
            removeMarkers(listOf(m))
            this.markers.add(addBaiduMarker(m))
        }
        if (joined.isNotEmpty()) addMarkers(joined)
    }

    override fun updateCamera(longitude: Double?, latitude: Double?, scale: Float?, rotate: Float?, skew: Float?) {
        // A call with every value null returns at once; otherwise this animates immediately,
        // without waiting in runWhenReady. Scale is clamped then raised by one (25 becomes 21),
        // rotate is inverted and skew is negated into overlook. Missing values keep the current
        // status.
        if (longitude == null && latitude == null && scale == null && rotate == null && skew == null) return
        val s = baiduMap.mapStatus
        baiduMap.animateMapStatus(MapStatusUpdateFactory.newMapStatus(MapStatus(BLatLng(latitude ?: s.target.latitude, longitude ?: s.target.longitude),
            scale?.let { it.coerceIn(3F, 20F) + 1 } ?: s.zoom, rotate?.let { MapUtils.invertAngle(it) } ?: s.rotate, skew?.let { -it } ?: s.overlook)))
    }
}
