package com.syvonix.lib.applet.api

import android.content.Intent
import com.syvonix.lib.applet.api.device.AccelerometerApi
import com.syvonix.lib.applet.api.device.AccessibilityApi
import com.syvonix.lib.applet.api.device.CompassApi
import com.syvonix.lib.applet.api.device.SystemInfoApi
import com.syvonix.lib.applet.api.device.VibrateApi
import com.syvonix.lib.applet.api.interaction.AlertApi
import com.syvonix.lib.applet.api.interaction.ButtonApi
import com.syvonix.lib.applet.api.interaction.KeyboardApi
import com.syvonix.lib.applet.api.memory.MemoryWarningModule
import com.syvonix.lib.applet.api.menu.MenuButtonRectApi
import com.syvonix.lib.applet.api.network.BackgroundFetchApi
import com.syvonix.lib.applet.api.network.LocalIpApi
import com.syvonix.lib.applet.api.remotedebug.RemoteDebugApi
import com.syvonix.lib.applet.api.supervise.SuperviseInfoApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.lifecycle.LifecycleObserver
import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.modules.log.FLog
import org.json.JSONObject

/**
 * The registry of the applet's native APIs: finds the API of a name, runs the call and answers it
 * through the caller's callback, and passes lifecycle and activity results on to the APIs.
 */
class ApisManager(val host: AppHost) : LifecycleObserver {

    private val apis = HashMap<String, BaseApi>()

    private val pendingResults = HashMap<Int, Pair<BaseApi, ICallback>>()

    private var nextRequestCode = REQUEST_CODE_BASE

    init {
        listOf(
            AccelerometerApi(host), CompassApi(host), AccessibilityApi(host.activity), SystemInfoApi(host),
            VibrateApi(host.activity), AlertApi(host), KeyboardApi(host), ButtonApi(host), MemoryWarningModule(host),
            MenuButtonRectApi(host), LocalIpApi(host.activity), BackgroundFetchApi(host), RemoteDebugApi(host),
            SuperviseInfoApi(host)
        ).forEach { api -> api.apis().forEach { apis[it] = api } }
        host.lifecycleRegistry.addObserver(this)
    }

    /**
     * Runs an asynchronous call on the main thread; an unknown name fails at once.
     */
    fun invoke(event: String, params: String?, callback: ICallback) {
        val api = apis[event] ?: return callback.onFail(apiFail(event, "api not found"))
        val param = runCatching { JSONObject(params ?: "{}") }.getOrElse { return callback.onFail(apiFail(event, "invalid params")) }
        host.activity.runOnUiThread {
            api.invoke(event, param, object : ICallback by callback {
                override fun startActivity(intent: Intent) {
                    val requestCode = nextRequestCode++
                    pendingResults[requestCode] = api to callback
                    host.activity.startActivityForResult(intent, requestCode)
                }
            })
        }
    }

    /**
     * Runs the synchronous half of a SyncApi on the calling thread and returns its JSON text.
     */
    fun invokeSync(event: String, params: String?): String {
        val api = apis[event] as? SyncApi ?: return apiFailString(event, "api not found")
        val param = runCatching { JSONObject(params ?: "{}") }.getOrElse { return apiFailString(event, "invalid params") }
        return api.invoke(event, param) ?: apiFailString(event)
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        pendingResults.remove(requestCode)?.let { (api, callback) -> api.onActivityResult(requestCode, resultCode, data, callback) }
            ?: FLog.d(TAG, "no API waits for request $requestCode")
    }

    override fun onPause() = apis.values.toSet().forEach { it.onPause() }

    override fun onResume() = apis.values.toSet().forEach { it.onResume() }

    override fun onDestroy() = apis.values.toSet().forEach { it.onDestroy() }

    companion object {
        private const val TAG = "ApisManager"
        private const val REQUEST_CODE_BASE = 0x4000
    }
}
