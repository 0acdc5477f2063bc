/*
 * Converts paths to file URLs, reads text files, and extracts zip archives.
 */
package com.syvonix.lib.applet.utils

import android.net.Uri
import java.io.File
import java.util.zip.ZipFile

object FileUtil {

    fun toFileUrl(path: String): String = Uri.fromFile(File(path)).toString()

    // A missing file reads as "".
    fun readContent(file: File): String = if (file.exists()) file.readText() else ""

    /**
     * Only file entries are written, each after its parent folders are made; existing files are
     * overwritten.
     */
    fun unzip(zip: File, dir: File) {
        ZipFile(zip).use { archive ->
            archive.entries().asSequence().filterNot { it.isDirectory }.forEach { entry ->
                val target = File(dir, entry.name)
                target.parentFile?.mkdirs()
                archive.getInputStream(entry).use { input -> target.outputStream().use { input.copyTo(it) } }
            }
        }
    }
}
