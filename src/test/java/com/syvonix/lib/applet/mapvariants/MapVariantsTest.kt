package com.syvonix.lib.applet.mapvariants

import com.baidu.mapapi.map.BaiduMap
import com.syvonix.lib.applet.TestApplets.app
import com.syvonix.lib.applet.TestApplets.bindMainProcessService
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
    private fun item(id: Int, lat: Double, lng: Double) = MyClusterItem(Marker(JSONObject().put("id", id).put("latitude", lat).put("longitude", lng).put("joinCluster", true)))

    @Test
    fun clustersGatherByZoom() {
        val algorithm = ClusterManager.Algorithm<MyClusterItem>().apply {
            addItem(item(1, 39.9, 116.4)); addItem(item(2, 39.91, 116.41)); addItem(item(3, 10.0, 10.0))
        }
        val far = algorithm.getClusters(5F)
        assertEquals(listOf(listOf(1L, 2L), listOf(3L)), far.map { c -> c.items.map { it.model.id } })
        assertEquals(39.905, far[0].position.latitude, 1e-9)
        assertEquals(3, algorithm.getClusters(18F).size)
    }

    @Test
    fun baiduMapClustersMarkersAndReportsClusterTaps() {
        bindMainProcessService()
        FinAppClient.init(app, FinAppConfig(), null)
        FinAppClient.registerPlugin { MapContextApi(it) }
        val host: AppHost = open(offlineApplet()).getAppHost()
        val page = host.currentPage()!!.pageCore.pageWebView
        fun page(event: String, params: String): String {
            (web(page).getJavascriptInterface("PageJSBridge") as PageJSBridge).invokeHandler(event, params, "7")
            idle()
            return web(page).lastEvaluatedJavascript.orEmpty()
        }
        val loaded = page("insertNativeMap", """{"mapId":"b","map":"baidu","latitude":39.9,"longitude":116.4,"scale":12,"markers":[
            {"id":1,"latitude":39.9,"longitude":116.4,"joinCluster":true},{"id":2,"latitude":39.91,"longitude":116.41,"joinCluster":true},
            {"id":3,"latitude":39.95,"longitude":116.5}]}""")
        assertTrue(loaded, loaded.contains("insertNativeMap:ok"))
        val fragment = MapContextApi.of(host)!!.manager.getMapFragment("b") as BaiduMapFragment
        waitFor { fragment.isMapLoaded && fragment.baiduMap.markers.size == 2 }
        val map: BaiduMap = fragment.baiduMap
        assertEquals(listOf(3L), fragment.markers.map { MapUtils.getMarkerId2(it) })

        map.performMarkerClick(map.markers.first { it !in fragment.markers })
        val js = web(page).lastEvaluatedJavascript
        assertTrue(js, js.contains("custom_event_onMapClusterTap") && js.contains("\"markerIds\":[1,2]") && js.contains("\"center\""))
        map.performMarkerClick(fragment.markers.first())
        assertTrue(web(page).lastEvaluatedJavascript.contains("custom_event_onMapMarkerTap"))

        page("updateNativeMap", """{"mapId":"b","scale":18}""")
        assertEquals(3, map.markers.size)
    }

    @Test
    fun overlayLayersMapToSdkOptions() {
        assertEquals(0F, com.amap.api.maps.model.PolylineOptions().applyZIndex(5F, "aboveroads").zIndex)
        assertEquals(5F, com.amap.api.maps.model.CircleOptions().applyZIndex(5F, "other").zIndex)
        assertEquals(1F, com.amap.api.maps.model.PolygonOptions().applyZIndex(null, null).zIndex)
        val line = com.tencent.tencentmap.mapsdk.maps.model.PolylineOptions().applyStyle(3, "abovebuildings")
        assertEquals(1, line.level); assertEquals(3, line.zIndex)
        assertEquals(2, com.tencent.tencentmap.mapsdk.maps.model.CircleOptions().applyStyle(null, null).level)
    }
}
