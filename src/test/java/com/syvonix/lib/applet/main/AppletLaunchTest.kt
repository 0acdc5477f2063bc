package com.syvonix.lib.applet.main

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
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class AppletLaunchTest {

    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        FinAppClient.init(app, FinAppConfig(), null)
        val binder = Robolectric.setupService(FinAppAIDLService::class.java).onBind(null)
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, FinAppAIDLService::class.java), binder)
    }

    private fun zip(html: String) = File(app.cacheDir, "demo.zip").also { file ->
        ZipOutputStream(file.outputStream()).use {
            it.putNextEntry(ZipEntry("index.html"))
            it.write(html.toByteArray())
        }
    }

    private fun launch(pkg: File, configure: FinAppInfo.() -> Unit = {}): FinAppHomeActivity {
        val info = FinAppInfo().apply {
            appId = "demo"
            appTitle = "Demo"
            projectType = "offlineWeb"
            packages = listOf(Package("main"))
            appPath = pkg.path
            configure()
        }
        val intent = Intent(app, FinAppHomeActivity::class.java).putExtra("EXTRA_FIN_APP_INFO", gSon.toJson(info))
        return Robolectric.buildActivity(FinAppHomeActivity::class.java, intent).setup().get()
            .also { shadowOf(Looper.getMainLooper()).idle() }
    }

    private fun failureText(activity: FinAppHomeActivity) =
        activity.findViewById<TextView>(R.id.fin_applet_failure_layout).takeIf { it.visibility == View.VISIBLE }?.text.toString()

    @Test
    fun localLaunchLoadsPageAndRoutesItToTheService() {
        val host = launch(zip("<p>hello</p>")).getAppHost()
        val webView = host.currentPage()!!.pageCore.pageWebView
        assertTrue(Shadow.extract<ShadowWebView>(webView).lastLoadDataWithBaseURL.data.contains("<p>hello</p>"))
        assertNull(host.getLoadingLayout().parent)

        (Shadow.extract<ShadowWebView>(webView).getJavascriptInterface("PageJSBridge") as PageJSBridge)
            .publish("custom_event_DOMContentLoaded", "{}", null)
        shadowOf(Looper.getMainLooper()).idle()
        val sent = Shadow.extract<ShadowWebView>(host.appService).lastEvaluatedJavascript
        assertTrue(sent, sent.contains("onAppRoute") && sent.contains("appLaunch") && sent.contains("index.html"))
        assertTrue(host.finContext().isAppLaunchDurationRecorded && host.finContext().appLaunchDuration >= 0)
    }

    @Test
    fun launchErrorsShowOnTheLoadingPage() {
        assertTrue(failureText(launch(File(app.cacheDir, "bad.zip").apply { writeText("not a zip") })).contains("could not be unpacked"))

        @Suppress("DEPRECATION")
        shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).setActiveNetworkInfo(null)
        assertEquals("Network unavailable, cannot open the applet", failureText(launch(zip("<p/>"))))
    }

    @Test
    fun hostRegistersItsCallbackWithTheMainProcessService() {
        launch(zip("<p/>"))
        val callback = FinAppAIDLService.callbacks.last()
        assertEquals("demo", callback.getAppId())
        assertTrue(callback.getFinAppInfoJson().contains("\"appTitle\":\"Demo\""))
    }

    @Test
    fun capsuleMarksTitleAndRestart() {
        val activity = launch(zip("<p/>"))
        val host = activity.getAppHost()
        val using = activity.findViewById<TextView>(R.id.fin_applet_capsule_using)
        host.notifyUsingRecord(7)
        assertEquals("record", using.text.toString())
        host.cancelUsing(7)
        assertEquals(View.GONE, using.visibility)
        assertEquals("Demo", ((host.navigationBarOrNull!!.getView() as ViewGroup).getChildAt(0) as TextView).text.toString())

        host.restartApplet("s2", "second", "a=1")
        assertTrue(activity.isFinishing)
        val restarted = shadowOf(activity).nextStartedActivity
        assertEquals("s2", restarted.getStringExtra("sessionId"))
        assertTrue(restarted.getStringExtra("EXTRA_FIN_APP_INFO")!!.contains("\"pageURL\":\"second\""))
    }

    @Test
    fun orientationFollowsTheApplet() {
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, launch(zip("<p/>")) { deviceOrientation = "portrait" }.requestedOrientation)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER, launch(zip("<p/>")) { deviceOrientation = "auto" }.requestedOrientation)
    }

    @Test
    @Config(qualifiers = "sw600dp-w1280dp-h800dp-land")
    fun largeScreensKeepPhoneProportions() {
        val host = launch(zip("<p/>")).getAppHost()
        val params = host.getHostView().layoutParams as ViewGroup.MarginLayoutParams
        assertTrue(params.width in 1 until params.height && params.leftMargin > 0)
    }

    @Test
    fun menuImagesAreFetchedFromTheStore() {
        val store = File(app.cacheDir, "store").apply { mkdirs() }
        File(store, "menu.png").writeText("png")
        val host = launch(zip("<p/>")) { finStoreConfig.apiServer = store.toURI().toString().trimEnd('/') }.getAppHost()
        host.finContext().loadMenuImage(host.finAppInfo, MenuInfo(listOf(MenuInfo.Item(image = "/menu.png"))))
        val cached = File(app.cacheDir, "fin_images").let { dir -> (1..50).firstNotNullOfOrNull { Thread.sleep(20); dir.listFiles()?.firstOrNull() } }
        assertEquals("png", cached?.readText())
    }
}
