package com.syvonix.lib.applet.utils

import android.net.Uri
import java.io.File

object FileUtil {

    fun toFileUrl(path: String): String = Uri.fromFile(File(path)).toString()

    // A missing file reads as "".
    fun readContent(file: File): String = if (file.exists()) file.readText() else ""
}
