/*
 * Hosts the SDK map view and applies the page's map parameters to it: markers, clusters, shapes,
 * camera and UI settings. The fragment is built by create(), which stores the params in its
 * arguments. onViewCreated then calls initMap, which wires load, click and camera listeners before
 * applying those params. Standalone SDK markers and shapes are kept in their own lists so a reset
 * can remove them, while clustered markers live in clusterManager. Taps and camera changes are
 * reported to the page through MapEventReporter.
 */
package com.syvonix.mop.plugins.maps.map.overlay

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.view.Surface
import android.view.View
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.main.host.findHostFromParent
import com.syvonix.lib.applet.sdk.map.model.CustomCalloutCoverParams
import com.syvonix.mop.plugins.maps.map.MapFragment
import com.syvonix.mop.plugins.maps.map.cluster.Cluster
import com.syvonix.mop.plugins.maps.map.cluster.ClusterManager
import com.syvonix.mop.plugins.maps.map.cluster.TencentClusterManager
import com.syvonix.mop.plugins.maps.map.event.MapEventReporter
import com.syvonix.mop.plugins.maps.map.marker.addMarker
import com.syvonix.mop.plugins.maps.map.marker.refreshIcon
import com.syvonix.mop.plugins.maps.map.model.LatLng
import com.syvonix.mop.plugins.maps.map.model.MapParams
import com.syvonix.mop.plugins.maps.map.model.Marker
import com.syvonix.mop.plugins.maps.map.model.MyClusterItem
import com.syvonix.mop.plugins.maps.map.model.Polyline
import com.syvonix.mop.plugins.maps.map.model.TencentLatLng
import com.syvonix.mop.plugins.maps.map.util.ColorUtils
import com.syvonix.mop.plugins.maps.map.util.MapUtils
import com.tencent.tencentmap.mapsdk.maps.CameraUpdateFactory
import com.tencent.tencentmap.mapsdk.maps.SupportMapFragment
import com.tencent.tencentmap.mapsdk.maps.TencentMap
import com.tencent.tencentmap.mapsdk.maps.model.CameraPosition
import com.tencent.tencentmap.mapsdk.maps.model.CircleOptions
import com.tencent.tencentmap.mapsdk.maps.model.MarkerOptions
import com.tencent.tencentmap.mapsdk.maps.model.PolygonOptions
import com.tencent.tencentmap.mapsdk.maps.model.PolylineOptions

class TencentMapFragment : SupportMapFragment(), MapFragment {
    companion object {
        fun create(context: Context, mapParams: MapParams, surface: Surface?): TencentMapFragment = TencentMapFragment().apply {
            // The params travel in the arguments bundle as a parcel, so they survive fragment
            // recreation. surface is only a field and is not saved.
            arguments = Bundle().apply { putParcelable("params", mapParams) }
            this.surface = surface
        }
    }

    var surface: Surface? = null
    /**
     * Throws unless the fragment was made through create(), since the bundle entry must exist.
     */
    override val mapParams: MapParams by lazy { arguments!!.getParcelable<MapParams>("params")!! }
    /**
     * Lazy because the activity is only available once the fragment is attached.
     */
    override val mapContext: TencentMapBridge by lazy { TencentMapBridge(activity!!, mapParams.mapId, this, null, null) }
    private var host: Host? = null
    override val logTag = "TencentMapFragment"
    override var isMapReady = true
    override var isMapLoaded = false
    override var isLoading = false
    override var lastUpdateTime = 0L
    override var pendingStates: List<MapFragment.MapState>? = null
    /**
     * Holds only markers added outside clustering; clustered ones are reached through
     * clusterManager's marker collection.
     */
    override val markers = mutableListOf<com.tencent.tencentmap.mapsdk.maps.model.Marker>()
    override val polylines = mutableListOf<com.tencent.tencentmap.mapsdk.maps.model.Polyline>()
    override val circles = mutableListOf<com.tencent.tencentmap.mapsdk.maps.model.Circle>()
    override val polygons = mutableListOf<com.tencent.tencentmap.mapsdk.maps.model.Polygon>()
    override val waitingAddMarkersFromApi = mutableListOf<Marker?>()
    override val waitingRemoveMarkersFromApi = mutableListOf<Long>()
    override val handler by lazy { Handler() }
    override var clusterManager: ClusterManager<MyClusterItem, com.tencent.tencentmap.mapsdk.maps.model.Marker, MarkerOptions>? = null
    override var customCallouts: List<CustomCalloutCoverParams>? = null
    override var myLocation: LatLng? = null
    override val isMapInitialized get() = view != null
    /**
     * Bearing of the live camera, or 0 before the view exists.
     */
    override val rotate get() = if (isMapInitialized) map.cameraPosition.bearing else 0F

