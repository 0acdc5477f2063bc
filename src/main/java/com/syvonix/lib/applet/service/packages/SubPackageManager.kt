/*
 * Finds a page's sub-package by path prefix in host.finAppInfo.packages. Readiness is a flag set
 * by loadAllPackages and read across threads.
 */
package com.syvonix.lib.applet.service.packages

import android.app.Activity
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.rest.model.Package

/**
 * The applet's sub-packages: which one holds a page, and whether all are loaded.
 */
class SubPackageManager(private val activity: Activity, private val host: Host) {

    @Volatile
    private var packagesReady = false

    fun isPackagesReady() = packagesReady

    /**
     * Leading slashes are stripped, so "/pkgA/index" matches a package named "pkgA". The first
     * match wins, and nameless packages are skipped.
     */
    fun findPackage(path: String): Package? =
        host.finAppInfo.packages?.firstOrNull { !it.name.isNullOrEmpty() && path.trimStart('/').startsWith(it.name) }

    fun loadPackageForPath(path: String) {
        // Only logs the resolved package.
        FLog.d(TAG, "loadPackageForPath $path -> ${findPackage(path)?.name}")
    }

    fun loadAllPackages() {
        // Stays false when there are no packages.
        packagesReady = !host.finAppInfo.packages.isNullOrEmpty()
    }

    companion object {
        private const val TAG = "SubPackageManager"
    }
}
