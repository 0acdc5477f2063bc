/*
 * Exposes device, window, app and authorization information and two system settings screens to
 * applet calls, and hands every data lookup to one lazily created SystemInfoHandler. Synchronous
 * events go through the two-argument invoke. It returns the handler's JSON serialized with an
 * errMsg of the form "<event>:ok", or null on failure. Callback events go through the
 * three-argument invoke. getRendererUserAgent is served on both paths. getSystemInfo has a
 * callback form and a separate getSystemInfoSync event.
 */
package com.syvonix.lib.applet.api.device

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import com.syvonix.lib.applet.api.SyncApi
import com.syvonix.lib.applet.api.cancelAsFail
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import org.json.JSONObject

class SystemInfoApi(host: Host) : SyncApi(host.activity) {

    /**
     * Built on first use, so constructing this API does not create the handler, and every wrapper
     * below then shares the one instance.
     */
    private val systemInfoHandler by lazy {
        SystemInfoHandler(host)
    }

    override fun apis(): Array<String> {
        return arrayOf("getSystemInfo",
                "getSystemInfoSync",
                "getSystemSetting",
                "getDeviceInfo",
                "getAppBaseInfo",
                "getRendererUserAgent",
                "getWindowInfo",
                "openAppAuthorizeSetting",
                "openSystemBluetoothSetting",
                "getAppAuthorizeSetting")
    }

    /**
     * Returns null both for events not matched here and when a wrapper catches a failure, so the
     * return value alone cannot tell those two cases apart.
     */
    override fun invoke(event: String, param: JSONObject): String? {
        return when (event) {
            "getSystemInfoSync" -> getSystemInfoSync()
            "getAppBaseInfo" -> getAppBaseInfo()
            "getRendererUserAgent" -> getRendererUserAgentResult()
            "getSystemSetting" -> getSystemSetting()
            "getDeviceInfo" -> getDeviceInfo()
            "getWindowInfo" -> getWindowInfo()
            "getAppAuthorizeSetting" -> getAppAuthorizeSetting()
            else -> null
        }
    }

    /**
     * Each synchronous wrapper follows this pattern: fetch the handler's JSONObject, add errMsg to
     * that same object (org.json put changes the receiver and returns it), then serialize it; any
     * Throwable is printed and turned into null.
     */
    private fun getAppAuthorizeSetting(): String? {
        return try {
            val resultData = systemInfoHandler.getAppAuthorizeSetting()
            val resJson = resultData?.put("errMsg", "getAppAuthorizeSetting:ok")
            resJson.toString()
        } catch (e: Throwable) {
            e.printStackTrace()
            null
        }
    }

    private fun getRendererUserAgentResult(): String? {
        return try {
            val result = systemInfoHandler.getRendererUserAgent()
            val resJson = result?.put("errMsg", "getRendererUserAgent:ok")
            resJson.toString()
        } catch (e: Throwable) {
            e.printStackTrace()
            null
        }

    }

    private fun getAppBaseInfo(): String? {
        return try {
            val result = systemInfoHandler.getAppBaseInfo()
            val resJson = result?.put("errMsg", "getAppBaseInfo:ok")
            resJson.toString()
        } catch (e: Throwable) {
            e.printStackTrace()
            null
        }
    }

    private fun getDeviceInfo(): String? {
        return try {
            val result = systemInfoHandler.getDeviceInfo()
            val resJson = result?.put("errMsg", "getDeviceInfo:ok")
            resJson.toString()
        } catch (e: Throwable) {
            e.printStackTrace()
            null
        }
    }

    private fun getSystemSetting(): String? {
        return try {
            val result = systemInfoHandler.getSystemSetting()
            val resJson = result?.put("errMsg", "getSystemSetting:ok")
            resJson.toString()
        } catch (e: Throwable) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Unlike the other wrappers, this one catches only Exception, so an Error thrown by the
     * handler propagates to the caller instead of becoming null.
     */
    private fun getSystemInfoSync(): String? {
        return try {
            val result = systemInfoHandler.getSystemInfo()
            val resJson = result?.put("errMsg", "getSystemInfoSync:ok")
            resJson.toString()
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    private fun getWindowInfo(): String? {
        return try {
            val result = systemInfoHandler.getWindowInfo()
            val resJson = result?.put("errMsg", "getWindowInfo:ok")
            resJson.toString()
        } catch (e: Throwable) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Events not matched here get no callback call at all; for example, "getWindowInfo" sent with
     * a callback only has a synchronous handler above.
     */
    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            "getSystemInfo" -> getSystemInfo(callback)
            "getRendererUserAgent" -> getRendererUserAgent(callback)
            "openSystemBluetoothSetting" -> openSystemBluetoothSetting(callback)
            "openAppAuthorizeSetting" -> openAppAuthorizeSetting(callback)
        }
    }

    /**
     * Success is reported right after the start request, without waiting for the settings screen
     * to close and with no try block around the start.
     */
    private fun openSystemBluetoothSetting(callback: ICallback) {
        val intent = Intent(Settings.ACTION_BLUETOOTH_SETTINGS)
        callback.startActivity(intent)
        callback.onSuccess(null)
    }

    private fun openAppAuthorizeSetting(callback: ICallback) {
        try {
            with(Intent()) {
                // NEW_TASK starts the settings screen in its own task, and the "package" URI built
                // from the running app's package name picks whose details page opens.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                data = Uri.fromParts("package", context.packageName, null)
                callback.startActivity(this)
            }
        } catch (e: Exception) {
            // Any Exception from building or starting the intent reports failure and returns
            // early, so onSuccess below runs only after the start call completed.
            callback.onFail()
            return
        }
        callback.onSuccess(null)
    }

    /**
     * A null handler result fails through cancelAsFail here, while getRendererUserAgent below uses
     * a plain onFail; neither callback path adds errMsg to a successful result, unlike the
     * synchronous wrappers.
     */
    private fun getSystemInfo(callback: ICallback) {
        val result = systemInfoHandler.getSystemInfo()
        if (result == null) {
            cancelAsFail(callback)
        } else {
            callback.onSuccess(result)
        }
    }

    private fun getRendererUserAgent(callback: ICallback) {
        val result = systemInfoHandler.getRendererUserAgent()
        if (result == null) {
            callback.onFail()
        } else {
            callback.onSuccess(result)
        }
    }

}
