/*
 * Backs the plugin's map component with the Google Maps SDK. newInstance stores the MapParams in
 * the fragment arguments together with the initial camera and gesture options. onCreateView
 * requests the GoogleMap asynchronously, and onMapReady stores it and runs initMap, which applies
 * the remaining settings, draws the initial overlays and routes SDK listener callbacks to
 * MapEventReporter. Setters such as setMinZoom, setTrafficEnabled and setCustomStyle read `map`
 * directly, so they must not run before onMapReady. Markers passed in before initMap has consumed
 * mapParams.markers are queued and merged with the initial list. Drawn markers, polylines, circles
 * and polygons are kept in lists so that a reset can remove them from the map.
 */
package com.syvonix.mop.plugins.maps.map.google

import android.annotation.SuppressLint
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.main.host.findHostFromParent
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.sdk.map.model.CustomCalloutCoverParams
import com.syvonix.mop.plugins.maps.common.util.dpToPx
import com.syvonix.mop.plugins.maps.map.MapFragment
import com.syvonix.mop.plugins.maps.map.cluster.Cluster
import com.syvonix.mop.plugins.maps.map.cluster.ClusterManager
import com.syvonix.mop.plugins.maps.map.cluster.GoogleClusterManager
import com.syvonix.mop.plugins.maps.map.event.MapEventReporter
import com.syvonix.mop.plugins.maps.map.marker.drawMarker
import com.syvonix.mop.plugins.maps.map.model.LatLng
import com.syvonix.mop.plugins.maps.map.model.MapParams
import com.syvonix.mop.plugins.maps.map.model.Marker
import com.syvonix.mop.plugins.maps.map.model.MyClusterItem
import com.syvonix.mop.plugins.maps.map.model.Polyline
import com.syvonix.mop.plugins.maps.map.util.ColorUtils
import com.syvonix.mop.plugins.maps.map.util.MapUtils
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.GoogleMapOptions
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.Circle
import com.google.android.gms.maps.model.CircleOptions
import com.google.android.gms.maps.model.JointType
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MapStyleOptions
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.Polygon
import com.google.android.gms.maps.model.PolygonOptions
import com.google.android.gms.maps.model.PolylineOptions
import com.google.android.gms.maps.model.RoundCap
import kotlin.math.max

/**
 * Acts as its own OnMapReadyCallback. The shared behaviour from the MapFragment interface is
 * reached through explicit super<MapFragment> calls.
 */
class GoogleMapFragment : SupportMapFragment(), MapFragment, OnMapReadyCallback {
    companion object {
        fun newInstance(params: MapParams): GoogleMapFragment = GoogleMapFragment().apply {
            // SupportMapFragment.newInstance is used only to get an arguments Bundle that already
            // carries the GoogleMapOptions. That Bundle is extended with the params and set on
            // this fragment, so the map view is created with the initial camera and gestures.
            // buildMapOptions runs on the new, unattached instance, which works because it reads
            // only its argument.
            arguments = SupportMapFragment.newInstance(buildMapOptions(params)).arguments!!.apply {
                putParcelable("params", params)
            }
        }
    }

    override val mapParams: MapParams by lazy {
        // The fragment must be created through newInstance. Otherwise "params" is absent and the
        // first access to mapParams throws.
        arguments!!.getParcelable<MapParams>("params")!!
    }

