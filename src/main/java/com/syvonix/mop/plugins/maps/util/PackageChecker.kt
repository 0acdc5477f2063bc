/*
 * Any failure of the package lookup, including an unknown name, counts as not installed.
 */
package com.syvonix.mop.plugins.maps.util

import android.content.pm.PackageManager

object PackageChecker {
    fun isPackageInstalled(packageName: String, packageManager: PackageManager) =
        runCatching { packageManager.getPackageInfo(packageName, 0) }.isSuccess
}
