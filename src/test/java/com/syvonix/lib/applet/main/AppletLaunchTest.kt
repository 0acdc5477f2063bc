/*
 * Opens offline applets in FinAppHomeActivity and checks what the host does while launching and
 * while running. It checks page loading and the launch route sent to the app service, failures
 * shown on the loading page, and registration with the main-process service. It also checks the
 * capsule, restarting, orientation, float-window and large-screen layout, and menu images fetched
 * from the store. setUp initialises the client with a default config and binds the main-process
 * service before each test opens an applet through TestApplets.open.
 */
package com.syvonix.lib.applet.main

import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.ipc.FinAppAIDLService
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.page.PageJSBridge
import com.syvonix.lib.applet.rest.model.MenuInfo
import com.syvonix.lib.applet.rest.model.Package
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers
import com.syvonix.lib.applet.TestApplets.app
import com.syvonix.lib.applet.TestApplets.bindMainProcessService
import com.syvonix.lib.applet.TestApplets.offlineApplet
import com.syvonix.lib.applet.TestApplets.open
import com.syvonix.lib.applet.TestApplets.web
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class AppletLaunchTest {

    @Before
    fun setUp() {
        FinAppClient.init(app, FinAppConfig(), null)
        bindMainProcessService()
    }

    /**
     * Returns the failure text only while the failure view is visible. Otherwise the null text
     * becomes the string "null", which would not match any expected message.
     */
    private fun failureText(activity: FinAppHomeActivity) =
        activity.findViewById<TextView>(R.id.fin_applet_failure_layout).takeIf { it.visibility == View.VISIBLE }?.text.toString()

    @Test
    fun localLaunchLoadsPageAndRoutesItToTheService() {
        val host = open(offlineApplet("<p>hello</p>")).getAppHost()
        val webView = host.currentPage()!!.pageCore.pageWebView
        assertTrue(web(webView).lastLoadDataWithBaseURL.data.contains("<p>hello</p>"))
        // A null parent means the loading layout was removed once the page had loaded.
        assertNull(host.getLoadingLayout().parent)

        (web(webView).getJavascriptInterface("PageJSBridge") as PageJSBridge)
            .publish("custom_event_DOMContentLoaded", "{}", null)
        shadowOf(Looper.getMainLooper()).idle()
        val sent = web(host.appService).lastEvaluatedJavascript
        assertTrue(sent, sent.contains("onAppRoute") && sent.contains("appLaunch") && sent.contains("index.html"))
        // The launch duration must be marked as recorded and must not be negative.
        assertTrue(host.finContext().isAppLaunchDurationRecorded && host.finContext().appLaunchDuration >= 0)
    }

    @Test
    fun launchErrorsShowOnTheLoadingPage() {
        // A file that is not a zip, given as the applet path, makes unpacking fail, and the
        // failure view reports it.
        assertTrue(failureText(open(offlineApplet { appPath = File(app.cacheDir, "bad.zip").apply { writeText("not a zip") }.path })).contains("could not be unpacked"))

        // With no active network, opening fails with the network message instead of loading.
        @Suppress("DEPRECATION")
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        assertEquals("Network unavailable, cannot open the applet", failureText(open(offlineApplet())))
    }

    @Test
    fun hostRegistersItsCallbackWithTheMainProcessService() {
        open(offlineApplet())
        // The latest callback registered with the service belongs to the applet just opened, and
        // it carries that applet's info as JSON.
        val callback = FinAppAIDLService.callbacks.last()
        assertEquals("demo", callback.getAppId())
        assertTrue(callback.getFinAppInfoJson().contains("\"appTitle\":\"Demo\""))
    }

    @Test
    fun capsuleMarksTitleAndRestart() {
        val activity = open(offlineApplet())
        val host = activity.getAppHost()
        val using = activity.findViewById<TextView>(R.id.fin_applet_capsule_using)
        // The same id, 7, is used to mark the capsule as recording and then to clear it, after
        // which the marker is hidden.
        host.notifyUsingRecord(7)
        assertEquals("record", using.text.toString())
        host.cancelUsing(7)
        assertEquals(View.GONE, using.visibility)
        assertEquals("Demo", ((host.navigationBarOrNull!!.getView() as ViewGroup).getChildAt(0) as TextView).text.toString())

        // Restarting finishes this activity and starts a new one. The new one carries the given
        // session id and an info whose pageURL is the new page.
        host.restartApplet("s2", "second", "a=1")
        assertTrue(activity.isFinishing)
        val restarted = shadowOf(activity).nextStartedActivity
        assertEquals("s2", restarted.getStringExtra("sessionId"))
        assertTrue(restarted.getStringExtra("EXTRA_FIN_APP_INFO")!!.contains("\"pageURL\":\"second\""))
    }

    @Test
    fun orientationFollowsTheApplet() {
        // The portrait setting maps to portrait, and auto maps to the user's orientation.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, open(offlineApplet { deviceOrientation = "portrait" }).requestedOrientation)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER, open(offlineApplet { deviceOrientation = "auto" }).requestedOrientation)
    }

    @Test
    fun hostSetsItsTaskDescriptionAndFloatWindow() {
        // Initialises the client again with a float window, whose four numbers become the root
        // layout's start margin, top margin, width and height.
        FinAppClient.init(app, FinAppConfig().apply { uiConfig.floatWindowConfig = FinAppConfig.FloatWindowConfig(true, 10, 20, 300, 400) }, null)
        val activity = open(offlineApplet())
        val params = activity.getAppHost().getRootLayout().layoutParams as ViewGroup.MarginLayoutParams
        assertEquals(listOf(10, 20, 300, 400), listOf(params.marginStart, params.topMargin, params.width, params.height))
        assertEquals("Demo", ReflectionHelpers.getField<ActivityManager.TaskDescription>(activity, "mTaskDescription").label)
    }

    @Test
    @Config(qualifiers = "sw600dp-w1280dp-h800dp-land")
    fun largeScreensKeepPhoneProportions() {
        val host = open(offlineApplet()).getAppHost()
        val params = host.getHostView().layoutParams as ViewGroup.MarginLayoutParams
        // On a wide landscape tablet, the host view is given a positive width smaller than its
        // height and a left margin, so it keeps a portrait shape.
        assertTrue(params.width in 1 until params.height && params.leftMargin > 0)
    }

    @Test
    fun menuImagesAreFetchedFromTheStore() {
        val store = File(app.cacheDir, "store").apply { mkdirs() }
        File(store, "menu.png").writeText("png")
        // A directory's file URI ends with a slash, so it is trimmed. Appending /menu.png then
        // gives the path of the file written above.
        val host = open(offlineApplet { finStoreConfig.apiServer = store.toURI().toString().trimEnd('/') }).getAppHost()
        host.finContext().loadMenuImage(host.finAppInfo, MenuInfo(listOf(MenuInfo.Item(image = "/menu.png"))))
        // The image is loaded in the background, so the cache dir is polled every 20 ms up to 250
        // times, about five seconds, for its first file.
        val cached = File(app.cacheDir, "fin_images").let { dir -> (1..250).firstNotNullOfOrNull { Thread.sleep(20); dir.listFiles()?.firstOrNull() } }
        assertEquals("png", cached?.readText())
    }
}
