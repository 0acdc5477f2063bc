/*
 * Reads the host app's label, package name, version name and version code from PackageManager, and
 * adds the SDK version.
 */
package com.syvonix.lib.applet.support.supervise

import android.content.Context
import android.os.Build
import com.syvonix.lib.applet.utils.AppUtils

/**
 * The supervision (filing) info of the app that embeds the applet, read from its own package.
 */
class SuperviseInfoCollector(private val context: Context) {

    data class SuperviseInfo(
        val appName: String,
        val packageName: String,
        val versionName: String,
        val versionCode: Long,
        val sdkVersion: String
    )

    fun collect(): SuperviseInfo {
        val pm = context.packageManager
        val info = pm.getPackageInfo(context.packageName, 0)
        @Suppress("DEPRECATION")
        val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode else info.versionCode.toLong()
        /**
         * A null versionName becomes empty text.
         */
        return SuperviseInfo(
            context.applicationInfo.loadLabel(pm).toString(),
            context.packageName,
            info.versionName.orEmpty(),
            versionCode,
            AppUtils.getSdkVersion()
        )
    }
}
