/*
 * Creates a folder path when it is missing, and formats the current time with a given pattern.
 */
package com.syvonix.mop.plugins.common.recorder.utils

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

object DateUtils {

    fun createDir(dir: String): Boolean = File(dir).let { it.isDirectory || it.mkdirs() }

    fun format(format: SimpleDateFormat): String = format.format(Date())
}
