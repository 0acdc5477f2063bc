/*
 * Deletes a file or a whole folder tree, returning false when anything remains.
 */
package com.syvonix.lib.applet.utils

import java.io.File

object FileUtils {

    @JvmStatic
    fun delete(path: String): Boolean = File(path).deleteRecursively()
}
