/*
 * Checks the device, sensor, keyboard, dialog, memory, debug and app-handler APIs of an opened
 * offline applet by calling them through its bridge and inspecting the answers and the scripts
 * pushed back. setUp binds the main-process service and then launches, and each test works on the
 * host that launch stored. Streaming APIs such as the accelerometer are checked by feeding shadow
 * sensor events and reading the last evaluated script. Tests that need another config or applet
 * relaunch and replace activity and host.
 */
package com.syvonix.lib.applet.api

import android.Manifest
import android.app.AlertDialog
import android.content.ComponentCallbacks2
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Vibrator
import androidx.test.platform.app.InstrumentationRegistry
import com.syvonix.lib.applet.TestApplets.app
import com.syvonix.lib.applet.TestApplets.bridge
import com.syvonix.lib.applet.TestApplets.call
import com.syvonix.lib.applet.TestApplets.bindMainProcessService
import com.syvonix.lib.applet.TestApplets.idle
import com.syvonix.lib.applet.TestApplets.offlineApplet
import com.syvonix.lib.applet.TestApplets.open
import com.syvonix.lib.applet.TestApplets.waitFor
import com.syvonix.lib.applet.TestApplets.web
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.sdk.api.IAppletHandler
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowSensor
import java.net.ServerSocket
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
class ApisTest {

    /**
     * Set by launch, and replaced whenever a test relaunches or reopens an applet.
     */
    private lateinit var activity: FinAppHomeActivity
    private lateinit var host: AppHost

    /**
     * The client is initialised before the applet opens. A relaunch with a new config therefore
     * gives a host that answers under that config, as superviseInfoUnlessDisabled relies on.
     */
    private fun launch(config: FinAppConfig = FinAppConfig()) {
        FinAppClient.init(app, config, null)
        activity = open(offlineApplet())
        host = activity.getAppHost()
    }

    @Before
    fun setUp() {
        // Robolectric resets shadows between tests, so the binder is registered again before each
        // launch.
        bindMainProcessService()
        launch()
    }

    /**
     * Only the last evaluated script is kept, so each assertion on it must follow the event it
     * expects.
     */
    private fun sent() = web(host.appService).lastEvaluatedJavascript.orEmpty()

    private fun call(event: String, params: String = "{}") = call(host, event, params)

    private val bridge get() = bridge(host)

    /**
     * getString throws if the answer has no errMsg, which also fails the test.
     */
    private fun errMsg(event: String, params: String = "{}") = call(event, params).getString("errMsg")

