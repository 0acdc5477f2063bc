/*
 * Checks that camera frames end up in a temp file named cameraframe.tmp and reach the applet
 * service as a cameraFrameListener event. The event's url query gives each frame's skip offset,
 * length and width. The listener is started through CameraNativeView tasks, directly, or from a
 * page camera's preview callback. Results are read by polling the service web view's last
 * evaluated script. Every test binds the main-process service and initialises FinAppClient before
 * opening an offline applet.
 */
package com.syvonix.lib.applet.camera

import android.hardware.Camera
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.view.View
import com.syvonix.lib.applet.TestApplets
import com.syvonix.lib.applet.TestApplets.bindMainProcessService
import com.syvonix.lib.applet.TestApplets.call
import com.syvonix.lib.applet.TestApplets.idle
import com.syvonix.lib.applet.TestApplets.offlineApplet
import com.syvonix.lib.applet.TestApplets.open
import com.syvonix.lib.applet.TestApplets.waitFor
import com.syvonix.lib.applet.TestApplets.web
import com.syvonix.lib.applet.api.ApiHandler
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.interfaces.INativeView
import com.syvonix.lib.applet.model.InvokeNativeViewTaskParams
import com.syvonix.lib.applet.nativeview.impl.CameraNativeView
import com.syvonix.lib.applet.page.PageJSBridge
import com.syvonix.lib.applet.utils.FinFileResourceUtil
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowStatFs
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CameraFrameTest {

    @Test
    fun framesGoToTempFileAndService() {
        bindMainProcessService()
        FinAppClient.init(TestApplets.app, FinAppConfig(), null)
        val activity = open(offlineApplet())
        val host = activity.getAppHost()
        val cameraView = CameraNativeView(host)
        val noAnswer = object : INativeView.ICallback {
            override fun onSuccess(data: Map<String, Any?>?) = Unit
            override fun onFail(data: Map<String, Any?>?) = Unit
        }
        // Runs a named task on view id c1 with a callback that ignores both outcomes, so results
        // are read from the service script instead.
        fun task(name: String) = cameraView.onInvokeNativeViewTask(activity, InvokeNativeViewTaskParams("c1", name, null), View(activity), noAnswer)
        // Returns null unless the last script is a cameraFrameListener dispatch. Otherwise it
        // takes the text between the first ", " and the last ", ", which is a JSON string literal,
        // unwraps it through a one-element JSONArray and parses that string as the event object.
        fun event() = web(host.appService).lastEvaluatedJavascript.orEmpty()
            .takeIf { it.startsWith("ServiceJSBridge.subscribeHandler(\"cameraFrameListener\", ") }
            ?.let { JSONObject(JSONArray("[" + it.substringAfter(", ").substringBeforeLast(", ") + "]").getString(0)) }

        // Registers 100 total, free and available blocks for the data directory, so StatFs reads
        // on it during the test see nonzero space.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 100, 100)
        task("cameraFrameListenerStart")
        val listener = cameraView.frameListener!!
        // Waits 300 ms of wall time after start before pushing frames, since nothing else here
        // awaits the start.
        Thread.sleep(300)
        val first = byteArrayOf(1, 2, 3, 4)
        val second = ByteArray(8) { it.toByte() }
        // Two frames of 4 and 8 bytes (widths 1 and 2, height 1) are appended back to back.
        listener.onCameraFrame(first, 1, 1)
        listener.onCameraFrame(second, 2, 1)

        waitFor { event() != null }
        val frame = event()!!
        // The first event describes the first frame: width 1 at offset 0.
        assertEquals(1, frame.getInt("width"))
        assertEquals("0", Uri.parse(frame.getString("url")).getQueryParameter("skip"))
        val file = FinFileResourceUtil.getTempFinFile(activity, host.appConfig, "cameraframe.tmp")
        // 4 + 8 = 12 bytes once both frames are written, kept in arrival order.
        waitFor { file.length() == 12L }
        assertArrayEquals(first + second, file.readBytes())

        var answer: JSONObject? = null
        // fetchFrame answers this callback with errMsg cameraFrameListenerRemove:ok and also emits
        // a fresh event for the latest frame.
        listener.fetchFrame(object : ApiHandler.RemovableCallback<Unit> {
            override fun isRemoved() = false
            override fun onSuccess(result: JSONObject?) { answer = result }
            override fun onFail() = Unit
            override fun onFail(result: JSONObject?) = Unit
            override fun startActivity(intent: android.content.Intent) = Unit
        })
        waitFor { answer != null }
        assertEquals("cameraFrameListenerRemove:ok", answer!!.getString("errMsg"))
        val url = Uri.parse(event()!!.getString("url"))
        // The latest frame starts after the first frame's 4 bytes, hence skip 4, length 8, width
        // 2.
        assertEquals(listOf("4", "8", "2"), listOf("skip", "length", "width").map { url.getQueryParameter(it) })

        task("cameraFrameListenerStop")
        // Advances the main looper clock by one second so work posted there by stop, including
        // deleting the temp file, has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertFalse(file.exists())
    }

    @Test
    fun aRestartWithinASecondKeepsTheNewCacheFile() {
        bindMainProcessService()
        FinAppClient.init(TestApplets.app, FinAppConfig(), null)
        val activity = open(offlineApplet())
        val host = activity.getAppHost()
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100, 100, 100)
        // One listener is stopped and a second one started with no simulated time passing in
        // between.
        CameraFrameListener(host, "e").apply { start() }.stop()
        CameraFrameListener(host, "e").start()
        // Runs two simulated seconds, past anything the first stop scheduled. The file must still
        // exist because the second listener uses it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertTrue(FinFileResourceUtil.getTempFinFile(activity, host.appConfig, "cameraframe.tmp").exists())
    }

    @Test
    fun pageCameraPreviewFramesReachTheApplet() {
        bindMainProcessService()
        FinAppClient.init(TestApplets.app, FinAppConfig(), null)
        val host = open(offlineApplet()).getAppHost()
        val pageCore = host.currentPage()!!.pageCore
        // Registers one back-facing camera for insertCamera to find.
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 1000, 1000)
        (web(pageCore.pageWebView).getJavascriptInterface("PageJSBridge") as PageJSBridge)
            .invokeHandler("insertCamera", """{"position":{"left":10,"top":20,"width":100,"height":80}}""", "7")
        idle()
        // The answer may arrive as evaluated script or as a loaded url, so both are searched.
        assertTrue(web(pageCore.pageWebView).run { lastEvaluatedJavascript.orEmpty() + lastLoadedUrl.orEmpty() }.contains("insertCamera:ok"))
        // The camera view's height comes from position.height, 80.
        assertEquals(80, pageCore.cameraLayout.getChildAt(0).layoutParams.height)
        assertEquals("cameraFrameListenerStart:ok", call(host, "cameraFrameListenerStart").getString("errMsg"))
        Thread.sleep(300)
        // Pushes one preview buffer of 640*480*3/2 = 460800 bytes, the size of a 4:2:0 YUV frame
        // at 640x480.
        shadowOf(pageCore.cameraLayout.camera).invokePreviewCallback(ByteArray(640 * 480 * 3 / 2))
        waitFor { web(host.appService).lastEvaluatedJavascript.orEmpty().startsWith("ServiceJSBridge.subscribeHandler(\"cameraFrameListener\", ") }
        val url = Uri.parse(JSONObject(web(host.appService).lastEvaluatedJavascript!!.substringAfter(", ").substringBeforeLast(", ").let { JSONArray("[$it]").getString(0) }).getString("url"))
        // The event reports width 640 and length 640*480*4 = 1228800, so the listener handled four
        // bytes per pixel, not the preview buffer's size.
        assertEquals(listOf("640", (640 * 480 * 4).toString()), listOf("width", "length").map { url.getQueryParameter(it) })
    }
}
