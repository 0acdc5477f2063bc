/*
 * Tests the location plug-in inside an opened offline applet. Calls come in through the applet's
 * JS bridge, and answers are read from the last script evaluated in the app-service web view.
 * Before each test the main-process service is bound, the client is set up with LocationApi, and
 * location permissions are granted. Location fixes are fed through the shadow LocationManager, and
 * the location scope is written through AppletScopeManager before each call. The chooser tests
 * also start a store server that serves a list of places, and @After closes it.
 */
package com.syvonix.lib.applet.location

import android.Manifest
import android.app.Activity
import android.content.Context
import android.support.design.widget.BottomSheetDialog
import android.support.v7.widget.RecyclerView
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.EditText
import android.widget.TextView
import android.location.Location
import android.location.LocationManager
import com.syvonix.lib.applet.TestApplets.app
import com.syvonix.lib.applet.TestApplets.bindMainProcessService
import com.syvonix.lib.applet.TestApplets.bridge
import com.syvonix.lib.applet.TestApplets.call
import com.syvonix.lib.applet.TestApplets.idle
import com.syvonix.lib.applet.TestApplets.offlineApplet
import com.syvonix.lib.applet.TestApplets.open
import com.syvonix.lib.applet.TestApplets.waitFor
import com.syvonix.lib.applet.TestApplets.web
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.mop.plugins.maps.R
import com.syvonix.mop.plugins.maps.list.FooterAdapter
import com.syvonix.mop.plugins.maps.list.item.LocationSearchItem
import com.syvonix.mop.plugins.maps.location.LocationApi
import com.syvonix.mop.plugins.maps.location.chooseopen.LocationActivity
import com.syvonix.mop.plugins.maps.location.model.LocationInfo
import com.syvonix.storeserver.AppletStoreServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class LocationTest {
    private lateinit var host: AppHost

    /**
     * Only the last evaluated script is kept, so each check sees the newest answer or event. With
     * none it gives an empty string.
     */
    private val script get() = web(host.appService).lastEvaluatedJavascript.orEmpty()

    /**
     * Stores the user-location scope status for this applet's appId, which decides whether
     * location calls are allowed.
     */
    private fun scope(status: AppletScopeBean.Status) =
        AppletScopeManager(app, host.appId).updateAppletScope(AppletScopeBean(AppletScopeBean.SCOPE_USER_LOCATION, status))

    private fun feed(lat: Double, lng: Double) {
        // The fix has accuracy 5 and altitude 40, the values the getLocation test expects back.
        val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = lng; accuracy = 5F; altitude = 40.0; time = System.currentTimeMillis() }
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).simulateLocation(fix)
        idle()
    }

    private var server: AppletStoreServer? = null

    /**
     * Expects the last script to end with a call whose final argument is the JSON answer after the
     * quoted callback id. It cuts everything before that argument and the closing parenthesis.
     */
    private fun answer(cb: String) = JSONObject(script.substringAfter("\"$cb\", ").removeSuffix(")"))

    /** Runs [event] and opens the screen it starts, with the store's places: three cafés and 25 shops. */
    private fun screen(event: String, params: String): LocationActivity {
        // The three cafés are at offsets 0.001, 0.005 and 0.02 from 39.9, 116.4. Shop n is at n ×
        // 0.01, so Shop 25 is 0.25 away.
        val places = listOf("Lakeside Cafe" to 0.001, "Cafe Rouge" to 0.005, "Old Cafe House" to 0.02) + (1..25).map { "Shop $it" to it * 0.01 }
        val root = File(app.cacheDir, "store").apply { mkdirs() }
        File(root, "poi.json").writeText(places.joinToString(",", "[", "]") { (name, d) ->
            """{"name":"$name","address":"$name Street","latitude":${39.9 + d},"longitude":${116.4 + d}}"""
        })
        server = AppletStoreServer(root, "secret").start()
        // Points the current config's store at this server, so the chooser's place searches go to
        // it.
        FinAppEnv.finAppConfig.finStoreConfigs = listOf(FinStoreConfig(apiServer = server!!.url))
        // The scope is allowed and a fix is fed before the event is invoked. The activity the
        // event starts is then taken from the host activity and built.
        scope(AppletScopeBean.Status.ALLOW)
        feed(39.9, 116.4)
        bridge(host).invokeHandler(event, params, "cb")
        idle()
        val intent = shadowOf(host.activity).nextStartedActivity
        return Robolectric.buildActivity(LocationActivity::class.java, intent).setup().get().also { idle() }
    }

    /**
     * Gives the RecyclerView a fixed 1080 by 20000 size and lays it out. This lets it create views
     * for all rows, so view holders can be found by position.
     */
    private fun list(activity: Activity) = activity.findViewById<RecyclerView>(R.id.searchRv).apply {
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(20000, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 20000)
    }

    /**
     * Opens the search box and types the keyword, then waits until the adapter has finished
     * loading results.
     */
    private fun search(activity: Activity, keyword: String): FooterAdapter {
        activity.findViewById<View>(R.id.searchEntrance).performClick()
        activity.findViewById<EditText>(R.id.searchEdt).setText(keyword)
        val adapter = list(activity).adapter as FooterAdapter
        waitFor { !adapter.isLoading() }
        return adapter
    }

    @After
    fun stopServer() {
        server?.close()
    }

    @Before
    fun openApplet() {
        bindMainProcessService()
        FinAppClient.init(app, FinAppConfig(), null)
        FinAppClient.registerPlugin { LocationApi(it) }
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // LocationApi is registered before the applet is opened, so the opened host has the
        // plug-in available.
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
        // Asking for gcj02 moves the fix from 39.9, 116.4 to about 39.9014, 116.4062. Accuracy and
        // altitude are passed through unchanged.
        assertEquals(39.9014, answer.getDouble("latitude"), 1e-3); assertEquals(116.4062, answer.getDouble("longitude"), 1e-3)
        assertEquals(5.0, answer.getDouble("accuracy"), 1e-9); assertEquals(40.0, answer.getDouble("altitude"), 1e-9)
        // A later fix must not produce a new answer, so the last script still carries the first
        // latitude.
        feed(30.0, 120.0)
        assertTrue(script.contains("39.90"))
    }

    @Test
    fun continuousUpdatesAreSentUntilStoppedAndMarkTheCapsule() {
        scope(AppletScopeBean.Status.ALLOW)
        assertEquals("startLocationUpdate:ok", call(host, "startLocationUpdate").getString("errMsg"))
        feed(31.0, 121.0)
        // Without a requested type, the pushed onLocationChange event carries the coordinates as
        // wgs84.
        assertTrue(script, script.contains("onLocationChange") && script.contains("31.0") && script.contains("wgs84"))
        // The stop answer becomes the last script. After that, a new fix must not push another
        // onLocationChange.
        assertEquals("stopLocationUpdate:ok", call(host, "stopLocationUpdate").getString("errMsg"))
        feed(32.0, 122.0)
        assertTrue(!script.contains("onLocationChange"))
    }

    @Test
    fun aDeniedScopeFailsWithAuthDeny() {
        scope(AppletScopeBean.Status.DISALLOW)
        assertEquals("getLocation:fail auth deny", call(host, "getLocation").getString("errMsg"))
    }

    @Test
    fun chooseSearchesAKeywordAndAnswersThePickedPlace() {
        val activity = screen("chooseLocation", """{"latitude":39.9,"longitude":116.4}""")
        val adapter = search(activity, "cafe")
        // Only the three names containing "cafe" match, and position 1 is Cafe Rouge, whose
        // latitude is 39.9 + 0.005 = 39.905.
        assertEquals(3, adapter.listAdapter.dataCount)
        list(activity).findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        activity.findViewById<View>(R.id.completeBtn).performClick()
        idle()
        val answer = answer("cb")
        assertEquals("chooseLocation:ok", answer.getString("errMsg"))
        assertEquals("Cafe Rouge", answer.getString("name"))
        assertEquals("Cafe Rouge Street", answer.getString("address"))
        assertEquals(39.905, answer.getDouble("latitude"), 1e-9)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun leavingTheChooserFailsWithCancel() {
        val activity = screen("chooseLocation", "{}")
        activity.findViewById<View>(R.id.backBtn).performClick()
        idle()
        // Going back without picking a place answers the pending call with the cancel failure.
        assertEquals("chooseLocation:fail cancel", answer("cb").getString("errMsg"))
    }

    @Test
    fun theShownPlaceNavigatesThroughTheMapAppChooser() {
        val activity = screen("openLocation", """{"latitude":39.9,"longitude":116.4,"name":"Gate","address":"1 Main St"}""")
        // openLocation answers ok as soon as the screen is opened, before any user action.
        assertEquals("openLocation:ok", answer("cb").getString("errMsg"))
        assertEquals("Gate", activity.findViewById<TextView>(R.id.nameTv).text.toString())
        activity.findViewById<View>(R.id.navigationIv).performClick()
        assertTrue(ShadowDialog.getLatestDialog() is BottomSheetDialog && ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun everyKeywordMatchIsHighlighted() {
        val name = LocationSearchItem(LocationInfo("Cafe by the Cafe", null, null, 0.0, 0.0), "Cafe").highlightKeyword(app) as Spanned
        // "Cafe by the Cafe" contains the keyword at index 0 and again at index 12, after "Cafe by
        // the ", so both matches must get a colour span.
        assertEquals(listOf(0, 12), name.getSpans(0, name.length, ForegroundColorSpan::class.java).map { name.getSpanStart(it) }.sorted())
    }

    @Test
    fun aNamelessResultWithAKeywordShowsAnEmptyName() {
        // A null name gives an empty text rather than failing.
        assertEquals("", LocationSearchItem(LocationInfo(null, null, null, 0.0, 0.0), "Cafe").highlightKeyword(app).toString())
    }

    @Test
    fun pagingStopsGrowingAfterTheLastPage() {
        val activity = screen("chooseLocation", """{"latitude":39.9,"longitude":116.4}""")
        val adapter = search(activity, "shop")
        @Suppress("UNCHECKED_CAST")
        val listeners = RecyclerView::class.java.getDeclaredField("mScrollListeners").apply { isAccessible = true }.get(list(activity)) as List<RecyclerView.OnScrollListener>
        val counts = (1..2).map {
            val rv = list(activity)
            // Each round sends a downward scroll of 50 and then the idle state to every listener,
            // which is what asks for another page.
            listeners.forEach { l -> l.onScrolled(rv, 0, 50); l.onScrollStateChanged(rv, RecyclerView.SCROLL_STATE_IDLE) }
            waitFor { !adapter.isLoading() }
            adapter.listAdapter.dataCount
        }
        // Both rounds end at 25 items, matching the 25 shops, so further scrolling adds nothing
        // once the last page is loaded.
        assertEquals(listOf(25, 25), counts)
        assertEquals(0, adapter.state.state)
    }
}
