/*
 * Reads the captured file path from a result intent, where a null intent or a missing photoPath
 * extra gives null.
 */
package com.syvonix.lib.applet.dialog.media.camera.result

import android.content.Intent

object PhotoPicker {

    const val EXTRA_PHOTO_PATH = "photoPath"

    class Photo(val path: String)

    fun getPhoto(intent: Intent?): Photo? = intent?.getStringExtra(EXTRA_PHOTO_PATH)?.let { Photo(it) }
}
