/*
 * Plays short or long one-shot vibrations for applet calls once the VIBRATE permission is
 * confirmed, and reports the call as unauthorized otherwise. The Vibrator service is looked up
 * once, lazily, and both methods share it.
 */
package com.syvonix.lib.applet.api.device

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.os.VibrationEffect
import android.os.Vibrator
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.unauthorized
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.permission.isPermissionGranted
import org.json.JSONObject

class VibrateApi(val activity: Activity) : BaseApi(activity) {

    /**
     * Null when the service lookup throws or returns something that is not a Vibrator; callers use
     * a safe call, so vibration is then skipped while success is still reported.
     */
    private val vibrator by lazy {
        try {
            activity.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
        } catch (e: Throwable) {
            e.printStackTrace()
            null
        }
    }

    override fun apis(): Array<String> {
        return arrayOf("vibrateShort", "vibrateLong")
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            "vibrateShort" -> vibrateShort(param, callback)
            "vibrateLong" -> vibrateLong(param, callback)
        }
    }

    /**
     * The permission is checked at run time just below, which is why the lint warning for the
     * vibrate call is suppressed.
     */
    @SuppressLint("MissingPermission")
    private fun vibrateShort(param: JSONObject, callback: ICallback) {
        if (context.isPermissionGranted(Manifest.permission.VIBRATE)) {
            val type = param.optString("type")
            FLog.d("InnerApi", "vibrateShort $type")
            // Maps "type" onto the 1..255 amplitude scale: heavy is the full 255, medium 170 (two
            // thirds) and light 85 (one third); a missing or unknown type falls to the device
            // default.
            val amplitude = when (type) {
                "heavy" -> {
                    255
                }
                "medium" -> {
                    170
                }
                "light" -> {
                    85
                }
                else -> {
                    VibrationEffect.DEFAULT_AMPLITUDE
                }
            }
            // The short pulse lasts 150 ms at the chosen amplitude, against 400 ms at default
            // amplitude in vibrateLong.
            vibrator?.vibrate(VibrationEffect.createOneShot(150, amplitude))
            callback.onSuccess(null)
        } else {
            unauthorized(callback, "vibrateShort", arrayOf(Manifest.permission.VIBRATE))
        }
    }

    @SuppressLint("MissingPermission")
    private fun vibrateLong(param: JSONObject, callback: ICallback) {
        if (context.isPermissionGranted(Manifest.permission.VIBRATE)) {
            vibrator?.vibrate(VibrationEffect.createOneShot(400, VibrationEffect.DEFAULT_AMPLITUDE))
            callback.onSuccess(null)
        } else {
            unauthorized(callback, "vibrateLong", arrayOf(Manifest.permission.VIBRATE))
        }
    }
}