    override fun setHost(host: Host) {
        this.host = host
    }

    /**
     * Falls back to searching the view's parents and caches the result, so later calls skip the
     * search. Before the view exists it returns null unless setHost was called.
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

    override fun setupClusterManager() {
        // clusterManager is set before the base setup runs, so that step already sees this
        // manager.
        val manager = TencentClusterManager(this)
        clusterManager = manager
        super.setupClusterManager()
        // Taps on plain markers and on clustered items both go to onMarkerTapped, so both show
        // callouts and report the tap the same way.
        manager.setOnMarkerClickListener(object : ClusterManager.MarkerClickListener<com.tencent.tencentmap.mapsdk.maps.model.Marker> {
            override fun onMarkerClick(marker: com.tencent.tencentmap.mapsdk.maps.model.Marker) = onMarkerTapped(marker)
        })
        manager.setOnClusterItemClickListener(object : ClusterManager.ClusterItemClickListener<com.tencent.tencentmap.mapsdk.maps.model.Marker> {
            override fun onClusterItemClick(clusterItem: com.tencent.tencentmap.mapsdk.maps.model.Marker) = onMarkerTapped(clusterItem)
        })
        manager.setOnClusterClickListener(object : ClusterManager.ClusterClickListener<com.tencent.tencentmap.mapsdk.maps.model.Marker, MyClusterItem> {
            override fun onClusterClick(marker: com.tencent.tencentmap.mapsdk.maps.model.Marker, cluster: Cluster<MyClusterItem>): Boolean {
                // Zooms in one level on the cluster, then reports it using the SDK marker's hash
                // as its id along with the ids of all member models. Returning true consumes the
                // tap.
                if (isMapReady) zoomToCluster(cluster)
                MapEventReporter.reportClusterClick(getAppHost(), mapParams.mapId, marker.hashCode().toLong(), cluster.position, cluster.items.map { it.model.id })
                return true
            }
        })
    }

    private fun onMarkerTapped(marker: com.tencent.tencentmap.mapsdk.maps.model.Marker): Boolean {
        val model = MapUtils.resolveMarker(marker)
        // The info window opens only when the model resolves, its callout is not shown another way
        // (shouldShowCallout is false), the window is not already open, and there is a custom
        // callout, callout or title to show.
        if (model != null && !MapUtils.shouldShowCallout(model) && !marker.isInfoWindowShown && (model.customCallout != null || model.callout != null || model.title != null)) {
            marker.showInfoWindow()
        }
        // The tap is reported and consumed even when no window opens.
        MapEventReporter.reportMarkerTapped(getAppHost(), mapParams.mapId, MapUtils.getMarkerId(marker))
        return true
    }

    override fun refreshCallouts(params: List<CustomCalloutCoverParams>) {
        super.refreshCallouts(params)
        if (!isMapInitialized) return
        // Checks standalone and clustered markers alike.
        for (marker in markers + (clusterManager?.markerCollection?.markers ?: emptyList())) {
            val model = MapUtils.resolveMarker(marker) ?: continue
            // Models whose callout is drawn into the icon get a new icon. An open custom-callout
            // window is hidden and shown again so it redraws with the new params.
            if (MapUtils.shouldShowCallout(model)) {
                refreshIcon(this, model, marker)
            } else if (marker.isInfoWindowShown && model.customCallout != null) {
                marker.hideInfoWindow()
                marker.showInfoWindow()
            }
        }
    }

    override fun initMap() {
        super<MapFragment>.initMap()
        // Camera updates that arrived before the map finished loading are replayed in order and
        // then dropped, so each one applies only once.
        map.setOnMapLoadedCallback {
            isMapLoaded = true
            pendingStates?.forEach { updateCamera(it.longitude, it.latitude, it.scale, it.rotate, it.skew) }
            pendingStates = null
            MapEventReporter.reportMapLoaded(getAppHost(), mapParams.mapId)
        }
        map.setOnMapClickListener { MapEventReporter.reportMapClick(getAppHost(), mapParams.mapId, it.longitude, it.latitude) }
        map.setOnCameraChangeListener(object : TencentMap.OnCameraChangeListener {
            override fun onCameraChange(position: CameraPosition) {}
            override fun onCameraChangeFinished(position: CameraPosition) {
                // Clusters are recomputed when the camera settles, before the region change is
                // reported.
                clusterManager?.onCameraIdle()
                val b = map.projection.visibleRegion.latLngBounds
                MapEventReporter.reportRegionChange(getAppHost(), mapParams.mapId, false, null, position.bearing, position.tilt, position.zoom,
                    position.target.longitude, position.target.latitude, b.southwest.longitude, b.southwest.latitude, b.northeast.longitude, b.northeast.latitude)
            }
        })
        // Params are applied last, after every listener is in place.
        applyParams(mapParams)
    }

    override fun setOverlayEnabled(enable: Boolean) {}

    /**
     * Converts dp to pixels, using 3 dp when unset and clamping negatives to 0. For example, a
     * width of 2 on a density of 3 gives 6 px.
     */
    private fun px(dp: Float?) = (dp ?: 3F).coerceAtLeast(0F) * resources.displayMetrics.density

