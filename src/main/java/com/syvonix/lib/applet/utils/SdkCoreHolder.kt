/*
 * Holds one lazily built FinClipSDKCoreManager; innerApi and sdkCoreManager both return that same
 * instance.
 */
package com.syvonix.lib.applet.utils

import com.syvonix.finclip.sdkcore.manager.FinClipSDKCoreManager

object SdkCoreHolder {

    val core: FinClipSDKCoreManager by lazy { FinClipSDKCoreManager() }

    fun innerApi(): FinClipSDKCoreManager = core

    fun sdkCoreManager(): FinClipSDKCoreManager = core
}
