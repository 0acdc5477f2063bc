package com.syvonix.lib.applet.location

import android.Manifest
import android.content.Context
import android.location.Location
import android.location.LocationManager
import com.syvonix.lib.applet.TestApplets.app
import com.syvonix.lib.applet.TestApplets.bindMainProcessService
import com.syvonix.lib.applet.TestApplets.bridge
import com.syvonix.lib.applet.TestApplets.call
import com.syvonix.lib.applet.TestApplets.idle
import com.syvonix.lib.applet.TestApplets.offlineApplet
import com.syvonix.lib.applet.TestApplets.open
import com.syvonix.lib.applet.TestApplets.web
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.mop.plugins.maps.location.LocationApi
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LocationTest {
    private lateinit var host: AppHost

    private val script get() = web(host.appService).lastEvaluatedJavascript.orEmpty()

    private fun scope(status: AppletScopeBean.Status) =
        AppletScopeManager(app, host.appId).updateAppletScope(AppletScopeBean(AppletScopeBean.SCOPE_USER_LOCATION, status))

    private fun feed(lat: Double, lng: Double) {
        val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = lng; accuracy = 5F; altitude = 40.0; time = System.currentTimeMillis() }
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(fix)
        idle()
    }

    @Before
    fun openApplet() {
        bindMainProcessService()
        FinAppClient.init(app, FinAppConfig(), null)
        FinAppClient.registerPlugin { LocationApi(it) }
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        host = open(offlineApplet()).getAppHost()
    }

    @Test
    fun aFixReachesTheAppletConvertedToTheAskedType() {
        scope(AppletScopeBean.Status.ALLOW)
        bridge(host).invokeHandler("getLocation", """{"type":"gcj02"}""", "cb")
        idle()
        feed(39.9, 116.4)
        val answer = JSONObject(script.substringAfter("\"cb\", ").removeSuffix(")"))
        assertEquals("getLocation:ok", answer.getString("errMsg"))
        assertEquals("gcj02", answer.getString("type"))
        assertEquals(39.9014, answer.getDouble("latitude"), 1e-3); assertEquals(116.4062, answer.getDouble("longitude"), 1e-3)
        assertEquals(5.0, answer.getDouble("accuracy"), 1e-9); assertEquals(40.0, answer.getDouble("altitude"), 1e-9)
        feed(30.0, 120.0)
        assertTrue(script.contains("39.90"))
    }

    @Test
    fun continuousUpdatesAreSentUntilStoppedAndMarkTheCapsule() {
        scope(AppletScopeBean.Status.ALLOW)
        assertEquals("startLocationUpdate:ok", call(host, "startLocationUpdate").getString("errMsg"))
        feed(31.0, 121.0)
        assertTrue(script, script.contains("onLocationChange") && script.contains("31.0") && script.contains("wgs84"))
        assertEquals("stopLocationUpdate:ok", call(host, "stopLocationUpdate").getString("errMsg"))
        feed(32.0, 122.0)
        assertTrue(!script.contains("onLocationChange"))
    }

    @Test
    fun aDeniedScopeFailsWithAuthDeny() {
        scope(AppletScopeBean.Status.DISALLOW)
        assertEquals("getLocation:fail auth deny", call(host, "getLocation").getString("errMsg"))
    }
}