    private fun points(list: List<LatLng>) = list.map { TencentLatLng(it.latitude, it.longitude) }

    override fun setPolylines(polylines: List<Polyline?>, isReset: Boolean) {
        // A reset removes every shape this fragment added before adding the new ones; without a
        // reset, new shapes are added on top. Entries that are null or have no points are skipped.
        if (isReset) this.polylines.apply { forEach { it.remove() }; clear() }
        polylines.forEach { p ->
            val pts = p?.points ?: return@forEach
            // Color falls back to 0xFF333333 when missing or unparsable. zIndex is cut to an int,
            // so 2.7 becomes 2.
            this.polylines.add(map.addPolyline(PolylineOptions().addAll(points(pts)).color(ColorUtils.toColor(p.color, 0xFF333333)).width(px(p.width)).zIndex((p.zIndex ?: 0F).toInt())))
        }
    }

    override fun setCircles(circles: List<com.syvonix.mop.plugins.maps.map.model.Circle?>, isReset: Boolean) {
        if (isReset) this.circles.apply { forEach { it.remove() }; clear() }
        circles.forEach { c ->
            c ?: return@forEach
            // Fill defaults to 0, which is fully transparent, so a circle without fillColor is
            // drawn as an outline only.
            this.circles.add(map.addCircle(CircleOptions().center(TencentLatLng(c.latitude, c.longitude)).radius(c.radius).strokeColor(ColorUtils.toColor(c.color, 0xFF333333))
                .fillColor(ColorUtils.toColor(c.fillColor, 0L)).strokeWidth(px(c.strokeWidth))))
        }
    }

    override fun setPolygons(polygons: List<com.syvonix.mop.plugins.maps.map.model.Polygon?>, isReset: Boolean) {
        if (isReset) this.polygons.apply { forEach { it.remove() }; clear() }
        polygons.forEach { p ->
            val pts = p?.points ?: return@forEach
            this.polygons.add(map.addPolygon(PolygonOptions().addAll(points(pts)).strokeColor(ColorUtils.toColor(p.strokeColor, 0xFF333333))
                .fillColor(ColorUtils.toColor(p.fillColor, 0L)).strokeWidth(px(p.strokeWidth))))
        }
    }