    /**
     * Created on first access and needs the fragment to be attached, because activity!! throws
     * otherwise.
     */
    override val mapContext: GoogleMapBridge by lazy {
        GoogleMapBridge(activity!!, mapParams.mapId, this, null, null)
    }
    /**
     * Cached by setHost, or filled lazily by getAppHost.
     */
    private var host: Host? = null
    override val logTag = "GoogleMapFragment"
    lateinit var map: GoogleMap
    /**
     * Reading this before onMapReady throws, just as reading `map` does.
     */
    val googleMap get() = map
    override val isMapInitialized: Boolean
        get() = ::map.isInitialized
    /**
     * Starts as true. The cluster-click handler checks it before zooming into a cluster.
     */
    override var isMapReady: Boolean = true
    override var isMapLoaded: Boolean = false
    override var isLoading: Boolean = false
    override var lastUpdateTime: Long = 0
    /**
     * Replayed in order by the map-loaded callback in initMap, then set back to null so each state
     * is applied only once.
     */
    override var pendingStates: List<MapFragment.MapState>? = null
    override val markers: MutableList<com.google.android.gms.maps.model.Marker> by lazy {
        mutableListOf<com.google.android.gms.maps.model.Marker>()
    }
    override val polylines: MutableList<com.google.android.gms.maps.model.Polyline> by lazy {
        mutableListOf<com.google.android.gms.maps.model.Polyline>()
    }
    override val circles: MutableList<Circle> by lazy { mutableListOf<Circle>() }
    override val polygons: MutableList<Polygon> by lazy { mutableListOf<Polygon>() }
    /**
     * Filled by setMarkers while mapParams.markers is still non-null, meaning initMap has not yet
     * drawn the initial markers. initMap merges and clears it.
     */
    override val waitingAddMarkersFromApi: MutableList<Marker?> by lazy { mutableListOf<Marker?>() }
    /**
     * Marker ids in this list are filtered out of the merged initial list in initMap, then the
     * list is cleared.
     */
    override val waitingRemoveMarkersFromApi: MutableList<Long> by lazy { mutableListOf<Long>() }
    /**
     * The Lazy is kept as its own field so release can check isInitialized and avoid creating a
     * Handler just to clear it. The no-argument Handler binds to the looper of the thread that
     * first reads `handler`.
     */
    private val handlerLazy = lazy { Handler() }
    override val handler: Handler by handlerLazy

    override var clusterManager: ClusterManager<MyClusterItem, com.google.android.gms.maps.model.Marker, MarkerOptions>? =
        null
    override var customCallouts: List<CustomCalloutCoverParams>? = null
    override var myLocation: LatLng? = null
    /**
     * True means the SDK's default labelled style. False means the label-hiding JSON style applied
     * in setCustomStyle. The flag also decides whether satellite imagery is shown as HYBRID (with
     * labels) or SATELLITE.
     */
    private var customStyle = true

    override val rotate: Float
        get() {
            // Returns 0 before onMapReady, because there is no camera yet.
            if (!isMapInitialized) {
                return 0F
            }
            // Uses the same MapUtils.invertAngle conversion that buildMapOptions and updateCamera
            // apply to incoming angles.
            return MapUtils.invertAngle(map.cameraPosition.bearing)
        }

    override fun setHost(host: Host) {
        this.host = host
    }

    override fun getAppHost(): Host? {
        // Prefers the cached host. Otherwise it searches the view's ancestors and caches any
        // result. It returns null while the fragment has no view.
        return host ?: view?.findHostFromParent()?.also { setHost(it) }
    }

    fun buildMapOptions(params: MapParams): GoogleMapOptions {
        val options = GoogleMapOptions()
        // Values in params.setting take precedence over the top-level params, which fall back to a
        // fixed default. For example, with setting null and rotate 90, the bearing becomes
        // invertAngle(90F).
        val rotate = MapUtils.invertAngle(params.setting?.rotate ?: params.rotate ?: 0F)
        val skew = params.setting?.skew ?: params.skew ?: 0F
        // Latitude and longitude are required here, because the !! operators throw on null. Zoom
        // defaults to 16.
        options.camera(
            CameraPosition.Builder()
                .target(com.google.android.gms.maps.model.LatLng(params.latitude!!, params.longitude!!))
                .zoom(params.scale ?: 16F)
                .bearing(rotate)
                .tilt(skew)
                .build()
        )
        // The defaults are tilt off, zoom on, scroll on and rotate off when neither setting nor
        // top-level params give a value.
        val enableOverlooking = params.setting?.enableOverlooking ?: params.enableOverlooking ?: false
        val enableZoom = params.setting?.enableZoom ?: params.enableZoom ?: true
        val enableScroll = params.setting?.enableScroll ?: params.enableScroll ?: true
        val enableRotate = params.setting?.enableRotate ?: params.enableRotate ?: false
        // The SDK's zoom buttons are always hidden, whatever the params say.
        options.tiltGesturesEnabled(enableOverlooking)
            .zoomGesturesEnabled(enableZoom)
            .zoomControlsEnabled(false)
            .scrollGesturesEnabled(enableScroll)
            .rotateGesturesEnabled(enableRotate)
        return options
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The callback is registered before the base class builds the view. onMapReady then
        // arrives later on the main thread.
        getMapAsync(this)
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The watermark is looked up inside this fragment's view, so positioning it can only
        // happen once onCreateView has returned a view.
        setWatermarkGravity()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Runs after the base class's onDestroy. It clears pending handler work and tears down the
        // cluster manager.
        release()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The guard covers a view that is destroyed before onMapReady ever ran. Without it,
        // setMyLocationEnabled would touch an uninitialized `map`.
        if (isMapInitialized) setMyLocationEnabled(false)
    }

