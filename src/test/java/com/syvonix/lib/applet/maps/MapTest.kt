/*
 * Robolectric tests for the maps plugin on a Google map. Before each test an offline applet is
 * opened with MapContextApi registered, map "m" is inserted through the page's PageJSBridge, and
 * the test waits until the fragment reports loaded. Tests then drive the map with further bridge
 * events or context calls, or they fire Google map events on the SDK object and read the
 * JavaScript the page last evaluated. Navigation tests install packages on the shadow package
 * manager and inspect the intents MapNavigator starts, under a German default locale.
 */
package com.syvonix.lib.applet.maps

import android.content.Intent
import android.content.pm.PackageInfo
import com.google.android.gms.maps.GoogleMap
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
import com.syvonix.mop.plugins.maps.map.MapSDKInitializer
import com.syvonix.mop.plugins.maps.map.google.GoogleMapFragment
import com.syvonix.mop.plugins.maps.map.util.MapNavigator
import com.syvonix.mop.plugins.maps.map.util.MapUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class MapTest {
    private lateinit var host: AppHost

    /**
     * A getter, so each access reads the host's current page at that moment.
     */
    private val page get() = host.currentPage()!!.pageCore.pageWebView

    /**
     * Invokes a bridge event with callback id "7", runs idle(), and returns the JavaScript last
     * evaluated in the page, or "" if there is none.
     */
    private fun page(event: String, params: String): String {
        (web(page).getJavascriptInterface("PageJSBridge") as PageJSBridge).invokeHandler(event, params, "7")
        idle()
        return web(page).lastEvaluatedJavascript.orEmpty()
    }

    /**
     * Looks up fragment "m" through the host's MapContextApi and casts it; this throws if the map
     * is missing or not a Google map.
     */
    private fun fragment() = MapContextApi.of(host)!!.manager.getMapFragment("m")!! as GoogleMapFragment

    private fun map(): GoogleMap = fragment().googleMap

    /**
     * Worked values for the assertions: scale 12 becomes zoom 12, rotate 30 becomes bearing 330,
     * and skew 20 becomes tilt 20. The traffic and satellite flags lead to the expected hybrid map
     * type.
     */
    private val insert = """{"mapId":"m","map":"google","latitude":39.9,"longitude":116.4,"scale":12,"rotate":30,"skew":20,
        "markers":[{"id":1,"latitude":39.9,"longitude":116.4,"title":"A"},{"id":2,"latitude":39.91,"longitude":116.41}],
        "polyline":[{"points":[{"latitude":39.9,"longitude":116.4},{"latitude":39.95,"longitude":116.45}],"color":"#FF0000"}],
        "circles":[{"latitude":39.9,"longitude":116.4,"radius":100}],"polygons":[{"points":[{"latitude":1,"longitude":1},{"latitude":2,"longitude":2},{"latitude":1,"longitude":2}]}],
        "showCompass":true,"enableTraffic":true,"enableSatellite":true,"enableRotate":true,"showLocation":true}"""

    @Before
    fun openApplet() {
        bindMainProcessService()
        FinAppClient.init(app, FinAppConfig(), null)
        FinAppClient.registerPlugin { MapContextApi(it) }
        // usingMap is static and providerChoice changes it, so each setup sets it back to AUTO.
        MapSDKInitializer.usingMap = MapSDKInitializer.UsingMap.AUTO
        host = open(offlineApplet()).getAppHost()
        // The insert must report onMapLoaded back to the page before the load wait.
        assertTrue(page("insertNativeMap", insert).contains("custom_event_onMapLoaded"))
        waitFor { fragment().isMapLoaded }
    }

    @Test
    fun insertUpdateAndRemoveAMap() {
        val map = map()
        assertEquals(listOf(1L, 2L), map.markers.map { MapUtils.getMarkerId(it) })
        assertEquals(1, map.polylines.size); assertEquals(1, map.circles.size); assertEquals(1, map.polygons.size)
        assertEquals(116.4, map.cameraPosition.target.longitude, 1e-9)
        // Bearing is 360 minus rotate: 360 - 30 = 330.
        assertEquals(12F, map.cameraPosition.zoom); assertEquals(330F, map.cameraPosition.bearing); assertEquals(20F, map.cameraPosition.tilt)
        assertTrue(map.uiSettings.isCompassEnabled && map.isTrafficEnabled && map.isMyLocationEnabled && map.uiSettings.isRotateGesturesEnabled)
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map.mapType)

        // The update replaces the marker set rather than adding to it, so only id 3 remains; the
        // camera and compass follow the new values.
        page("updateNativeMap", """{"mapId":"m","latitude":30.0,"longitude":120.0,"scale":15,"markers":[{"id":3,"latitude":30,"longitude":120}],"showCompass":false}""")
        assertEquals(listOf(3L), map.markers.map { MapUtils.getMarkerId(it) })
        assertEquals(120.0, map.cameraPosition.target.longitude, 1e-9); assertEquals(15F, map.cameraPosition.zoom)
        assertTrue(!map.uiSettings.isCompassEnabled)

        assertTrue(page("removeNativeMap", """{"mapId":"m"}""").contains("removeNativeMap:ok"))
        assertNull(MapContextApi.of(host)!!.manager.getMapFragment("m"))
        // Removing the same id twice fails with a message that names it.
        assertTrue(page("removeNativeMap", """{"mapId":"m"}""").contains("removeNativeMap:fail map with mapId(m) not found"))
    }

    @Test
    fun mapEventsReachThePage() {
        val map = map()
        // Tapping marker 1 reports its id to the page and shows its info window, since that marker
        // has title A.
        map.performMarkerClick(map.markers.first())
        assertTrue(web(page).lastEvaluatedJavascript, web(page).lastEvaluatedJavascript.contains("custom_event_onMapMarkerTap") && web(page).lastEvaluatedJavascript.contains("\"markerId\":1"))
        assertTrue(map.markers.first().isInfoWindowShown)
        map.performInfoWindowClick(map.markers.first())
        assertTrue(web(page).lastEvaluatedJavascript.contains("custom_event_onMapCalloutTap"))
        map.performMapClick(com.google.android.gms.maps.model.LatLng(1.0, 2.0))
        assertTrue(web(page).lastEvaluatedJavascript.contains("custom_event_onMapTap"))
        map.performPoiClick(com.google.android.gms.maps.model.PointOfInterest(com.google.android.gms.maps.model.LatLng(1.0, 2.0), "p", "Museum"))
        assertTrue(web(page).lastEvaluatedJavascript.contains("Museum"))
        // A programmatic zoom reports a region change whose type is "end".
        map.performCameraMove(com.google.android.gms.maps.CameraUpdateFactory.zoomTo(10F))
        assertTrue(web(page).lastEvaluatedJavascript.contains("custom_event_onMapRegionChange") && web(page).lastEvaluatedJavascript.contains("\"type\":\"end\""))
    }

    @Test
    fun mapContextCalls() {
        // Context calls read back the inserted state: center longitude 116.4, scale 12, rotate 30
        // and skew 20.
        assertEquals(116.4, call(host, "getCenterLatLng", """{"mapId":"m"}""").getDouble("longitude"), 1e-9)
        assertEquals(12.0, call(host, "getZoom", """{"mapId":"m"}""").getDouble("scale"), 1e-9)
        assertEquals(30.0, call(host, "getMapCenter", """{"mapId":"m"}""").getDouble("rotate"), 1e-6)
        assertEquals(20.0, call(host, "getTilt", """{"mapId":"m"}""").getDouble("skew"), 1e-9)
        assertTrue(call(host, "getVisibleBounds", """{"mapId":"m"}""").has("southwest"))
        call(host, "moveCamera", """{"mapId":"m","latitude":31.0,"longitude":121.0}""")
        assertEquals(121.0, map().cameraPosition.target.longitude, 1e-9)
        // fitPoints centres on the middle of the bounds, so longitudes 10 and 14 give 12.
        call(host, "fitPoints", """{"mapId":"m","points":[{"latitude":10,"longitude":10},{"latitude":12,"longitude":14}]}""")
        assertEquals(12.0, map().cameraPosition.target.longitude, 1e-9)
        call(host, "addMarkers", """{"mapId":"m","markers":[{"id":9,"latitude":1,"longitude":1}]}""")
        call(host, "removeMarkers", """{"mapId":"m","markerIds":[1]}""")
        // After adding 9 and removing 1, the order is [2, 9].
        assertEquals(listOf(2L, 9L), map().markers.map { MapUtils.getMarkerId(it) })

        // moveMarker with a 100 ms duration already shows the destination longitude 6 when the
        // call returns.
        assertEquals("moveMarker:ok", call(host, "moveMarker", """{"mapId":"m","markerId":2,"destination":{"latitude":5,"longitude":6},"duration":100}""").getString("errMsg"))
        assertEquals(6.0, map().markers.first().position.longitude, 1e-9)
        // The path move runs over 300 ms, so the test waits until marker 9 reaches the last
        // point's longitude 4.
        call(host, "moveMarkerAlongPath", """{"mapId":"m","markerId":9,"path":[{"latitude":1,"longitude":1},{"latitude":2,"longitude":2},{"latitude":3,"longitude":4}],"duration":300}""")
        waitFor { map().markers.last().position.longitude == 4.0 }
        // A path of two identical points still succeeds.
        assertEquals("moveMarkerAlongPath:ok", call(host, "moveMarkerAlongPath", """{"mapId":"m","markerId":9,"path":[{"latitude":3,"longitude":4},{"latitude":3,"longitude":4}]}""").getString("errMsg"))
        // Unknown marker and map ids come back as fail messages that name the id.
        assertEquals("moveMarker:fail marker with markerId(5) dose not exist", call(host, "moveMarker", """{"mapId":"m","markerId":5,"destination":{}}""").getString("errMsg"))
        assertEquals("getZoom:fail map with mapId(x) not found", call(host, "getZoom", """{"mapId":"x"}""").getString("errMsg"))
        call(host, "updateMapSettings", """{"mapId":"m","showLocation":false}""")
        assertTrue(!map().isMyLocationEnabled)
    }

    @Test
    fun navigationIntentsPerApp() {
        val activity = host.activity
        // Without the app installed, the launcher returns false and shows a toast instead of
        // starting an intent.
        assertTrue(!MapNavigator.launchGoogleMaps(activity, null, null, 116.4, 39.9))
        assertEquals("Google Maps is not installed", ShadowToast.getTextOfLatestToast())
        listOf("com.autonavi.minimap", "com.baidu.BaiduMap", "com.tencent.map", "com.google.android.apps.maps").forEach { pkg ->
            shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = pkg })
        }
        // German formatting uses a decimal comma, so the expected "39.900000" strings check that
        // coordinates are written with a dot regardless of locale.
        Locale.setDefault(Locale.GERMANY)
        // Joins the package and data URI of the next started activity for a single string
        // comparison.
        fun next(): String = shadowOf(activity).nextStartedActivity.let { it.`package` + " " + it.data }
        MapNavigator.launchAmap(activity, null, null, null, 116.4, 39.9, "Gate"); assertTrue(next().contains("com.autonavi.minimap amapuri://route/plan?") && true)
        MapNavigator.launchBaiduMap(activity, null, null, null, 116.4, 39.9, "Gate")
        // Baidu gets latitude before longitude with six decimals, coord_type gcj02 and driving
        // mode, for example 39.9 gives 39.900000.
        assertEquals("com.baidu.BaiduMap baidumap://map/direction?origin=&destination=name:Gate|latlng:39.900000,116.400000&coord_type=gcj02&mode=driving", next())
        MapNavigator.launchTencentMap(activity, null, null, null, 116.4, 39.9, "Gate")
        assertEquals("com.tencent.map qqmap://map/routeplan?type=drive&from=&fromcoord=CurrentLocation&to=Gate&tocoord=39.900000,116.400000&referer=", next())
        MapNavigator.launchGoogleMaps(activity, null, null, 116.4, 39.9)
        assertEquals("com.google.android.apps.maps https://www.google.com/maps/dir/?api=1&origin=&destination=39.900000,116.400000&travelmode=driving", next())
        Locale.setDefault(Locale.US)
    }

    @Test
    fun northEastPointIsTheTopRightCorner() {
        // In screen pixels the north-east corner has a large x and a y near the top, at most 1.
        val point = call(host, "getNorthEastPoint", """{"mapId":"m"}""")
        assertTrue(point.toString(), point.getInt("x") > 1 && point.getInt("y") <= 1)
    }

    @Test
    fun routeLinksKeepTheDestinationName() {
        listOf("com.autonavi.minimap", "com.baidu.BaiduMap", "com.tencent.map").forEach { pkg ->
            shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = pkg })
        }
        // Keeps the previous locale so the finally block can restore it for later tests.
        val locale = Locale.getDefault()
        Locale.setDefault(Locale.GERMANY)
        try {
            val activity = host.activity
            fun uri() = shadowOf(activity).nextStartedActivity.data!!
            // A name containing a space, '&' and '#' only comes back whole from getQueryParameter
            // if the launcher encoded it.
            MapNavigator.launchAmap(activity, null, null, null, 116.4, 39.9, "Cafe & Bar #1")
            val amap = uri()
            assertEquals("Cafe & Bar #1", amap.getQueryParameter("dname")); assertEquals("39.900000", amap.getQueryParameter("dlat"))
            MapNavigator.launchTencentMap(activity, null, null, null, 116.4, 39.9, "Cafe & Bar #1")
            val tencent = uri()
            assertEquals("Cafe & Bar #1", tencent.getQueryParameter("to")); assertEquals("39.900000,116.400000", tencent.getQueryParameter("tocoord"))
            MapNavigator.launchBaiduMap(activity, null, null, null, 116.4, 39.9, "Cafe & Bar #1")
            assertEquals("name:Cafe & Bar #1|latlng:39.900000,116.400000", uri().getQueryParameter("destination"))
        } finally {
            Locale.setDefault(locale)
        }
    }

    @Test
    fun providerChoice() {
        // Explicit names are kept. Under AUTO a null choice gives "amap", and under GOOGLE "auto"
        // resolves to "google".
        assertEquals("google" to null, MapUtils.chooseMapProvider(app, "google"))
        assertEquals("amap" to null, MapUtils.chooseMapProvider(app, null))
        assertEquals("baidu" to null, MapUtils.chooseMapProvider(app, "baidu"))
        MapSDKInitializer.usingMap = MapSDKInitializer.UsingMap.GOOGLE
        assertEquals("google" to null, MapUtils.chooseMapProvider(app, "auto"))
        // Inserting under an id that already exists fails with "already existed".
        assertTrue(page("insertNativeMap", """{"mapId":"m","map":"google","latitude":1,"longitude":1}""").contains("already existed"))
    }
}
