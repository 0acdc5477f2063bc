/*
 * A config holds the source URI and the output path. compress wraps the config in a compressor
 * whose execute copies the bytes and returns true, or false on any failure, such as a source that
 * cannot be opened.
 */
package com.syvonix.lib.applet.video.compress

import android.content.Context
import android.net.Uri
import java.io.File

class VideoCompressConfigs(val source: Uri, val outputPath: String) {
    companion object {
        fun build(context: Context, source: Uri, outputPath: String) = VideoCompressConfigs(source, outputPath)
    }
}

/**
 * Writes the source video to the output path as it is (no re-encoding is available here).
 */
class VideoCompressor private constructor(private val context: Context, private val configs: VideoCompressConfigs) {

    fun execute(): Boolean = runCatching {
        // Overwrites any existing file at the output path.
        context.contentResolver.openInputStream(configs.source)!!.use { input -> File(configs.outputPath).outputStream().use { input.copyTo(it) } }
        true
    }.getOrDefault(false)

    companion object {
        fun compress(context: Context, configs: VideoCompressConfigs) = VideoCompressor(context, configs)
    }
}