    override fun onMapReady(googleMap: GoogleMap) {
        // `map` must be assigned before initMap, because everything initMap does goes through it.
        map = googleMap
        initMap()
    }

    override fun setupClusterManager() {
        val manager = GoogleClusterManager(this)
        // Assigned before the shared setup runs, so MapFragment's setupClusterManager already sees
        // a non-null clusterManager.
        clusterManager = manager
        super<MapFragment>.setupClusterManager()

        manager.apply {
            // Markers outside clustering and single items inside it both go through
            // onMarkerTapped, so they get the same info-window handling and tap event.
            setOnMarkerClickListener(object :
                ClusterManager.MarkerClickListener<com.google.android.gms.maps.model.Marker> {
                override fun onMarkerClick(marker: com.google.android.gms.maps.model.Marker): Boolean {
                    FLog.d("GoogleMapFragment", "点击不参与聚合的marker")
                    this@GoogleMapFragment.onMarkerTapped(marker)
                    return true
                }
            })

            setOnClusterItemClickListener(object :
                ClusterManager.ClusterItemClickListener<com.google.android.gms.maps.model.Marker> {
                override fun onClusterItemClick(clusterItem: com.google.android.gms.maps.model.Marker): Boolean {
                    FLog.d("GoogleMapFragment", "点击参与聚合的单个marker")
                    this@GoogleMapFragment.onMarkerTapped(clusterItem)
                    return true
                }
            })

            setOnClusterClickListener(object :
                ClusterManager.ClusterClickListener<com.google.android.gms.maps.model.Marker, MyClusterItem> {
                override fun onClusterClick(
                    marker: com.google.android.gms.maps.model.Marker,
                    cluster: Cluster<MyClusterItem>
                ): Boolean {
                    FLog.d("GoogleMapFragment", "点击聚合族marker")
                    // Zooming depends on isMapReady, but the click event below is reported either
                    // way. The marker's hashCode serves as the cluster marker id, and the
                    // cluster's item model ids are sent along with it.
                    if (isMapReady) zoomToCluster(cluster)

                    MapEventReporter.reportClusterClick(
                        this@GoogleMapFragment.getAppHost(),
                        mapParams.mapId,
                        marker.hashCode().toLong(),
                        cluster.position,
                        cluster.items.map { s -> s.model.id })

                    return true
                }
            })
        }
    }

    override fun setOverlayEnabled(enable: Boolean) {
    }

    override fun refreshCallouts(params: List<CustomCalloutCoverParams>) {
        // The shared handling runs first, even before the map exists. Only redrawing the SDK
        // markers needs `map`.
        super<MapFragment>.refreshCallouts(params)
        if (!isMapInitialized) {
            return
        }
        // Covers both individually drawn markers and the markers owned by the cluster manager.
        // Markers that MapUtils.resolveMarker cannot map to a model are skipped.
        val clusterMarkers = clusterManager?.markerCollection?.markers
        for (marker in markers + (clusterMarkers ?: emptyList())) {
            val model = MapUtils.resolveMarker(marker) ?: continue
            if (!MapUtils.shouldShowCallout(model)) {
                // An info window that is already open is rendered once by the SDK. Hiding it and
                // showing it again forces the custom callout content to be rebuilt.
                if (marker.isInfoWindowShown && model.customCallout != null) {
                    marker.hideInfoWindow()
                    marker.showInfoWindow()
                }
                continue
            }
            // Markers whose callout is always displayed are redrawn onto the existing SDK marker,
            // so the new callout content appears.
            drawMarker(this, model, marker)
        }
    }

    private fun onMarkerTapped(marker: com.google.android.gms.maps.model.Marker) {
        MapUtils.resolveMarker(marker)?.apply {
            // Opens the info window only when the callout is not already always displayed, the
            // window is not open, and there is a custom callout, callout or title to show. The
            // close listener in initMap resets isInfoWindowShown.
            if (!MapUtils.shouldShowCallout(this) && !isInfoWindowShown) {
                if (this.customCallout != null || this.callout != null || this.title != null) {
                    marker.showInfoWindow()
                    isInfoWindowShown = true
                }
            }

            // Reported on every tap, whether or not an info window was opened.
            MapEventReporter.reportMarkerTapped(
                this@GoogleMapFragment.getAppHost(),
                mapParams.mapId,
                MapUtils.getMarkerId(marker)
            )
        }
    }

