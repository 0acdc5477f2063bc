/*
 * Builds the applet code folder filesDir/applet/<store>/<framework version>/<appId>; a null part
 * appears as "null" in the path.
 */
package com.syvonix.lib.applet.utils

import android.content.Context
import java.io.File

object StorageUtil {

    const val ARCHIVE_SUFFIX = ".zip"

    fun getMiniAppSourceDir(context: Context, storeName: String?, frameworkVersion: String?, appId: String?): File =
        File(context.filesDir, "applet/$storeName/$frameworkVersion/$appId")
}
