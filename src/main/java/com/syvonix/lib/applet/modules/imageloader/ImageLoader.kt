/*
 * Both load overloads go through fetch. fetch names the cache file with MD5Utils.getMD5String of
 * the URL and downloads it on a shared cached thread pool only when it is missing, then reports
 * the file. The bitmap overload decodes that file and fails when decoding returns null.
 */
package com.syvonix.lib.applet.modules.imageloader

import android.content.Context
import android.graphics.BitmapFactory
import com.syvonix.lib.applet.utils.MD5Utils
import java.io.File
import java.net.URL
import java.util.concurrent.Executors

/**
 * Downloads images once into the cache directory and hands back the file or the decoded bitmap.
 */
class ImageLoader private constructor(private val context: Context) {

    private val cacheDir = File(context.cacheDir, "fin_images")

    fun load(url: String?, callback: FileCallback) {
        fetch(url, callback::onLoadSuccess, callback::onLoadFailure)
    }

    fun load(url: String?, callback: BitmapCallback) {
        fetch(url, { file ->
            BitmapFactory.decodeFile(file.absolutePath)?.let(callback::onLoadSuccess) ?: callback.onLoadFailure()
        }, callback::onLoadFailure)
    }

    private fun fetch(url: String?, onFile: (File) -> Unit, onFailure: () -> Unit) {
        // A null or blank URL fails at once on the caller's thread; every other result arrives on
        // a pool thread.
        if (url.isNullOrBlank()) {
            onFailure()
            return
        }
        executor.execute {
            val file = File(cacheDir, MD5Utils.getMD5String(url))
            // An existing file counts as cached and is not downloaded again. A failed download
            // deletes the file it was writing, so the next call retries.
            val loaded = file.exists() || runCatching {
                cacheDir.mkdirs()
                URL(url).openStream().use { input -> file.outputStream().use { input.copyTo(it) } }
            }.onFailure { file.delete() }.isSuccess
            if (loaded) onFile(file) else onFailure()
        }
    }

    companion object {
        private val executor = Executors.newCachedThreadPool()

        @Volatile
        private var instance: ImageLoader? = null

        fun get(context: Context) = synchronized(this) {
            instance?.takeIf { it.context === context.applicationContext } ?: ImageLoader(context.applicationContext).also { instance = it }
        }
    }
}
