/*
 * Result callbacks for ImageLoader.load: success receives the cached file or its decoded bitmap,
 * and failure receives nothing.
 */
package com.syvonix.lib.applet.modules.imageloader

import android.graphics.Bitmap
import java.io.File

interface FileCallback {
    fun onLoadSuccess(file: File)
    fun onLoadFailure()
}

interface BitmapCallback {
    fun onLoadSuccess(r: Bitmap)
    fun onLoadFailure()
}
