/*
 * Exercises the applet recorder end to end: recorderManager bridge calls start, pause, resume and
 * stop a recorder that reads from Robolectric's AudioRecord. The test checks the replies, the
 * events sent back, the capsule mark and the bytes written to the temp file. Audio comes from the
 * fed buffer, which setUp plugs in as the AudioRecord source and feed appends to. ScriptsWebView
 * captures every evaluated script, and record and events parse replies and onRecorderManager
 * events out of that list. tearDown stops the shared RecordHelper and waits for IDLE so no
 * recording outlives its test.
 */
package com.syvonix.lib.applet.record

import android.Manifest
import android.util.Base64
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.TextView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.TestApplets.app
import com.syvonix.lib.applet.TestApplets.bindMainProcessService
import com.syvonix.lib.applet.TestApplets.bridge
import com.syvonix.lib.applet.TestApplets.idle
import com.syvonix.lib.applet.TestApplets.offlineApplet
import com.syvonix.lib.applet.TestApplets.open
import com.syvonix.lib.applet.TestApplets.waitFor
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.permission.PermissionFragment
import com.syvonix.mop.plugins.apis.media.RecordManagerPlugin
import com.syvonix.mop.plugins.externallibs.recorderlib.recorder.RecordHelper
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowWebView
import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Shadows WebView so each evaluated script is kept, in order, in scripts, while still running the
 * normal shadow behavior.
 */
@Implements(WebView::class)
class ScriptsWebView : ShadowWebView() {
    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts += script
        super.evaluateJavascript(script, callback)
    }

    companion object {
        /**
         * Shared by all WebView instances and kept across tests, so setUp clears it; the
         * copy-on-write list lets the test thread read it while other threads append.
         */
        val scripts = CopyOnWriteArrayList<String>()
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ScriptsWebView::class])
class RecordTest {

    private lateinit var host: AppHost
    /**
     * Bytes handed to the recorder. read counts how many it has taken so far, and drained turns
     * true only when a read finds nothing left. All three are accessed only while holding the lock
     * on fed.
     */
    private val fed = ByteArrayOutputStream()
    private var read = 0
    private var drained = true

