// Stand-in for the camera screen of the EasyPhotos library (not available here): it asks the
// system camera for a photo or a video and returns the file written into "outputDir" as
// PhotoPicker's "photoPath" extra.
package com.syvonix.lib.applet.externallib.easyphotos.easyphotos.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.provider.MediaStore
import com.syvonix.lib.applet.dialog.media.camera.result.PhotoPicker
import java.io.File

class EasyCameraActivity : Activity() {

    private val video get() = intent.getStringExtra("mediaType") == "VIDEO"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) return
        val capture = if (video) {
            Intent(MediaStore.ACTION_VIDEO_CAPTURE).putExtra(MediaStore.EXTRA_DURATION_LIMIT, intent.getIntExtra("maxDuration", 10000) / 1000)
        } else Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        if (intent.getBooleanExtra("frontCamera", false)) capture.putExtra("android.intent.extras.CAMERA_FACING", 1)
        // This stub sends capture to the system camera app, while the EasyPhotos camera screen
        // records with its own in-app camera view.
        startActivityForResult(capture, 1)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val dir = File(intent.getStringExtra("outputDir") ?: cacheDir.path).apply { mkdirs() }
        val file = File(dir, "${if (video) "VID" else "IMG"}_${System.currentTimeMillis()}.${if (video) "mp4" else "jpg"}")
        // With no EXTRA_OUTPUT, the system camera returns only a small thumbnail bitmap in "data",
        // so the saved photo is that thumbnail.
        val saved = resultCode == RESULT_OK && runCatching {
            if (video) contentResolver.openInputStream(data!!.data!!)!!.use { input -> file.outputStream().use { input.copyTo(it) } }
            else file.outputStream().use { (data!!.extras!!.get("data") as Bitmap).compress(Bitmap.CompressFormat.JPEG, 90, it) }
        }.isSuccess
        if (saved) setResult(RESULT_OK, Intent().putExtra(PhotoPicker.EXTRA_PHOTO_PATH, file.path)) else setResult(RESULT_CANCELED)
        finish()
    }
}
