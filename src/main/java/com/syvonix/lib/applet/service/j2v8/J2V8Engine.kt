/*
 * Holds one V8 array buffer for frames, enlarged on demand.
 */
package com.syvonix.lib.applet.service.j2v8

import com.eclipsesource.v8.V8
import com.eclipsesource.v8.V8ArrayBuffer

open class J2V8Engine(protected val runtime: V8) {

    protected var frameBuffer: V8ArrayBuffer? = null

    fun ensureFrameBufferSize(size: Int) {
        // The buffer only grows; a smaller request keeps the larger buffer.
        if ((frameBuffer?.limit() ?: 0) < size) {
            frameBuffer?.release()
            frameBuffer = V8ArrayBuffer(runtime, size)
        }
    }
}