    private fun addMarker(marker: Marker): com.google.android.gms.maps.model.Marker {
        // removeMarkers runs with the same model before the new drawing is added to `markers`, so
        // it cannot remove the drawing made here.
        removeMarkers(listOf(marker))
        val added = drawMarker(this, marker)
        markers.add(added)
        return added
    }

    override fun setPolylines(polylines: List<Polyline?>, isReset: Boolean) {
        // With isReset, every polyline this fragment drew is removed first. Without it, the new
        // polylines are added on top of the existing ones.
        if (isReset) {
            this.polylines.forEach {
                it.remove()
            }
            this.polylines.clear()
        }
        polylines.forEach {
            addPolyline(it)
        }
    }

    private fun addPolyline(polyline: Polyline?) {
        if (polyline == null) {
            return
        }
        // Polylines without points are skipped silently, just like null entries.
        val points = polyline.points ?: return

        // The width defaults to 3 dp and negative widths are clamped to 0, so -2 becomes 0. It is
        // then converted to pixels.
        val w = max(polyline.width ?: 3F, 0F)
        val added = map.addPolyline(
            PolylineOptions()
                .addAll(points.map {
                    com.google.android.gms.maps.model.LatLng(
                        it.latitude,
                        it.longitude
                    )
                })
                .jointType(JointType.ROUND)
                .startCap(RoundCap())
                .endCap(RoundCap())
                .color(ColorUtils.toColor(polyline.color, 0xFF333333))
                .width(context.dpToPx(w))
                .zIndex(polyline.zIndex ?: 0F)
        )
        polylines.add(added)
    }

    override fun setCircles(circles: List<com.syvonix.mop.plugins.maps.map.model.Circle?>, isReset: Boolean) {
        if (isReset) {
            this.circles.forEach {
                it.remove()
            }
            this.circles.clear()
        }
        // Null entries are skipped, and the other circles are still drawn.
        circles.forEach { cs ->
            if (cs == null) {
                return@forEach
            }
            val w = max(cs.strokeWidth ?: 3F, 0F)
            map.addCircle(
                CircleOptions()
                    .center(com.google.android.gms.maps.model.LatLng(cs.latitude, cs.longitude))
                    .strokeColor(ColorUtils.toColor(cs.color, 0xFF333333))
                    .fillColor(ColorUtils.toColor(cs.fillColor, 0L))
                    .radius(cs.radius)
                    .strokeWidth(context.dpToPx(w))
                    .zIndex(cs.zIndex ?: 0F)
            ).also {
                this.circles.add(it)
            }
        }
    }

    override fun setPolygons(polygons: List<com.syvonix.mop.plugins.maps.map.model.Polygon?>, isReset: Boolean) {
        if (isReset) {
            this.polygons.forEach {
                it.remove()
            }
            this.polygons.clear()
        }
        polygons.forEach {
            if (it == null) {
                return@forEach
            }
            // Polygons without points are skipped one by one. return@forEach moves on to the next
            // item and does not leave setPolygons.
            val points = it.points ?: return@forEach

            val w = max(it.strokeWidth ?: 3F, 0F)
            map.addPolygon(
                PolygonOptions()
                    .addAll(points.map { p ->
                        com.google.android.gms.maps.model.LatLng(
                            p.latitude,
                            p.longitude
                        )
                    })
                    .strokeJointType(JointType.ROUND)
                    .strokeWidth(context.dpToPx(w))
                    .strokeColor(ColorUtils.toColor(it.strokeColor, 0xFF333333))
                    .fillColor(ColorUtils.toColor(it.fillColor, 0L))
                    .zIndex(it.zIndex ?: 0F)
            ).apply {
                this@GoogleMapFragment.polygons.add(this)
            }
        }
    }

    override fun setMinZoom(zoom: Float) {
        // Clamped to 3..20, the same range initMap and updateCamera use. For example, 25 becomes
        // 20. The map is only updated when the value differs.
        val min = zoom.coerceIn(3F, 20F)
        if (map.minZoomLevel != min) {
            map.setMinZoomPreference(min)
        }
    }

    override fun setMaxZoom(zoom: Float) {
        val max = zoom.coerceIn(3F, 20F)
        if (map.maxZoomLevel != max) {
            map.setMaxZoomPreference(max)
        }
    }

