/*
 * Copies a frame's pixels into the shared V8 buffer and exposes it to scripts as a global object
 * with data, width and height.
 */
package com.syvonix.lib.applet.service.j2v8

import com.eclipsesource.v8.V8
import com.eclipsesource.v8.V8Object

class J2V8AsyncEngine(runtime: V8) : J2V8Engine(runtime) {

    fun writeFrameBuffer(name: String, bytes: ByteArray, width: Int, height: Int) {
        val buffer = frameBuffer ?: return
        // At most the buffer's limit is copied and extra bytes are dropped, so
        // ensureFrameBufferSize has to come first.
        buffer.clear().put(bytes, 0, minOf(bytes.size, buffer.limit()))
        val frame = V8Object(runtime).add("data", buffer).add("width", width).add("height", height)
        runtime.add(name, frame)
        frame.release()
    }

    fun clearFrameBuffer() {
        frameBuffer?.release()
        frameBuffer = null
    }
}