    /**
     * Zoom is clamped to 3..20 and then truncated, so 2 becomes 3 and 15.8 becomes 15.
     */
    override fun setMinZoom(zoom: Float) = map.setMinZoomLevel(zoom.coerceIn(3F, 20F).toInt())
    override fun setMaxZoom(zoom: Float) = map.setMaxZoomLevel(zoom.coerceIn(3F, 20F).toInt())
    override fun setCompassEnabled(enabled: Boolean) = map.uiSettings.setCompassEnabled(enabled)
    override fun setWatermarkGravity(gravity: Int) = map.uiSettings.setLogoPosition(gravity)
    override fun setMyLocationEnabled(enabled: Boolean) { map.isMyLocationEnabled = enabled }
    override fun setTrafficEnabled(enabled: Boolean) = map.setTrafficEnabled(enabled)
    override fun setSatelliteEnabled(enabled: Boolean) = map.setMapType(if (enabled) TencentMap.MAP_TYPE_SATELLITE else TencentMap.MAP_TYPE_NORMAL)
    override fun setBuildingsEnabled(enabled: Boolean) = map.setBuildingEnable(enabled)
    override fun setCustomStyle(enabled: Boolean) = map.setPoisEnabled(enabled)
    override fun setRotateGesturesEnabled(enabled: Boolean) = map.uiSettings.setRotateGesturesEnabled(enabled)
    override fun setScrollGesturesEnabled(enabled: Boolean) = map.uiSettings.setScrollGesturesEnabled(enabled)
    override fun setZoomGesturesEnabled(enabled: Boolean) = map.uiSettings.setZoomGesturesEnabled(enabled)
    override fun setTiltGesturesEnabled(enabled: Boolean) = map.uiSettings.setTiltGesturesEnabled(enabled)

    override fun zoomToCluster(cluster: Cluster<MyClusterItem>) {
        // Centers on the cluster and zooms in exactly one level from the current zoom.
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(TencentLatLng(cluster.position.latitude, cluster.position.longitude), map.cameraPosition.zoom + 1))
    }

    override fun setMarkers(markers: List<Marker?>, isReset: Boolean) {
        if (isReset) {
            // A reset clears the stored param markers and removes standalone markers. It clears
            // and reclusters the manager only when the manager holds items.
            mapParams.markers = null
            this.markers.apply { forEach { it.remove() }; clear() }
            clusterManager?.apply { if (algorithm.items.isNotEmpty()) { clearItems(); cluster() } }
        }
        // Null entries are dropped. Markers with joinCluster go to the cluster manager together,
        // while the rest are added one by one.
        val (joined, single) = markers.filterNotNull().partition { it.joinCluster }
        // Each single marker first goes through removeMarkers, then is added and tracked in
        // markers.
        single.forEach { m ->
            removeMarkers(listOf(m))
            this.markers.add(addTencentMarker(m))
        }
        if (joined.isNotEmpty()) addMarkers(joined)
    }

    fun addTencentMarker(m: Marker, options: MarkerOptions? = null) = addMarker(this, m, options)

    override fun updateCamera(longitude: Double?, latitude: Double?, scale: Float?, rotate: Float?, skew: Float?) {
        // With every argument null nothing happens; otherwise each null argument keeps the current
        // camera value.
        if (longitude == null && latitude == null && scale == null && rotate == null && skew == null) return
        runWhenReady {
            val c = map.cameraPosition
            // Skew becomes tilt and rotate becomes bearing. For example, a scale of 25 alone
            // animates to zoom 20 over 400 ms, with target, tilt and bearing unchanged.
            map.animateCamera(CameraUpdateFactory.newCameraPosition(CameraPosition(TencentLatLng(latitude ?: c.target.latitude, longitude ?: c.target.longitude),
                scale?.coerceIn(3F, 20F) ?: c.zoom, skew ?: c.tilt, rotate ?: c.bearing)), 400, null)
        }
    }
}
