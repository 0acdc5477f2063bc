/*
 * Shows the decoded image above a Done button. done optionally crops the image, saves the result
 * as a JPEG and returns its path.
 */
package com.syvonix.lib.applet.modules.mediaviewer

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import com.syvonix.lib.applet.R
import java.io.File

/**
 * Shows "filePath"; Done writes it into "imgFileCacheDir" ("fixedCrop": centre-cropped to
 * "imgCropScale" w:h) and returns the new file as "filePath".
 */
class ImageEditeActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If the file is missing or cannot be decoded, the screen closes at once and keeps the
        // default cancelled result.
        val bitmap = BitmapFactory.decodeFile(intent.getStringExtra("filePath")) ?: return finish()
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(ImageView(context).apply { setImageBitmap(bitmap) }, LinearLayout.LayoutParams(-1, 0, 1f))
            addView(Button(context).apply {
                setText(R.string.fin_applet_done)
                setOnClickListener { done(bitmap) }
            })
        })
    }

    fun done(bitmap: Bitmap) {
        val result = if (intent.getStringExtra("imgEditeMode") == "fixedCrop") crop(bitmap) else bitmap
        // Without imgFileCacheDir the activity's own cache directory is used, and mkdirs creates
        // any missing parents.
        val dir = File(intent.getStringExtra("imgFileCacheDir") ?: cacheDir.path).apply { mkdirs() }
        val file = File(dir, "tmp_edit_${System.currentTimeMillis()}.jpg")
        file.outputStream().use { result.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        setResult(RESULT_OK, Intent().putExtra("filePath", file.path))
        finish()
    }

    private fun crop(bitmap: Bitmap): Bitmap {
        // Any scale other than exactly two positive numbers falls back to 1:1. Examples are
        // "3:4:5", "0:1" or a missing extra, which splits to one empty piece.
        val (w, h) = intent.getStringExtra("imgCropScale").orEmpty().split(':').mapNotNull { it.toFloatOrNull() }
            .takeIf { it.size == 2 && it[0] > 0 && it[1] > 0 } ?: listOf(1f, 1f)
        // Takes the widest w:h box that fits. A 1000x800 image at "16:9" gives width min(1000,
        // 1422.2) = 1000 and height 562, cut from offsets (0, 119); at "1:1" it gives 800x800 from
        // (100, 0).
        val width = minOf(bitmap.width.toFloat(), bitmap.height * w / h).toInt()
        val height = (width * h / w).toInt()
        return Bitmap.createBitmap(bitmap, (bitmap.width - width) / 2, (bitmap.height - height) / 2, width, height)
    }
}
