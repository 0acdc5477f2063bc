/*
 * Delivers camera frames to the JS side in one of two modes chosen at start: with the async engine
 * each frame goes into the engine's frame buffer, otherwise it is appended to a temp cache file
 * and a URL giving its offset and length is queued and sent through the service bridge. All frame
 * work runs on a worker thread with its own Looper; onCameraFrame and stop only post messages to
 * its handler, and the stop marker (arg1 == -1) closes the stream and quits that Looper. start
 * must run before frames arrive, and frames posted before the worker has set frameHandler are
 * dropped. fetchFrame takes one queued URL at a time on its own thread.
 */
package com.syvonix.lib.applet.camera

import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.StatFs
import android.os.SystemClock
import android.support.v4.app.FragmentActivity
import com.syvonix.lib.applet.api.ApiHandler
import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.ext.screenOrientation
import com.syvonix.lib.applet.service.j2v8.J2V8AsyncEngine
import com.syvonix.lib.applet.service.j2v8.J2V8Engine
import com.syvonix.lib.applet.utils.FinFileResourceUtil
import com.syvonix.lib.applet.utils.ThreadUtils
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.LinkedBlockingDeque
import kotlin.concurrent.thread

internal class CameraFrameListener(private val host: Host, private val event: String) {

    /**
     * Set true only after the worker is launched; while true a second start returns at once, so no
     * second stream or worker is opened.
     */
    var isRecording: Boolean = false
        private set

    private val activity: FragmentActivity = host.activity

    /**
     * Entries of (url, width, height), filled by the worker in file mode and drained one per
     * fetchFrame call.
     */
    private val frameQueue = LinkedBlockingDeque<Triple<String, Int, Int>>()
    /**
     * Assigned on the worker thread once its Looper exists and nulled when the stop marker is
     * handled, so a null here makes frames and stop silently do nothing.
     */
    private var frameHandler: Handler? = null
    private var cacheFile: File? = null
    /**
     * Free space of the data partition when start ran; the worker rejects frames once the cache
     * file reaches half of it.
     */
    private var availableBytes: Long = 0L
    /**
     * Largest frame size seen so far in engine mode, so the engine buffer is only resized when a
     * frame exceeds it.
     */
    private var frameWidth = 0
    private var frameHeight = 0
    private var useEngineBuffer = false

    /**
     * Opened by start on the caller's thread but written and closed on the worker, hence volatile.
     */
    @Volatile
    private var outputStream: FileOutputStream? = null

    /**
     * Carries no members; it serves only as the Handler token for the delayed cache deletion.
     */
    companion object

    fun start() {
        if (isRecording) {
            return
        }

        // Fixed for this recording session; onCameraFrame branches on it, while the worker reads
        // the engine option again for each message.
        useEngineBuffer = host.getRuntimeConfig().getEngineOptions().isAsyncEngine()
        if (!useEngineBuffer) {
            val appConfig = host.appConfig
            val cacheFile = FinFileResourceUtil.getTempFinFile(
                activity, appConfig, "cameraframe.tmp"
            )
            // The stream opens in append mode and offsets come from the file length, so a stale
            // file would shift every offset. An empty file also lets the first frame get skip 0.
            // A deletion still pending from an earlier stop would remove this new file, so it is
            // dropped.
            ThreadUtils.getMainHandler().removeCallbacksAndMessages(CameraFrameListener)
            if (cacheFile.exists()) {
                cacheFile.delete()
            }
            outputStream = FileOutputStream(cacheFile, true)
            this@CameraFrameListener.cacheFile = cacheFile
            val dataDirectory = Environment.getDataDirectory()
            // Example: 8 GB free here means the cache may grow to 4 GB before frames are refused.
            availableBytes = StatFs(dataDirectory.absolutePath).availableBytes
            frameQueue.clear()
        }

        startWorkerThread()
        isRecording = true
    }

    fun stop() {
        // The marker is queued behind any pending frames, so those are still written before the
        // stream closes.
        frameHandler?.apply {
            val message = obtainMessage()
            message.arg1 = -1
            message.sendToTarget()
        }
        isRecording = false

        // Deletion waits one second instead of happening at once, giving the worker time to handle
        // the stop marker and close the stream. The companion is its token, so a later start of
        // any listener can drop it.
        ThreadUtils.getMainHandler().postAtTime({
            cacheFile?.delete()
        }, CameraFrameListener, SystemClock.uptimeMillis() + 1000)
    }

    fun onCameraFrame(rawFrame: ByteArray, width: Int, height: Int) {
        if (useEngineBuffer) {
            val j2V8Engine = host.getJSEngine() as J2V8Engine
            // Example: a 640x480 frame asks for 640*480*4 = 1,228,800 bytes, four per pixel; a
            // later 320x240 frame triggers no resize.
            if (width > frameWidth || height > frameHeight) {
                val size = width * height * 4
                j2V8Engine.ensureFrameBufferSize(size)
                frameWidth = width
                frameHeight = height
            }
        }

        frameHandler?.apply {
            val message = obtainMessage()
            message.obj = rawFrame
            message.data = Bundle().apply {
                putInt("width", width)
                putInt("height", height)
                // Orientation is read when the frame arrives, on the caller's thread, not when the
                // worker handles it.
                putInt("deviceOrientation", screenOrientation(activity))
            }
            message.sendToTarget()
        }
    }

