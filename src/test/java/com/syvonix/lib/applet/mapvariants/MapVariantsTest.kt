/*
 * Tests the maps plugin beyond the Google map. It covers ClusterManager's algorithm on its own,
 * Baidu map fragments inserted through the page bridge, and the layer helpers for the AMap and
 * Tencent overlay option builders. The page helper opens an offline applet with MapContextApi on
 * first use, so the pure algorithm and option tests never start an applet. Each Baidu test inserts
 * a map under its own id, waits for it to load, then checks SDK objects and the JavaScript the
 * page last evaluated.
 */
package com.syvonix.lib.applet.mapvariants

import android.graphics.Color
import com.baidu.mapapi.map.BaiduMap
import com.baidu.mapapi.map.Circle
import com.baidu.mapapi.map.Polygon
import com.baidu.mapapi.map.Polyline
import com.baidu.mapapi.model.LatLng
import com.syvonix.lib.applet.TestApplets.app
import com.syvonix.lib.applet.TestApplets.bindMainProcessService
import com.syvonix.lib.applet.TestApplets.call
import com.syvonix.lib.applet.TestApplets.idle
import com.syvonix.lib.applet.TestApplets.offlineApplet
import com.syvonix.lib.applet.TestApplets.open
import com.syvonix.lib.applet.TestApplets.waitFor
import com.syvonix.lib.applet.TestApplets.web
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.page.PageJSBridge
import com.syvonix.mop.plugins.maps.map.MapContextApi
import com.syvonix.mop.plugins.maps.map.amap.util.ext.applyZIndex
import com.syvonix.mop.plugins.maps.map.overlay.style.applyStyle
import com.syvonix.mop.plugins.maps.map.baidu.BaiduMapFragment
import com.syvonix.mop.plugins.maps.map.cluster.ClusterManager
import com.syvonix.mop.plugins.maps.map.model.Marker
import com.syvonix.mop.plugins.maps.map.model.MyClusterItem
import com.syvonix.mop.plugins.maps.map.util.MapUtils
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MapVariantsTest {
    /**
     * Wraps a marker that has joinCluster set, so the algorithm is allowed to group it.
     */
    private fun item(id: Int, lat: Double, lng: Double) = MyClusterItem(Marker(JSONObject().put("id", id).put("latitude", lat).put("longitude", lng).put("joinCluster", true)))

    @Test
    fun clustersGatherByZoom() {
        val algorithm = ClusterManager.Algorithm<MyClusterItem>().apply {
            addItem(item(1, 39.9, 116.4)); addItem(item(2, 39.91, 116.41)); addItem(item(3, 10.0, 10.0))
        }
        // At zoom 5 the two points near 39.9/116.4 merge and the distant third stays alone. The
        // cluster sits at their mean latitude, (39.9 + 39.91) / 2 = 39.905, and at zoom 18 every
        // item is its own cluster.
        val far = algorithm.getClusters(5F)
        assertEquals(listOf(listOf(1L, 2L), listOf(3L)), far.map { c -> c.items.map { it.model.id } })
        assertEquals(39.905, far[0].position.latitude, 1e-9)
        assertEquals(3, algorithm.getClusters(18F).size)
    }

    private lateinit var host: AppHost

    /**
     * Opens the applet on the first call only, using isInitialized on the lateinit host.
     */
    private fun page(event: String, params: String): String {
        if (!::host.isInitialized) {
            bindMainProcessService()
            FinAppClient.init(app, FinAppConfig(), null)
            FinAppClient.registerPlugin { MapContextApi(it) }
            host = open(offlineApplet()).getAppHost()
        }
        val page = host.currentPage()!!.pageCore.pageWebView
        (web(page).getJavascriptInterface("PageJSBridge") as PageJSBridge).invokeHandler(event, params, "7")
        idle()
        return web(page).lastEvaluatedJavascript.orEmpty()
    }

    /**
     * overlays is appended as raw JSON text after the markers array, so a non-empty value must
     * begin with a comma.
     */
    private fun baiduMap(mapId: String, markers: String, overlays: String = ""): BaiduMapFragment {
        val loaded = page("insertNativeMap", """{"mapId":"$mapId","map":"baidu","latitude":39.9,"longitude":116.4,"scale":12,"markers":$markers$overlays}""")
        assertTrue(loaded, loaded.contains("insertNativeMap:ok"))
        return MapContextApi.of(host)!!.manager.getMapFragment(mapId) as BaiduMapFragment
    }

    @Test
    fun baiduMapClustersMarkersAndReportsClusterTaps() {
        // Markers 1 and 2 join a cluster and 3 does not. The map should therefore hold two
        // markers, the cluster and marker 3, while fragment.markers lists only 3.
        val fragment = baiduMap("b", """[{"id":1,"latitude":39.9,"longitude":116.4,"joinCluster":true},
            {"id":2,"latitude":39.91,"longitude":116.41,"joinCluster":true},{"id":3,"latitude":39.95,"longitude":116.5}]""")
        val page = host.currentPage()!!.pageCore.pageWebView
        waitFor { fragment.isMapLoaded && fragment.baiduMap.markers.size == 2 }
        val map: BaiduMap = fragment.baiduMap
        assertEquals(listOf(3L), fragment.markers.map { MapUtils.getMarkerId(it) })

        // The marker not in fragment.markers is the cluster, and tapping it reports both member
        // ids and a center.
        map.performMarkerClick(map.markers.first { it !in fragment.markers })
        val js = web(page).lastEvaluatedJavascript
        assertTrue(js, js.contains("custom_event_onMapClusterTap") && js.contains("\"markerIds\":[1,2]") && js.contains("\"center\""))
        map.performMarkerClick(fragment.markers.first())
        assertTrue(web(page).lastEvaluatedJavascript.contains("custom_event_onMapMarkerTap"))

        // At scale 18 the cluster splits, leaving three separate markers on the map.
        page("updateNativeMap", """{"mapId":"b","scale":18}""")
        assertEquals(3, map.markers.size)
    }

    @Test
    fun baiduCustomCalloutShowsAboveItsMarkerAndReportsTaps() {
        // Marker 4 has a custom callout shown always; marker 5 has none.
        val fragment = baiduMap("c", """[{"id":4,"latitude":39.9,"longitude":116.4,"customCallout":{"display":"ALWAYS"}},{"id":5,"latitude":39.8,"longitude":116.3}]""")
        waitFor { fragment.isMapLoaded && fragment.markers.size == 2 }
        val (marker, plain) = fragment.markers
        // Before any content arrives, the callout is a 1-pixel-wide bitmap and the plain marker
        // has no info window.
        assertEquals(1, marker.infoWindow!!.bitmapDescriptor.bitmap.width)
        assertEquals(null, plain.infoWindow)

        // Setting content redraws the callout wider and offsets it upward by the icon's height,
        // which places it above the marker.
        assertTrue(page("updateNativeMapMarkers", """{"mapId":"c","customCallouts":[{"markerId":4,"content":"Gate 2"}]}""").contains("updateNativeMapMarkers:ok"))
        val window = marker.infoWindow!!
        assertTrue(window.bitmapDescriptor.bitmap.width > 1)
        assertEquals(-marker.icon.bitmap.height, window.yOffset)
        window.performClick()
        val js = web(host.currentPage()!!.pageCore.pageWebView).lastEvaluatedJavascript
        assertTrue(js, js.contains("custom_event_onMapCalloutTap") && js.contains("\"markerId\":4"))
    }

    @Test
    fun baiduMapDrawsOverlaysAndReportsMapTaps() {
        val fragment = baiduMap("o", "[]", ""","polyline":[{"points":[{"latitude":39.9,"longitude":116.4},{"latitude":39.95,"longitude":116.45}],"color":"#FF0000"}],
            "circles":[{"latitude":39.9,"longitude":116.4,"radius":100}],"polygons":[{"points":[{"latitude":1,"longitude":1},{"latitude":2,"longitude":2},{"latitude":1,"longitude":2}]}]""")
        waitFor { fragment.isMapLoaded }
        val map = fragment.baiduMap
        val line = map.overlays.filterIsInstance<Polyline>().single()
        // The hex colour "#FF0000" arrives as Color.RED, and the points keep their order.
        assertEquals(listOf(116.4, 116.45), line.points.map { it.longitude }); assertEquals(Color.RED, line.color)
        assertEquals(100, map.overlays.filterIsInstance<Circle>().single().radius)
        assertEquals(3, map.overlays.filterIsInstance<Polygon>().single().points.size)

        map.performMapClick(LatLng(39.8, 116.3))
        val js = web(host.currentPage()!!.pageCore.pageWebView).lastEvaluatedJavascript
        assertTrue(js, js.contains("custom_event_onMapTap") && js.contains("\"latitude\":39.8"))
    }

    @Test
    fun baiduMapContextCallsRemoveMarkersAndAnswerByName() {
        val fragment = baiduMap("r", """[{"id":1,"latitude":39.9,"longitude":116.4},{"id":2,"latitude":39.8,"longitude":116.3}]""")
        waitFor { fragment.isMapLoaded && fragment.markers.size == 2 }
        call(host, "removeMarkers", """{"mapId":"r","markerIds":[1]}""")
        assertEquals(listOf(2L), fragment.baiduMap.markers.map { MapUtils.getMarkerId(it) })
        // moveCamera without coordinates fails because user location is not shown; setMarkerAnchor
        // is not supported on this map.
        assertEquals("moveCamera:fail not show user location", call(host, "moveCamera", """{"mapId":"r"}""").getString("errMsg"))
        assertEquals("setMarkerAnchor:fail unsupported", call(host, "setMarkerAnchor", """{"mapId":"r","offset":[0.5,0.5]}""").getString("errMsg"))
    }

    @Test
    fun overlayLayersMapToSdkOptions() {
        // AMap: the "aboveroads" layer forces zIndex 0 even when 5 is given, other layers keep the
        // given value, and nulls give 1.
        assertEquals(0F, com.amap.api.maps.model.PolylineOptions().applyZIndex(5F, "aboveroads").zIndex)
        assertEquals(5F, com.amap.api.maps.model.CircleOptions().applyZIndex(5F, "other").zIndex)
        assertEquals(1F, com.amap.api.maps.model.PolygonOptions().applyZIndex(null, null).zIndex)
        // Tencent: "abovebuildings" gives level 1 with the given zIndex 3, and nulls give level 2.
        val line = com.tencent.tencentmap.mapsdk.maps.model.PolylineOptions().applyStyle(3, "abovebuildings")
        assertEquals(1, line.level); assertEquals(3, line.zIndex)
        assertEquals(2, com.tencent.tencentmap.mapsdk.maps.model.CircleOptions().applyStyle(null, null).level)
    }
}
