/*
 * Serves the location calls a mini-program makes: one-off and continuous device positions, and a
 * map screen to choose or show a place. Every call but stopLocationUpdate first passes the
 * user-location scope check. Choose and show then go to openScreen, while location requests go
 * through client(), which picks the Google or Tencent client from the host's map setting. The one
 * continuous client lives in updates and is torn down by stopUpdates, which also withdraws the
 * host's using-location notice keyed by id.
 */
package com.syvonix.mop.plugins.maps.location

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver
import com.google.gson.Gson
import com.syvonix.lib.applet.api.AppletApi
import com.syvonix.lib.applet.api.authDeny
import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.ScopeRequest
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.lib.applet.sdk.location.AbstractLocationClient
import com.syvonix.lib.applet.sdk.location.CoordType
import com.syvonix.lib.applet.sdk.location.LocationCallback
import com.syvonix.lib.applet.sdk.location.model.Location
import com.syvonix.mop.plugins.maps.location.chooseopen.LocationActivity
import com.syvonix.mop.plugins.maps.location.client.GoogleLocationClient
import com.syvonix.mop.plugins.maps.location.client.TencentLocationClient
import com.syvonix.mop.plugins.maps.location.model.LocationInfo
import com.syvonix.mop.plugins.maps.map.MapSDKInitializer
import com.syvonix.mop.plugins.maps.map.util.CoordTypeUtils
import org.json.JSONObject

/**
 * The location plug-in the embedding app registers (`FinAppClient.registerPlugin { LocationApi(it) }`):
 * device location from the Google fused provider when the host uses Google maps, else from Tencent;
 * choosing and showing a location on [LocationActivity].
 */
class LocationApi(private val host: Host) : AppletApi(host.activity) {
    /**
     * Key for the host's using-location notices; continuous updates use id and the map screen uses
     * id + 1, so each can be cancelled without the other.
     */
    private val id = hashCode()
    /**
     * The running continuous client, or null; a new start destroys the old one first, so one is
     * kept at a time.
     */
    private var updates: AbstractLocationClient? = null

    override fun apis() = arrayOf("getLocation", "startLocationUpdate", "stopLocationUpdate", "chooseLocation", "openLocation")

    override fun invoke(appId: String, event: String, param: JSONObject, callback: ICallback) {
        // Stopping needs no permission, so it skips the scope request and succeeds even when
        // nothing is running.
        if (event == "stopLocationUpdate") {
            stopUpdates()
            return callback.onSuccess(null)
        }
        val scopes = AppletScopeManager(context, appId)
        scopes.requestScope(host, ScopeRequest().apply { addScope(AppletScopeBean.SCOPE_USER_LOCATION) }) { granted ->
            if (!granted) return@requestScope callback.authDeny(event)
            scopes.authResultCallback(AppletScopeBean.SCOPE_USER_LOCATION, true)
            if (event == "chooseLocation" || event == "openLocation") return@requestScope openScreen(appId, event, param, callback)
            // Only an exact "gcj02" selects GCJ-02; a missing or other value gives WGS84.
            val type = if (param.optString("type") == "gcj02") CoordType.GCJ02 else CoordType.WGS84
            if (event == "getLocation") {
                // A single-shot client that is not kept, so stopUpdates cannot stop it; the
                // location object is serialized whole with Gson.
                client(true, param.optBoolean("isHighAccuracy"), type, object : LocationCallback {
                    override fun onLocationResult(location: Location) = callback.onSuccess(JSONObject(Gson().toJson(location)))

                    override fun onFailure(message: String) = callback.fail("$event:fail $message")
                }).startLocation()
            } else {
                // Ends any earlier update stream, so a second start does not leave the first
                // client running.
                stopUpdates()
                // Positions and errors are pushed to the page as onLocationChange and
                // onLocationChangeError events instead of through callback, which is answered at
                // once below.
                updates = client(false, true, type, object : LocationCallback {
                    override fun onLocationResult(location: Location) = host.sendToServiceJSBridge("onLocationChange", Gson().toJson(location), 0, null)

                    override fun onFailure(message: String) = host.sendToServiceJSBridge("onLocationChangeError", JSONObject().put("errMsg", message).toString(), 0, null)
                }).also { it.startLocation() }
                (host as? AppHost)?.notifyUsingLocation(id)
                callback.onSuccess(null)
            }
        }
    }

    private fun openScreen(appId: String, event: String, param: JSONObject, callback: ICallback) {
        val intent = Intent(context, LocationActivity::class.java).putExtra("appId", appId)
        if (event == "openLocation") {
            // scale is optional and stays null when absent; latitude and longitude use getDouble,
            // which throws when either is missing.
            val scale = if (param.has("scale")) param.getDouble("scale").toFloat() else null
            intent.putExtra("location_info", LocationInfo(param.optString("name"), param.optString("address"), scale, param.getDouble("latitude"), param.getDouble("longitude")))
        } else if (param.has("latitude") && param.has("longitude")) {
            intent.putExtra("latitude", param.getDouble("latitude")).putExtra("longitude", param.getDouble("longitude"))
        }
        val using = id + 1
        (host as? AppHost)?.notifyUsingLocation(using)
        // The receiver runs on the main thread when LocationActivity finishes; it first withdraws
        // the notice raised just above.
        intent.putExtra("receiver", object : ResultReceiver(Handler(Looper.getMainLooper())) {
            override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
                (host as? AppHost)?.cancelUsing(using)
                // openLocation was answered when the screen opened, so its result is ignored.
                if (event == "openLocation") return
                // No parcelled pick means the user left without choosing, which is reported as
                // fail cancel.
                val info = resultData?.getParcelable<LocationInfo>("location_info") ?: return callback.fail("$event:fail cancel")
                callback.onSuccess(JSONObject().put("name", info.name).put("address", info.address).put("latitude", info.latitude).put("longitude", info.longitude))
            }
        })
        host.activity.startActivity(intent)
        // Showing a place reports success as soon as the screen starts; choosing waits for the
        // receiver.
        if (event == "openLocation") callback.onSuccess(null)
    }

    /**
     * Uses the Google client when the host's map is Google and Tencent for any other map; both get
     * the same flags.
     */
    private fun client(single: Boolean, highAccuracy: Boolean, type: CoordType, cb: LocationCallback) =
        if (CoordTypeUtils.getUsingMap(context) == MapSDKInitializer.UsingMap.GOOGLE) GoogleLocationClient(context, single, true, highAccuracy, type, cb)
        else TencentLocationClient(context, single, true, highAccuracy, type, cb)

    /**
     * Harmless when nothing runs: destroy is skipped and the notice cancel is still sent.
     */
    private fun stopUpdates() {
        updates?.destroy()
        updates = null
        (host as? AppHost)?.cancelUsing(id)
    }

    /**
     * Leaving the plug-in ends the continuous updates.
     */
    override fun onDestroy() = stopUpdates()
}