    @Before
    fun setUp() {
        ScriptsWebView.scripts.clear()
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            // Copies at most sizeInBytes of the bytes not yet read; with 3000 fed and 1000 already
            // read, a request for 2048 gets 2000. An empty read sleeps 2 ms so the recorder thread
            // does not spin.
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                val n = synchronized(fed) {
                    minOf(sizeInBytes, fed.size() - read).also { fed.toByteArray().copyInto(audioData, offsetInBytes, read, read + it); read += it; drained = it == 0 }
                }
                if (n == 0) Thread.sleep(2)
                return n
            }
        })
        // The package must list RECORD_AUDIO among its requested permissions as well as have it
        // granted; theScopeAndThePermissionGuardStart clears that list to reach the "not allowed"
        // failure.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).requestedPermissions = arrayOf(Manifest.permission.RECORD_AUDIO)
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        bindMainProcessService()
        FinAppClient.init(app, FinAppConfig(), null)
        FinAppClient.registerPlugin(::RecordManagerPlugin)
        host = open(offlineApplet()).getAppHost()
        // Grants scope.record up front so start is not held up by a scope prompt.
        AppletScopeManager(app, host.appId).authResultCallback("scope.record", true)
    }

    @After
    fun tearDown() {
        // RecordHelper is a singleton, so a recording left running would carry into the next test.
        RecordHelper.getInstance().stop()
        waitFor { RecordHelper.getInstance().status == RecordHelper.Status.IDLE }
    }

    /**
     * Waits until the recorder has read the bytes and come back for more.
     */
    private fun feed(bytes: ByteArray, wait: Boolean = true) {
        synchronized(fed) { fed.write(bytes); drained = false }
        if (wait) waitFor { synchronized(fed) { drained } }
    }

    /**
     * Bytes count up from value and wrap around the byte range, so any reordered, lost or
     * duplicated chunk breaks the array comparisons.
     */
    private fun samples(size: Int, value: Int) = ByteArray(size) { (value + it).toByte() }

    private fun record(method: String, data: String = "{}"): JSONObject {
        // Sends one recorderManager call with callback id cb, then takes the latest reply for cb
        // and removes it so a later call cannot pick up a stale reply. The JSON is the text after
        // the first ", " without the closing parenthesis.
        bridge(host).invokeHandler("recorderManager", """{"method":"$method","data":$data}""", "cb")
        idle()
        val answer = ScriptsWebView.scripts.last { it.startsWith("ServiceJSBridge.invokeCallbackHandler(\"cb\", ") }
        ScriptsWebView.scripts.remove(answer)
        return JSONObject(answer.substringAfter(", ").removeSuffix(")"))
    }

    /**
     * Each event script carries its payload as a JSON string literal between the first and last ",
     * ". Wrapping that in brackets lets JSONArray unescape it before it is parsed as an object.
     * The result keeps the order in which scripts were evaluated.
     */
    private fun events(method: String? = null) = ScriptsWebView.scripts
        .filter { it.startsWith("ServiceJSBridge.subscribeHandler(\"onRecorderManager\", ") }
        .map { JSONObject(JSONArray("[" + it.substringAfter(", ").substringBeforeLast(", ") + "]").getString(0)) }
        .filter { method == null || it.getString("method") == method }

    private fun stopped(): JSONObject {
        // onStop may arrive after stop has already replied, hence the wait; single also asserts
        // that only one stop event was sent.
        waitFor { events("onStop").isNotEmpty() }
        return events("onStop").single().getJSONObject("data")
    }

    private fun file(tempFilePath: String) = File(host.appConfig.getLocalFileAbsolutePath(app, tempFilePath))

    /**
     * The capsule mark that is visible while recording is active.
     */
    private val capsuleMark get() = host.capsuleView.findViewById<TextView>(R.id.fin_applet_capsule_using)

    @Test
    fun startPauseResumeStopRecordsTheFedSamplesIntoAWavFile() {
        assertEquals("recorderManager:ok", record("start", """{"format":"wav","sampleRate":8000,"numberOfChannels":1}""").getString("errMsg"))
        assertEquals(View.VISIBLE, capsuleMark.visibility)
        assertEquals("record", capsuleMark.text)
        val first = samples(3000, 1)
        feed(first)
        // The 500 bytes fed while paused must not reach the file.
        assertEquals("recorderManager:ok", record("pause").getString("errMsg"))
        assertEquals(View.GONE, capsuleMark.visibility)
        feed(samples(500, 9))
        assertEquals("recorderManager:ok", record("resume").getString("errMsg"))
        val second = samples(1000, 5)
        feed(second)
        assertEquals("recorderManager:ok", record("stop").getString("errMsg"))
        val stop = stopped()
        assertEquals(listOf("onStart", "onPause", "onResume", "onStop"), events().map { it.getString("method") })
        assertEquals(View.GONE, capsuleMark.visibility)
        // Only the 3000 + 1000 recorded bytes count. At 8000 Hz mono with a byte rate of 16000 per
        // second (two bytes per sample), 4000 bytes last 250 ms.
        assertEquals(250, stop.getLong("duration"))
        val path = stop.getString("tempFilePath")
        val bytes = file(path).readBytes()
        assertEquals(stop.getLong("fileSize"), bytes.size.toLong())
        val header = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
        assertEquals("RIFF", String(bytes, 0, 4))
        // The RIFF size field is the 36 header bytes after it plus 4000 data bytes, and the data
        // after the 44-byte header is exactly the samples fed outside the pause.
        assertEquals(36 + 4000, header.getInt(4))
        assertEquals("WAVEfmt ", String(bytes, 8, 8))
        assertEquals(listOf(1, 1), listOf(header.getShort(20).toInt(), header.getShort(22).toInt()))
        assertEquals(listOf(8000, 16000), listOf(header.getInt(24), header.getInt(28)))
        assertEquals("data", String(bytes, 36, 4))
        assertEquals(4000, header.getInt(40))
        assertArrayEquals(first + second, bytes.copyOfRange(44, bytes.size))
        // The name is tmp_record_, then eight digits, then three two-digit groups, with the format
        // as extension.
        assertEquals(true, path.matches(Regex("finfile://tmp_record_\\d{8}_\\d\\d_\\d\\d_\\d\\d\\.wav")))
    }

    @Test
    fun framesOfFrameSizeKilobytesReachTheApplet() {
        record("start", """{"format":"PCM","sampleRate":8000,"numberOfChannels":1,"frameSize":1}""")
        val fedSamples = samples(10000, 3)
        feed(fedSamples)
        record("stop")
        stopped()
        val frames = events("onFrameRecorded").map { it.getJSONObject("data") }
        // The 10000 fed bytes arrive as frames of 4000, 4000 and 2000 bytes, and only the last is
        // flagged isLastFrame; joined in order, they give the fed bytes back.
        assertEquals(listOf(false, false, true), frames.map { it.getBoolean("isLastFrame") })
        // Frame bytes travel as base64 in the first entry of __nativeBuffers__.
        val buffers = frames.map { Base64.decode(it.getJSONArray("__nativeBuffers__").getJSONObject(0).getString("base64"), Base64.NO_WRAP) }
        assertEquals(listOf(4000, 4000, 2000), buffers.map { it.size })
        assertArrayEquals(fedSamples, buffers.reduce { a, b -> a + b })
    }

    @Test
    fun theDurationEndsTheRecordingByItself() {
        record("start", """{"format":"pcm","sampleRate":8000,"numberOfChannels":2,"duration":100}""")
        val fedSamples = samples(4000, 7)
        // No waiting here: the recorder must stop on its own once the duration is reached, with
        // fed bytes still unread.
        feed(fedSamples, wait = false)
        val stop = stopped()
        assertEquals(100, stop.getLong("duration"))
        // 8000 Hz, two channels and two bytes per sample make 32000 bytes per second, so 100 ms
        // keeps the first 3200 of the 4000 fed bytes.
        assertArrayEquals(fedSamples.copyOf(3200), file(stop.getString("tempFilePath")).readBytes())
        // A new start succeeding shows the recorder returned to idle after stopping on its own.
        assertEquals("recorderManager:ok", record("start", """{"format":"wav"}""").getString("errMsg"))
    }

    @Test
    fun anUnlistedFormatRecordsMp3Frames() {
        record("start", """{"format":"ogg","sampleRate":16000,"numberOfChannels":1}""")
        feed(samples(16000, 7))
        record("stop")
        val path = stopped().getString("tempFilePath")
        val bytes = file(path).readBytes()
        // An unrecognized format falls back to mp3. The file gets the .mp3 extension and the two
        // leading bytes checked here, and 16000 fed bytes shrink to between 1000 and 16000.
        assertEquals(true, path.endsWith(".mp3"))
        assertEquals(listOf(0xFF, 0xF3), bytes.take(2).map { it.toInt() and 0xFF })
        assertEquals(true, bytes.size in 1000..16000)
    }

    @Test
    fun aacGoesThroughTheEncoderIntoAdtsFrames() {
        record("start", """{"format":"aac","sampleRate":8000,"numberOfChannels":1}""")
        val fedSamples = samples(4000, 7)
        feed(fedSamples)
        record("stop")
        val bytes = file(stopped().getString("tempFilePath")).readBytes()
        val payload = ByteArrayOutputStream()
        var at = 0
        // Walks the file frame by frame. Each frame starts with the same three bytes, and its
        // total length is 13 bits: the low 2 bits of byte 3, all of byte 4 and the top 3 bits of
        // byte 5. Its payload follows a 7-byte header.
        while (at < bytes.size) {
            assertEquals(listOf(0xFF, 0xF1, 0x6C), bytes.slice(at..at + 2).map { it.toInt() and 0xFF })
            val length = (bytes[at + 3].toInt() and 3 shl 11) or (bytes[at + 4].toInt() and 0xFF shl 3) or (bytes[at + 5].toInt() and 0xFF shr 5)
            payload.write(bytes, at + 7, length - 7)
            at += length
        }
        // Robolectric's codec hands its input back unchanged.
        assertArrayEquals(fedSamples, payload.toByteArray())
    }

    @Test
    fun callsOutOfTurnAndBadOptionsFail() {
        // Stop, pause and resume before any start fail, and so does an unknown method; only those
        // three and the failed start also post onError, as the list below requires.
        assertEquals("recorderManager:fail", record("stop").getString("errMsg"))
        assertEquals("recorderManager:fail", record("pause").getString("errMsg"))
        assertEquals("recorderManager:fail", record("resume").getString("errMsg"))
        assertEquals("recorderManager:fail", record("rewind").getString("errMsg"))
        // A zero duration is refused, and this reply carries the bare message without the
        // recorderManager prefix.
        assertEquals("start record fail", record("start", """{"duration":0}""").getString("errMsg"))
        assertEquals(listOf("operateRecorder:fail stop record fail", "operateRecorder:fail pause record fail",
            "operateRecorder:fail resume record fail", "operateRecorder:fail start record fail"),
            events("onError").map { it.getJSONObject("data").getString("errMsg") })

        record("start", """{"format":"wav"}""")
        // A second start while recording is refused; tearDown stops the first one.
        assertEquals("audio is recording, don't start record again", record("start").getString("errMsg"))
    }

    @Test
    fun theScopeAndThePermissionGuardStart() {
        val scopes = AppletScopeManager(app, host.appId)
        // Denying the scope alone is enough to refuse start; it is granted again before the
        // permission cases.
        scopes.authResultCallback("scope.record", false)
        assertEquals("auth deny", record("start").getString("errMsg"))
        assertEquals(103, events("onError").single().getJSONObject("data").getInt("errno"))
        scopes.authResultCallback("scope.record", true)

        // With the permission denied at runtime, the reply waits on a PermissionFragment. The call
        // is sent directly, and -1 (PERMISSION_DENIED) is delivered to that fragment before the
        // reply is looked up among all captured scripts.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        bridge(host).invokeHandler("recorderManager", """{"method":"start","data":{}}""", "cb")
        idle()
        val fragment = host.activity.fragmentManager.fragments.filterIsInstance<PermissionFragment>().single()
        fragment.onRequestPermissionsResult(0x7e1, arrayOf(Manifest.permission.RECORD_AUDIO), intArrayOf(-1))
        idle()
        assertEquals("recorderManager:fail permission not granted android.permission.RECORD_AUDIO",
            JSONObject(ScriptsWebView.scripts.last { it.contains("invokeCallbackHandler") }.substringAfter(", ").removeSuffix(")")).getString("errMsg"))

        scopes.authResultCallback("scope.record", true)
        // With RECORD_AUDIO no longer among the requested permissions, start fails without asking,
        // and the recorder stays IDLE.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).requestedPermissions = arrayOf()
        assertEquals("recorderManager:fail applet is not allowed the permission", record("start").getString("errMsg"))
        assertEquals(RecordHelper.Status.IDLE, RecordHelper.getInstance().status)
    }
}
