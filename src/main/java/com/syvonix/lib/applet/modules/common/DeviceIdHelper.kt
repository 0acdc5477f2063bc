/*
 * Reads the Android ID from system settings on every access and returns an empty string when that
 * value is null.
 */
package com.syvonix.lib.applet.modules.common

import android.annotation.SuppressLint
import android.app.Application
import android.provider.Settings

class DeviceIdHelper(private val application: Application) {

    @get:SuppressLint("HardwareIds")
    val deviceId: String
        get() = Settings.Secure.getString(application.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
}