    /**
     * Sends at most one frame to JS, then reports success to the callback on the UI thread only if
     * it is a RemovableCallback that has not been removed; the worker's own call passes null, so
     * only the frame is sent.
     */
    fun fetchFrame(callback: ICallback?) {
        thread {
            // Polls for up to 2 s (10 x 200 ms). If the queue is still empty, nothing is sent and
            // the thread ends.
            repeat(10) {
                if (frameQueue.isEmpty()) {
                    Thread.sleep(200L)
                }
            }
            val (url, width, height) = frameQueue.poll() ?: return@thread

            val responseJson = JSONObject().apply {
                put("url", url)
                put("width", width)
                put("height", height)
            }

            sendToJs(responseJson)
            activity.runOnUiThread {
                if (callback is ApiHandler.RemovableCallback<*> && !callback.isRemoved()) {
                    callback.onSuccess(apiOk("cameraFrameListenerRemove"))
                }
            }
        }
    }

    private fun startWorkerThread() {
        thread {
            // Gives the worker thread a Looper so the Handler below can be bound to it;
            // Looper.loop then blocks until the stop marker quits it.
            Looper.prepare()
            val workerLooper = Looper.myLooper() ?: return@thread
            frameHandler = object : Handler(workerLooper) {
                override fun handleMessage(msg: Message) {
                    if (msg.arg1 == -1) {
                        // After the engine buffer is cleared, the stream and handler fields are
                        // nulled before closing and quitting, so later messages and calls see them
                        // as gone.
                        if (host.getRuntimeConfig().getEngineOptions().isAsyncEngine()) {
                            val v8AsyncEngine = host.getJSEngine() as J2V8AsyncEngine
                            v8AsyncEngine.clearFrameBuffer()
                        }
                        outputStream?.apply {
                            outputStream = null
                            close()
                        }
                        frameHandler?.apply {
                            frameHandler = null
                            looper.quit()
                        }
                        return
                    }

                    val rawFrame = msg.obj as? ByteArray
                    val deviceOrientation = msg.data.getInt("deviceOrientation")
                    val width = msg.data.getInt("width")
                    val height = msg.data.getInt("height")

                    if (host.getRuntimeConfig().getEngineOptions().isAsyncEngine()) {
                        rawFrame?.apply {
                            writeFrameToEngine(this, width, height)
                        }
                    } else {
                        // Example: with 1,000,000 bytes available, once the file reaches 500,000
                        // bytes every further frame is dropped and only an error message goes to
                        // JS.
                        if ((cacheFile?.length() ?: 0L) >= availableBytes / 2) {
                            val responseJson = JSONObject().apply {
                                put("errMsg", "$event:fail frame cache is up to limit")
                            }
                            sendToJs(responseJson)
                            return
                        }

                        rawFrame?.apply {
                            outputStream?.write(this)
                            // Flushing first makes file.length include this frame, which the
                            // offset below depends on.
                            outputStream?.flush()

                            cacheFile?.let { file ->
                                // Offset of the frame just appended within the cache file
                                val skip = file.length() - size
                                val url = FinFileResourceUtil.createTempUrl(
                                    file, "skip" to skip.toString(),
                                    "length" to size.toString(),
                                    "deviceOrientation" to deviceOrientation.toString(),
                                    "originWidth" to width.toString(),
                                    "originHeight" to height.toString(),
                                    "width" to width.toString(),
                                    "height" to height.toString(),
                                    "event" to event
                                )
                                frameQueue.put(Triple(url, width, height))
                                // Only the first frame after start has offset 0 (e.g. 1000-byte
                                // frames give skips 0, 1000, 2000…), so it alone is fetched
                                // automatically; later frames wait for fetchFrame calls.
                                if (skip == 0L) {
                                    fetchFrame(null)
                                }
                            }
                        }
                    }
                }
            }
            Looper.loop()
        }
    }

    /**
     * A null frame is ignored, but the engine is still cast, so this is only valid in async-engine
     * mode.
     */
    private fun writeFrameToEngine(rawFrame: ByteArray?, width: Int, height: Int) {
        val v8AsyncEngine = host.getJSEngine() as J2V8AsyncEngine
        if (rawFrame != null) {
            v8AsyncEngine.writeFrameBuffer("camera", rawFrame, width, height)
        }
    }

    private fun sendToJs(responseJson: JSONObject) {
        // Both frame URLs and error messages go out under the same "cameraFrameListener" event
        // name.
        host.sendToServiceJSBridge("cameraFrameListener", responseJson.toString(), 0, null)
    }
}
