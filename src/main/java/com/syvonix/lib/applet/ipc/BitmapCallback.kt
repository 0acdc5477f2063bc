/*
 * Receives a captured bitmap, which may be null.
 */
package com.syvonix.lib.applet.ipc

import android.graphics.Bitmap

interface BitmapCallback {

    fun onCaptured(bitmap: Bitmap?)
}
