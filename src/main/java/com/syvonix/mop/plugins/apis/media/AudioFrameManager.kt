/*
 * Each write adds recorded bytes. Bytes that do not fill a whole frame wait in pending for the
 * next write, and the write with isLast flushes the rest as the last frame. write and reset lock
 * on the manager.
 */
package com.syvonix.mop.plugins.apis.media

import android.os.Handler
import android.os.Looper
import android.util.Base64
import com.syvonix.lib.applet.main.host.Host
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayOutputStream

/**
 * Cuts the recorded bytes into frames of bytePerFrame and sends each to the applet as
 * onRecorderManager onFrameRecorded {frameBuffer (ArrayBuffer), isLastFrame}.
 */
class AudioFrameManager(private val host: Host) {

    private val main = Handler(Looper.getMainLooper())
    private val pending = ByteArrayOutputStream()

    @Synchronized
    fun reset() = pending.reset()

    @Synchronized
    fun write(bytes: ByteArray?, bytePerFrame: Long, isLast: Boolean) {
        bytes?.let { pending.write(it) }
        val all = pending.toByteArray().also { pending.reset() }
        val size = bytePerFrame.toInt()
        var offset = 0
        // A full frame that would end the data on the last write is held back so it goes out
        // flagged last. E.g. with 4-byte frames, 10 bytes and isLast, two 4-byte frames are sent,
        // then the final 2 bytes go out with isLastFrame true. With 8 bytes, the second frame is
        // the last.
        while (size > 0 && all.size - offset >= size && !(isLast && all.size - offset == size)) {
            send(all.copyOfRange(offset, offset + size), false)
            offset += size
        }
        if (!isLast) pending.write(all, offset, all.size - offset) else if (offset < all.size) send(all.copyOfRange(offset, all.size), true)
    }

    fun release() {
        reset()
        main.removeCallbacksAndMessages(null)
    }

    private fun send(frame: ByteArray, isLast: Boolean) {
        val data = JSONObject().put("isLastFrame", isLast).put("__nativeBuffers__",
            JSONArray().put(JSONObject().put("key", "frameBuffer").put("base64", Base64.encodeToString(frame, Base64.NO_WRAP))))
        val event = Runnable { host.sendToServiceJSBridge("onRecorderManager", JSONObject().put("method", "onFrameRecorded").put("data", data).toString()) }
        // Sent at once on the main thread, else posted; release drops posted events that have not
        // run yet.
        if (Looper.myLooper() == main.looper) event.run() else main.post(event)
    }
}