    private fun sensorEvent(type: Int, vararg values: Float) {
        // getSensorList(type).first() throws unless the test added a shadow sensor of that type
        // first.
        val manager = shadowOf(app.getSystemService(Context.SENSOR_SERVICE) as SensorManager)
        manager.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
            .setSensor(manager.getSensorList(type).first()).setValues(values).setTimestamp(System.nanoTime()).build())
        idle()
    }

    @Test
    fun unknownNamesAndSyncCallsFollowTheRegistry() {
        // An unregistered name is answered with a fail message rather than an exception.
        assertEquals("noSuchApi:fail api not found", errMsg("noSuchApi"))
        assertTrue(JSONObject(bridge.invokeHandlerSync("getSystemInfoSync", "{}")).getString("errMsg") == "getSystemInfoSync:ok")
        // Async-only APIs such as getAccelerometer and startAccelerometer are not found when
        // called synchronously, while getSystemInfoSync is.
        assertEquals("getAccelerometer:fail api not found", JSONObject(bridge.invokeHandlerSync("getAccelerometer", "{}")).getString("errMsg"))
        assertEquals("startAccelerometer:fail api not found", JSONObject(bridge.invokeHandlerSync("startAccelerometer", "{}")).getString("errMsg"))
    }

    @Test
    fun accelerometerAndCompassStreamWhileEnabled() {
        val sensors = shadowOf(app.getSystemService(Context.SENSOR_SERVICE) as SensorManager)
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD))
        // Starting the sensor alone does not push events; enableAccelerometer below also has to be
        // called.
        assertEquals("startAccelerometer:ok", errMsg("startAccelerometer", """{"interval":"game"}"""))
        bridge.invokeHandler("enableAccelerometer", """{"enable":true}""", "cb")
        idle()
        sensorEvent(Sensor.TYPE_ACCELEROMETER, 0f, 0f, 9.8f)
        // A z reading of 9.8 is expected to reach the page as -0.98.
        assertTrue(sent(), sent().contains("onAccelerometerChange") && sent().contains("-0.98"))
        assertEquals("stopAccelerometer:ok", errMsg("stopAccelerometer"))

        assertEquals("startCompass:ok", errMsg("startCompass"))
        bridge.invokeHandler("enableCompass", """{"enable":true}""", "cb")
        idle()
        // An accelerometer reading alone must not yield a compass change.
        sensorEvent(Sensor.TYPE_ACCELEROMETER, 0f, 0f, 9.8f)
        assertFalse(sent(), sent().contains("onCompassChange"))
        // A direction is expected only once a magnetic reading arrives as well.
        sensorEvent(Sensor.TYPE_MAGNETIC_FIELD, 0f, 30f, -40f)
        assertTrue(sent(), sent().contains("onCompassChange") && sent().contains("direction"))
    }

    @Test
    fun sensorsListenAcrossPauseAndResumeOnlyWhileStarted() {
        val sensors = shadowOf(app.getSystemService(Context.SENSOR_SERVICE) as SensorManager)
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        val instrumentation = InstrumentationRegistry.getInstrumentation()
        // Pausing and then resuming lets the host drop its sensor listeners and register them
        // again according to what was started.
        fun pauseAndResume() = instrumentation.run { callActivityOnPause(activity); callActivityOnResume(activity); idle() }
        bridge.invokeHandler("enableAccelerometer", """{"enable":true}""", "cb")
        pauseAndResume()
        // Enabling without starting leaves no listener after a resume.
        assertEquals(0, sensors.listeners.size)
        assertEquals("startAccelerometer:ok", errMsg("startAccelerometer"))
        pauseAndResume()
        // Once started, exactly one listener is present after the resume.
        assertEquals(1, sensors.listeners.size)
        assertEquals("stopAccelerometer:ok", errMsg("stopAccelerometer"))
        pauseAndResume()
        assertEquals(0, sensors.listeners.size)
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD))
        // Both calls are made before the pair is compared, so the compass is started and stopped
        // with no resume in between.
        assertEquals("startCompass:ok" to "stopCompass:ok", errMsg("startCompass") to errMsg("stopCompass"))
        pauseAndResume()
        // A stopped compass leaves no listener after a resume either.
        assertEquals(0, sensors.listeners.size)
    }

    @Test
    fun deviceInfoAccessibilityAndLocalIp() {
        // Robolectric has no accessibility service on, so open is expected to be false.
        assertEquals(false, call("checkIsOpenAccessibility").getBoolean("open"))
        assertEquals("android", call("getSystemInfo").getString("platform"))
        for (name in listOf("getDeviceInfo", "getWindowInfo", "getAppBaseInfo", "getSystemSetting", "getAppAuthorizeSetting")) {
            // Each of these names is expected to answer ok when called synchronously.
            assertEquals("$name:ok", JSONObject(bridge.invokeHandlerSync(name, "{}")).getString("errMsg"))
        }
        assertTrue(call("getLocalIPAddress").has("localip"))
        val rect = JSONObject(bridge.invokeHandlerSync("getMenuButtonBoundingClientRect", "{}"))
        // The menu button rectangle must have a positive width and a right edge past its left
        // edge.
        assertTrue(rect.toString(), rect.getInt("width") > 0 && rect.getInt("right") > rect.getInt("left"))
    }

    @Test
    fun vibrationNeedsThePermission() {
        // Without the VIBRATE permission the call fails.
        assertTrue(errMsg("vibrateShort", """{"type":"heavy"}""").startsWith("vibrateShort:fail"))
        shadowOf(app).grantPermissions(Manifest.permission.VIBRATE)
        assertEquals("vibrateLong:ok", errMsg("vibrateLong"))
        // After the grant, the shadow vibrator reports that it is vibrating.
        assertTrue(shadowOf(app.getSystemService(Vibrator::class.java)).isVibrating)
    }

    @Test
    fun alertBeforeUnloadAsksOnBackBeforeLeavingThePage() {
        val first = host.currentPage()
        // Navigating to "index" pushes a second page on top of the first one.
        assertEquals("navigateTo:ok", errMsg("navigateTo", """{"url":"index"}"""))
        val webviewId = host.currentPage()!!.pageCore.pageWebView.viewId
        // The webviewId of the new page ties the unload alert to that page.
        assertEquals("enableAlertBeforeUnload:ok", errMsg("enableAlertBeforeUnload", """{"webviewId":$webviewId,"message":"Leave?"}"""))
        // An unknown webview id makes disabling fail, so the alert stays on.
        assertEquals("disableAlertBeforeUnload:fail", errMsg("disableAlertBeforeUnload", """{"webviewId":999}"""))
        activity.onBackPressed()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // Back shows the stored message instead of leaving the page.
        assertEquals("Leave?", shadowOf(dialog).message)
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
        // The negative button keeps the second page on top.
        assertNotSame(first, host.currentPage())
        activity.onBackPressed()
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
        // The positive button goes back to the first page without finishing the activity.
        assertSame(first, host.currentPage())
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        // Back on the first page finishes the activity, and no dialog is shown.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun keyboardCallsReachThePage() {
        assertEquals("hideKeyboard:ok", errMsg("hideKeyboard"))
        // With no focused input, the errMsg is this bare text with no api prefix.
        assertEquals("no focused input", errMsg("getSelectedTextRange"))
        assertEquals("showKeyboard:ok", errMsg("showKeyboard"))
    }

    @Test
    fun memoryWarningsFollowTrimMemory() {
        assertEquals("onMemoryWarning:ok", errMsg("onMemoryWarning", """{"enable":true}"""))
        // TRIM_MEMORY_RUNNING_CRITICAL has the value 15, and the pushed callback is expected to
        // carry it.
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL)
        idle()
        assertTrue(sent(), sent().contains("onMemoryWarningCallback") && sent().contains("15"))
    }

    @Test
    fun superviseInfoUnlessDisabled() {
        assertEquals("getSuperviseInfo:ok", errMsg("getSuperviseInfo"))
        // A relaunch under a config with the API disabled makes the same call fail.
        launch(FinAppConfig().apply { isDisableGetSuperviseInfo = true })
        assertEquals("getSuperviseInfo:fail disabled", errMsg("getSuperviseInfo"))
    }

    @Test
    fun remoteDebugConnectsToTheQrCodeAddress() {
        // An empty qrCode fails at once.
        assertEquals("startRemoteDebugMiniProgram:fail", errMsg("startRemoteDebugMiniProgram", """{"qrCode":""}"""))
        // Port 0 gives a free local port, and use closes the server socket when the block ends.
        ServerSocket(0).use { server ->
            var request = ""
            // The thread accepts a single connection and keeps only the first request line.
            val reader = thread { server.accept().use { request = it.getInputStream().bufferedReader().readLine() } }
            bridge.invokeHandler("startRemoteDebugMiniProgram", """{"qrCode":"ws://127.0.0.1:${server.localPort}/debug"}""", "cb")
            idle()
            // join waits at most 5 s, so a missed connection shows up as the empty request below.
            reader.join(5000)
            // The expected request line is for the path of the qrCode URL.
            assertEquals("GET /debug HTTP/1.1", request)
        }
    }

    @Test
    fun backgroundFetchTokenAndPreFetchedData() {
        // Until a token is set, get fails.
        assertEquals("getBackgroundFetchToken:fail token not found", errMsg("getBackgroundFetchToken"))
        assertEquals("setBackgroundFetchToken:ok", errMsg("setBackgroundFetchToken", """{"token":"t1"}"""))
        assertEquals("t1", call("getBackgroundFetchToken").getString("token"))
        // Any fetchType other than the "pre" used below is rejected.
        assertEquals("getBackgroundFetchData:fail invalid fetchType", errMsg("getBackgroundFetchData", """{"fetchType":"x"}"""))

        val data = java.io.File(app.cacheDir, "pre.json").apply { writeText("""{"n":1}""") }
        // Reopening with a preFetchUrl pointing at a local file lets the applet fetch that data
        // itself.
        activity = open(offlineApplet { preFetchUrl = data.toURI().toString() })
        host = activity.getAppHost()
        // Polls, because the fetch completes off the main thread and the data appears some time
        // later.
        waitFor { call("getBackgroundFetchData", """{"fetchType":"pre"}""").optString("fetchedData") == """{"n":1}""" }
    }

    @Test
    fun openTypeButtonsGoToTheAppHandler() {
        var contact = ""
        // The handler is static on FinAppClient, so it is set before the buttons are pressed.
        FinAppClient.appletHandler = object : IAppletHandler {
            override fun getPhoneNumber(callback: IAppletHandler.IAppletCallback) = callback.onSuccess(JSONObject())
            // launchApp succeeds only for the "go" parameter sent below.
            override fun launchApp(appParameter: String?) = appParameter == "go"
            override fun feedback(result: String?) = Unit
            override fun contact(json: String) = true.also { contact = json }
            override fun chooseAvatar(callback: IAppletHandler.IAppletCallback) = callback.onSuccess(JSONObject().put("avatar", "a.png"))
        }
        assertEquals("buttonOpenTypeEvent:ok", errMsg("buttonOpenTypeEvent", """{"method":"launchApp","params":{"appParameter":"go"}}"""))
        // The call runs first, and let then discards its answer and yields the JSON the handler
        // stored. That JSON carries the applet title as sendMessageTitle.
        assertEquals("Demo", gSon.fromJson(call("buttonOpenTypeEvent", """{"method":"contact"}""").let { contact }, Map::class.java)["sendMessageTitle"])
        // The avatar the handler returns is passed back in the answer.
        assertEquals("a.png", call("buttonOpenTypeEvent", """{"method":"chooseAvatar"}""").getString("avatar"))
    }
}