    override fun setCompassEnabled(enabled: Boolean) {
        if (map.uiSettings.isCompassEnabled != enabled) {
            map.uiSettings.isCompassEnabled = enabled
        }
    }

    override fun setWatermarkGravity(gravity: Int) {
        // The lookup searches this fragment's view for the tag. If the view or the tagged
        // watermark is missing, or its layout params are not RelativeLayout params, the call does
        // nothing.
        val watermark = view?.findViewWithTag<View>("GoogleWatermark")
        (watermark?.layoutParams as? RelativeLayout.LayoutParams)
            ?.apply {
                // All six parent-alignment rules are cleared first, so a rule from an earlier
                // gravity cannot pull the watermark to a second edge.
                addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0)
                addRule(RelativeLayout.ALIGN_PARENT_START, 0)
                addRule(RelativeLayout.ALIGN_PARENT_TOP, 0)
                addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0)
                addRule(RelativeLayout.ALIGN_PARENT_END, 0)
                addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0)
                // 0: bottom start, 1: bottom center, 2: bottom end
                when (gravity) {
                    0 -> {
                        addRule(RelativeLayout.ALIGN_PARENT_START, RelativeLayout.TRUE)
                        addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE)
                    }
                    1 -> {
                        addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE)
                        addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE)
                    }
                    2 -> {
                        addRule(RelativeLayout.ALIGN_PARENT_END, RelativeLayout.TRUE)
                        addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE)
                    }
                }
                // Rule changes on existing layout params take effect only after a new layout pass.
                watermark?.requestLayout()
            }
    }

    @SuppressLint("MissingPermission")
    override fun setMyLocationEnabled(enabled: Boolean) {
        if (context != null) {
            if (enabled) {
                map.setOnMyLocationChangeListener {
                    // A fix with latitude or longitude exactly 0.0 leaves myLocation at its
                    // previous value.
                    if (it.latitude != 0.0 && it.longitude != 0.0) {
                        myLocation = LatLng(it.latitude, it.longitude)
                    }
                }

                map.isMyLocationEnabled = true
            } else {
                // Disabling clears the last known location, so myLocation is null while tracking
                // is off.
                myLocation = null
                map.setOnMyLocationChangeListener(null)
                map.isMyLocationEnabled = false
            }
        }
    }

    override fun setTrafficEnabled(enabled: Boolean) {
        if (map.isTrafficEnabled != enabled) {
            map.isTrafficEnabled = enabled
        }
    }

    override fun setSatelliteEnabled(enabled: Boolean) {
        val type = if (enabled) {
            // With the default style, satellite imagery is shown as HYBRID so labels stay visible.
            // With the label-hiding style, it is plain SATELLITE.
            if (customStyle) GoogleMap.MAP_TYPE_HYBRID else GoogleMap.MAP_TYPE_SATELLITE
        } else GoogleMap.MAP_TYPE_NORMAL

        if (map.mapType != type) {
            map.mapType = type
        }
    }

    override fun setBuildingsEnabled(enabled: Boolean) {
        map.isBuildingsEnabled = enabled
    }

    override fun setCustomStyle(enabled: Boolean) {
        // Does nothing unless the flag actually changes, so repeated calls with the same value do
        // not reapply the style.
        if (enabled != customStyle) {
            customStyle = enabled

            if (customStyle) {
                // A null style restores the SDK default. A SATELLITE map is switched to HYBRID to
                // bring back the labels that the default style shows.
                map.setMapStyle(null)
                if (map.mapType == GoogleMap.MAP_TYPE_SATELLITE) {
                    map.mapType = GoogleMap.MAP_TYPE_HYBRID
                }
            } else {
                // Hides text labels and the icons of POIs, roads and transit
                val style =
                    "[{\"elementType\":\"labels.text\",\"stylers\":[{\"visibility\":\"off\"}]},{\"featureType\":\"poi\",\"elementType\":\"labels.icon\",\"stylers\":[{\"visibility\":\"off\"}]},{\"featureType\":\"road\",\"elementType\":\"labels.icon\",\"stylers\":[{\"visibility\":\"off\"}]},{\"featureType\":\"transit\",\"elementType\":\"labels.icon\",\"stylers\":[{\"visibility\":\"off\"}]}]"

                val mapStyleOptions = MapStyleOptions(style)
                map.setMapStyle(mapStyleOptions)

                if (map.mapType == GoogleMap.MAP_TYPE_HYBRID) {
                    // Keeps satellite imagery in line with the hidden labels: a HYBRID map is
                    // switched to plain SATELLITE.
                    map.mapType = GoogleMap.MAP_TYPE_SATELLITE
                }
            }
        }
    }

    override fun setRotateGesturesEnabled(enabled: Boolean) {
        if (map.uiSettings.isRotateGesturesEnabled != enabled) {
            map.uiSettings.isRotateGesturesEnabled = enabled
        }
    }

    override fun setScrollGesturesEnabled(enabled: Boolean) {
        if (map.uiSettings.isScrollGesturesEnabled != enabled) {
            map.uiSettings.isScrollGesturesEnabled = enabled
        }
    }

    override fun setZoomGesturesEnabled(enabled: Boolean) {
        if (map.uiSettings.isZoomGesturesEnabled != enabled) {
            map.uiSettings.isZoomGesturesEnabled = enabled
        }
    }

    override fun setTiltGesturesEnabled(enabled: Boolean) {
        if (map.uiSettings.isTiltGesturesEnabled != enabled) {
            map.uiSettings.isTiltGesturesEnabled = enabled
        }
    }

    override fun zoomToCluster(cluster: Cluster<MyClusterItem>) {
        runWhenReady {
            FLog.d("GoogleMapFragment", "聚合族marker散开")
            // LatLngBounds.Builder.build throws if no point was included, so a cluster must have
            // at least one item. The camera fits all item positions with 20 dp padding over 400
            // ms.
            val builder = LatLngBounds.Builder()
            for (item in cluster.items) {
                builder.include(
                    com.google.android.gms.maps.model.LatLng(
                        item.position.latitude,
                        item.position.longitude
                    )
                )
            }
            // Get the LatLngBounds
            val bounds = builder.build()
            // Animate camera to the bounds
            map.animateCamera(
                CameraUpdateFactory.newLatLngBounds(
                    bounds,
                    context.dpToPx(20)
                ), 400, null
            )
        }
    }

    override fun setMarkers(markers: List<Marker?>, isReset: Boolean) {
        if (isReset) {
            // Nulling mapParams.markers also ends the queueing below, so markers passed after a
            // reset are drawn straight away.
            mapParams.markers = null
            this.markers.forEach { marker ->
                marker.remove()
            }
            this.markers.clear()

            clusterManager?.apply {
                // The items are cleared and reclustered only when the cluster manager holds any,
                // which avoids a needless cluster pass.
                if (algorithm.items.isNotEmpty()) {
                    clearItems()
                    cluster()
                }
            }
        }

        // An empty list after a reset just clears the map. An empty list without a reset changes
        // nothing.
        if (markers.isEmpty()) return

        //initMap尚未处理初始markers时先暂存
        if (mapParams.markers != null) {
            // mapParams.markers is still non-null until initMap has taken the initial markers, so
            // these markers are queued for initMap to merge.
            waitingAddMarkersFromApi.addAll(markers)
        } else {
            // Splits the list. joinCluster markers go to addMarkers for clustering, and the rest
            // are drawn one by one. For example, [A(joinCluster), B, null] sends A to addMarkers,
            // draws B, and skips the null.
            val gMarkers = mutableListOf<Marker>()
            markers.forEach { marker ->
                if (marker != null && marker.joinCluster) gMarkers.add(marker)
            }
            markers.toMutableList().apply {
                removeAll(gMarkers)
            }.forEach { marker ->
                if (marker == null) return@forEach
                addMarker(marker)
            }
            if (gMarkers.isNotEmpty()) {
                //添加参与聚合的点
                addMarkers(gMarkers)
            }
        }
    }

    override fun updateCamera(
        longitude: Double?,
        latitude: Double?,
        scale: Float?,
        rotate: Float?,
        skew: Float?
    ) {
        // With all five values null, the camera is left as it is.
        if (latitude == null && longitude == null && scale == null && rotate == null && skew == null) {
            return
        }
        // Zoom is clamped to 3..20, and rotation goes through the same angle conversion used in
        // buildMapOptions.
        val validScale = scale?.coerceIn(3F, 20F)
        val validRotate = rotate?.let { MapUtils.invertAngle(it) }
        // A lone latitude or longitude only logs an error. The branches below take the missing
        // coordinate from the current camera target.
        if ((latitude != null && longitude == null) || (latitude == null && longitude != null))
            Log.e(
                "GoogleMapFragment",
                "trySetSync latitude/longitude should not be null! latitude:$latitude longitude:$longitude"
            )
        val hasLatLng = latitude != null || longitude != null
        val hasZoom = scale != null
        val hasRotate = rotate != null
        val hasTilt = skew != null
        // Picks the narrowest camera update. Position and zoom are animated together, position
        // alone is moved instantly, and zoom alone is animated. Every other combination becomes a
        // full CameraPosition in which unset fields keep their current values.
        if (hasLatLng && hasZoom && !hasRotate && !hasTilt) {
            runWhenReady {
                // Being lazy, the current target is read only when a coordinate is missing.
                // validScale!! cannot fail here because hasZoom guarantees scale was given.
                val target by lazy { map.cameraPosition.target }
                map.animateCamera(
                    CameraUpdateFactory.newLatLngZoom(
                        com.google.android.gms.maps.model.LatLng(
                            latitude ?: target.latitude,
                            longitude ?: target.longitude,
                        ),
                        validScale!!,
                    ),
                    400,
                    null
                )
            }
        } else if (hasLatLng && !hasZoom && !hasRotate && !hasTilt) {
            runWhenReady(false) {
                val target by lazy { map.cameraPosition.target }
                map.moveCamera(
                    CameraUpdateFactory.newLatLng(
                        com.google.android.gms.maps.model.LatLng(
                            latitude ?: target.latitude,
                            longitude ?: target.longitude,
                        )
                    )
                )
            }
        } else if (!hasLatLng && hasZoom && !hasRotate && !hasTilt) {
            runWhenReady {
                map.animateCamera(
                    CameraUpdateFactory.zoomTo(validScale!!),
                    400,
                    null
                )
            }
        } else {
            runWhenReady {
                // For example, rotate 45 with everything else null keeps the current target, zoom
                // and tilt and animates only the bearing, which is set to invertAngle(45F). Skew
                // is passed to tilt unclamped.
                val cameraPosition by lazy { map.cameraPosition }
                map.animateCamera(
                    CameraUpdateFactory.newCameraPosition(
                        CameraPosition(
                            com.google.android.gms.maps.model.LatLng(
                                latitude ?: cameraPosition.target.latitude,
                                longitude ?: cameraPosition.target.longitude,
                            ),
                            validScale ?: cameraPosition.zoom,
                            skew ?: cameraPosition.tilt,
                            validRotate ?: cameraPosition.bearing
                        )
                    ),
                    400,
                    null
                )
            }
        }
    }

    override fun release() {
        // Clears queued callbacks only if a Handler was ever created, so release does not allocate
        // one just to empty it.
        if (handlerLazy.isInitialized()) {
            handler.removeCallbacksAndMessages(null)
        }
        clusterManager?.destroy()
        super<MapFragment>.release()
    }

    override fun initMap() {
        // The shared initialisation runs before any Google-specific setting is applied.
        super<MapFragment>.initMap()

        map.uiSettings.isMyLocationButtonEnabled = false

        // Missing bounds default to 3 and 20, and both are clamped into 3..20.
        val minScale = (mapParams.minScale ?: 3F).coerceIn(3F, 20F)
        map.setMinZoomPreference(minScale)

        val maxScale = (mapParams.maxScale ?: 20F).coerceIn(3F, 20F)
        map.setMaxZoomPreference(maxScale)

        // As in buildMapOptions, params.setting wins over the top-level params, and traffic
        // defaults to off.
        val isTrafficEnabled = mapParams.setting?.enableTraffic ?: mapParams.enableTraffic ?: false
        map.isTrafficEnabled = isTrafficEnabled

        val enableBuilding = mapParams.enableBuilding ?: true
        map.isBuildingsEnabled = enableBuilding

        val isShowCompass = mapParams.setting?.showCompass ?: mapParams.showCompass ?: false
        map.uiSettings.isCompassEnabled = isShowCompass

        val isShowLocation = mapParams.setting?.showLocation ?: mapParams.showLocation ?: false
        setShowLocation(isShowLocation)

        // Each overlay type is drawn with isReset true, so anything drawn before the map was ready
        // is replaced instead of duplicated.
        mapParams.circles?.let { setCircles(circles = it, isReset = true) }

        mapParams.polygons?.let { setPolygons(polygons = it, isReset = true) }

        mapParams.polyline?.let { setPolylines(polylines = it, isReset = true) }

        // Initial markers are merged with those queued by API calls before the map was ready,
        // minus ids queued for removal. For example, initial ids 1 and 2, a queued add of 3 and a
        // queued removal of 2 leave 1 and 3 drawn. mapParams.markers is nulled first so
        // setMarkers draws them instead of queueing them again.
        mapParams.markers?.let { markers ->
            mapParams.markers = null
            val finalList = (markers + waitingAddMarkersFromApi).filter { marker ->
                marker != null && !waitingRemoveMarkersFromApi.contains(marker.id)
            }
            waitingAddMarkersFromApi.clear()
            waitingRemoveMarkersFromApi.clear()
            setMarkers(markers = finalList, isReset = true)
        }

        // Satellite is applied only when enabled, because the map starts in normal mode. It runs
        // before the POI setting, so requesting both satellite and no POIs first sets HYBRID, and
        // then setCustomStyle(false) switches it to SATELLITE.
        val enableSatellite = mapParams.setting?.enableSatellite ?: mapParams.enableSatellite ?: false
        val enablePoi = mapParams.enablePoi ?: true
        if (enableSatellite) {
            setSatelliteEnabled(enableSatellite)
        }
        if (!enablePoi) {
            // customStyle starts as true, so this call always changes the flag and applies the
            // label-hiding style.
            setCustomStyle(false)
        }

        //监听器
        map.setOnMapLoadedCallback {
            // Skipped when the activity is finishing or destroyed. In that case isMapLoaded stays
            // false and pendingStates are not replayed.
            this.activity?.takeIf { !it.isFinishing && !it.isDestroyed }?.apply {
                isMapLoaded = true

                mapParams.includePoints?.let {
                    mapContext.includePoints(it)
                }
                // Each queued camera state is applied in order, with its includePoints after its
                // camera update, before the loaded event is reported.
                pendingStates?.forEach { state ->
                    updateCamera(
                        state.longitude,
                        state.latitude,
                        state.scale,
                        state.rotate,
                        state.skew
                    )
                    state.includePoints?.let {
                        mapContext.includePoints(it)
                    }
                }
                pendingStates = null
                MapEventReporter.reportMapLoaded(
                    this@GoogleMapFragment.getAppHost(),
                    mapParams.mapId
                )
            }
        }

        map.setOnMapClickListener { clickLatLng ->
            MapEventReporter.reportMapClick(
                this@GoogleMapFragment.getAppHost(),
                mapParams.mapId,
                clickLatLng.longitude,
                clickLatLng.latitude
            )
        }

        // A move start is reported with the flag set to true. Cancelled moves and idle cameras
        // report the full region through onCameraChanged with the flag set to false.
        map.setOnCameraMoveStartedListener {
            MapEventReporter.reportRegionChange(this.getAppHost(), mapParams.mapId, true)
        }

        // Reports the bearing after the same angle conversion, along with tilt, zoom, the centre
        // and the visible bounds as their south-west and north-east corners.
        fun onCameraChanged() {
            map.cameraPosition.let { cu ->
                val angle = MapUtils.invertAngle(cu.bearing)
                val target = cu.target
                val bounds = map.projection.visibleRegion.latLngBounds

                MapEventReporter.reportRegionChange(
                    this.getAppHost(),
                    mapParams.mapId,
                    false,
                    null,
                    angle,
                    cu.tilt,
                    cu.zoom,
                    target.longitude,
                    target.latitude,
                    bounds.southwest.longitude,
                    bounds.southwest.latitude,
                    bounds.northeast.longitude,
                    bounds.northeast.latitude
                )
            }
        }

        map.setOnCameraMoveCanceledListener {
            onCameraChanged()
        }

        map.setOnCameraIdleListener {
            // The cluster manager handles the idle camera before the region event is reported.
            clusterManager?.onCameraIdle()
            onCameraChanged()
        }

        map.setOnMyLocationClickListener {
            MapEventReporter.reportLocationClick(
                this@GoogleMapFragment.getAppHost(),
                mapParams.mapId,
                it.longitude,
                it.latitude
            )
        }

        map.setOnPoiClickListener {
            val latLng = it.latLng
            MapEventReporter.reportPoiClick(
                this@GoogleMapFragment.getAppHost(),
                mapParams.mapId,
                it.name,
                latLng.longitude,
                latLng.latitude
            )
        }

        map.setOnInfoWindowCloseListener {
            MapUtils.resolveMarker(it)?.also { marker ->
                handler.post {
                    marker.isInfoWindowShown = false
                }
            }
        }
    }
}
