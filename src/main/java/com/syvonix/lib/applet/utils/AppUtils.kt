/*
 * Reports the SDK version string, which is fixed in code.
 */
package com.syvonix.lib.applet.utils

object AppUtils {

    private const val SDK_VERSION = "1.0.0"

    @JvmStatic
    fun getSdkVersion(): String = SDK_VERSION
}
