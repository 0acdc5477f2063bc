/*
 * At construction the manager fills two name-to-handler maps, one for built-in BaseApi objects and
 * one for plugins made by FinAppClient's factories, and registers itself for host lifecycle
 * events. An asynchronous call prefers a plugin over a built-in API of the same name, parses its
 * params, then runs on the UI thread. A built-in API that starts an activity through its callback
 * gets a new request code. onActivityResult later uses that code to hand the result to the same
 * API and callback. Lifecycle events reach each distinct API object once.
 */
package com.syvonix.lib.applet.api

import android.content.Intent
import com.syvonix.lib.applet.api.canvas.CanvasModule
import com.syvonix.lib.applet.api.device.AccelerometerApi
import com.syvonix.lib.applet.api.media.AudioApi
import com.syvonix.lib.applet.api.media.CameraApi
import com.syvonix.lib.applet.api.media.ImageApi
import com.syvonix.lib.applet.api.media.InnerAudioApi
import com.syvonix.lib.applet.api.media.LivePlayerTaskApi
import com.syvonix.lib.applet.api.media.LivePusherTaskApi
import com.syvonix.lib.applet.api.media.MediaModule
import com.syvonix.lib.applet.api.media.NativeViewTaskApi
import com.syvonix.lib.applet.api.file.FileApi
import com.syvonix.lib.applet.api.network.DownloadFileApi
import com.syvonix.lib.applet.api.network.RequestApi
import com.syvonix.lib.applet.api.network.TaskAbortApi
import com.syvonix.lib.applet.api.network.UploadFileApi
import com.syvonix.lib.applet.api.device.AccessibilityApi
import com.syvonix.lib.applet.api.device.CompassApi
import com.syvonix.lib.applet.api.device.SystemInfoApi
import com.syvonix.lib.applet.api.device.VibrateApi
import com.syvonix.lib.applet.api.interaction.AlertApi
import com.syvonix.lib.applet.api.interaction.ButtonApi
import com.syvonix.lib.applet.api.interaction.KeyboardApi
import com.syvonix.lib.applet.api.interaction.PageServicesApi
import com.syvonix.lib.applet.api.interaction.RouteApi
import com.syvonix.lib.applet.api.memory.MemoryWarningModule
import com.syvonix.lib.applet.api.menu.MenuButtonRectApi
import com.syvonix.lib.applet.api.network.BackgroundFetchApi
import com.syvonix.lib.applet.api.network.LocalIpApi
import com.syvonix.lib.applet.api.remotedebug.RemoteDebugApi
import com.syvonix.lib.applet.api.supervise.SuperviseInfoApi
import com.syvonix.lib.applet.client.FinAppClient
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

    /**
     * One API object is stored under each of its names; if two APIs claim a name, the one
     * registered later replaces the earlier.
     */
    private val apis = HashMap<String, BaseApi>()

    /**
     * Checked before apis, so a plugin name hides a built-in API of the same name.
     */
    private val plugins = HashMap<String, AppletApi>()

    /**
     * Request code to the API and the caller's own callback that wait for an activity result; an
     * entry is removed when its result arrives.
     */
    private val pendingResults = HashMap<Int, Pair<BaseApi, ICallback>>()

    /**
     * Grows by one for each activity started: the first is REQUEST_CODE_BASE, the next one more.
     * It is never reset.
     */
    private var nextRequestCode = REQUEST_CODE_BASE

    /**
     * The most recent built-in call; onActivityResult falls back to it when a request code has no
     * pending entry. Plugin calls do not set it.
     */
    private var lastCall: Pair<BaseApi, ICallback>? = null

    init {
        // These three are made first because TaskAbortApi is handed the same instances.
        val requestApi = RequestApi(host)
        val downloadFileApi = DownloadFileApi(host)
        val uploadFileApi = UploadFileApi(host)
        listOf(
            requestApi, downloadFileApi, uploadFileApi, TaskAbortApi(host.activity, requestApi, downloadFileApi, uploadFileApi),
            FileApi(host), AudioApi(host), InnerAudioApi(host), ImageApi(host), MediaModule(host), LivePlayerTaskApi(host),
            LivePusherTaskApi(host), NativeViewTaskApi(host), CanvasModule(host), CameraApi(host),
            AccelerometerApi(host), CompassApi(host), AccessibilityApi(host.activity), SystemInfoApi(host),
            VibrateApi(host.activity), AlertApi(host), KeyboardApi(host), ButtonApi(host), MemoryWarningModule(host),
            MenuButtonRectApi(host), LocalIpApi(host.activity), BackgroundFetchApi(host), RemoteDebugApi(host),
            SuperviseInfoApi(host), PageServicesApi(host), RouteApi(host)
        ).forEach { api -> api.apis().forEach { apis[it] = api } }
        // Each plugin factory is called with the host, and its instance is stored under every name
        // it lists.
        FinAppClient.plugins.map { it(host) }.forEach { plugin -> plugin.apis().forEach { plugins[it] = plugin } }
        // This makes onPause, onResume and onDestroy below receive the host's lifecycle.
        host.lifecycleRegistry.addObserver(this)
    }

    /**
     * Runs an asynchronous call on the main thread; an unknown name fails at once.
     */
    fun invoke(event: String, params: String?, callback: ICallback) {
        val plugin = plugins[event]
        val api = apis[event]
        // For example "foo:fail api not found", sent on the calling thread.
        if (api == null && plugin == null) return callback.onFail(apiFail(event, "api not found"))
        // Null params are parsed as "{}". Text that is not a JSON object fails as "invalid params"
        // before any thread switch.
        val param = runCatching { JSONObject(params ?: "{}") }.getOrElse { return callback.onFail(apiFail(event, "invalid params")) }
        // A plugin also receives the applet id; its callback is passed unwrapped, so its activity
        // starts are not tracked here.
        if (plugin != null) return host.activity.runOnUiThread { plugin.invoke(host.appId, event, param, callback) }
        host.activity.runOnUiThread {
            lastCall = api!! to callback
            // The wrapper delegates everything to the caller's callback except startActivity,
            // which is redirected to startActivityForResult with a tracked code.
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
        // Only SyncApi objects qualify; a name held by a non-sync API, or only by a plugin, also
        // answers "api not found".
        val api = apis[event] as? SyncApi ?: return apiFailString(event, "api not found")
        val param = runCatching { JSONObject(params ?: "{}") }.getOrElse { return apiFailString(event, "invalid params") }
        // A null result from the API becomes "<event>:fail".
        return api.invoke(event, param) ?: apiFailString(event)
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        (pendingResults.remove(requestCode) ?: lastCall)?.let { (api, callback) -> api.onActivityResult(requestCode, resultCode, data, callback) }
            ?: FLog.d(TAG, "no API waits for request $requestCode")
    }

    /**
     * toSet removes the repeats an API gets from being stored under several names.
     */
    override fun onPause() = apis.values.toSet().forEach { it.onPause() }

    override fun onResume() = apis.values.toSet().forEach { it.onResume() }

    /**
     * Built-in APIs are destroyed before plugins.
     */
    override fun onDestroy() {
        apis.values.toSet().forEach { it.onDestroy() }
        plugins.values.toSet().forEach { it.onDestroy() }
    }

    companion object {
        private const val TAG = "ApisManager"
        private const val REQUEST_CODE_BASE = 0x4000
    }
}
