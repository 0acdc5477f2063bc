/*
 * Gathers device, window, app, system-setting and permission facts as JSON for the applet.
 * getSystemInfo copies four of these parts into one object key by key. It then adds the permission
 * part with its state strings turned into booleans, and a font size. Each part can also be fetched
 * alone. Window and screen sizes come from WindowInfoHelper in dp. The user agent is fetched only
 * on request and is not part of the combined info.
 */
package com.syvonix.lib.applet.api.device

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.res.Configuration
import android.location.LocationManager
import android.net.wifi.WifiManager
import android.os.Build
import android.support.v4.app.NotificationManagerCompat
import android.webkit.WebSettings
import com.syvonix.lib.applet.debug.AppletDebugChecker
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.ext.getStatusBarHeightInPixel
import com.syvonix.lib.applet.modules.permission.isPermissionGranted
import com.syvonix.lib.applet.utils.AppUtils
import com.syvonix.lib.applet.utils.ThemeModeUtil
import org.json.JSONObject
import java.util.Locale
import kotlin.math.roundToInt

class SystemInfoHandler(private val host: Host) {

    private val activity get() = host.activity

    fun getSystemInfo(): JSONObject? {
        val result = JSONObject()
        // Parts are merged in this order, so a key that appears twice keeps the value of the later
        // part.
        listOf(getDeviceInfo(), getWindowInfo(), getAppBaseInfo(), getSystemSetting()).forEach { part ->
            part.keys().forEach { result.put(it, part.get(it)) }
        }
        // "authorized" becomes true and "denied" false; locationReducedAccuracy is already a
        // boolean and is copied as is.
        getAppAuthorizeSetting().let { auth ->
            auth.keys().forEach { key -> result.put(key, auth.get(key).let { if (it is String) it == AUTHORIZED else it }) }
        }
        // 16 times the system font scale, rounded: a scale of 1.15 gives 18.4, so 18.
        return result.put("fontSizeSetting", (16 * activity.resources.configuration.fontScale).roundToInt())
    }

    /**
     * abi is the first supported ABI, or "" when the list is empty.
     */
    fun getDeviceInfo(): JSONObject = JSONObject()
        .put("brand", Build.BRAND)
        .put("model", Build.MODEL)
        .put("system", "Android ${Build.VERSION.RELEASE}")
        .put("platform", "android")
        .put("abi", Build.SUPPORTED_ABIS.firstOrNull().orEmpty())

    fun getWindowInfo(): JSONObject {
        val density = activity.resources.displayMetrics.density
        // Pixel height divided by density and rounded: 72 px at density 3.0 gives 24.
        val statusBarHeight = (getStatusBarHeightInPixel(activity) / density).roundToInt()
        val info = WindowInfoHelper(host).windowSize()
        val width = info.getInt("screenWidth")
        val height = info.getInt("screenHeight")
        // The safe area is the whole screen below the status bar: with a 800 dp high screen and a
        // 24 dp bar, top is 24 and height is 776.
        val safeArea = JSONObject().put("left", 0).put("right", width).put("top", statusBarHeight)
            .put("bottom", height).put("width", width).put("height", height - statusBarHeight)
        return info.put("pixelRatio", density.toDouble()).put("statusBarHeight", statusBarHeight)
            .put("safeArea", safeArea).put("screenTop", 0)
    }

    /**
     * SDKVersion prefers the framework info's version, then frameworkVersion, then "".
     */
    fun getAppBaseInfo(): JSONObject = JSONObject()
        .put("SDKVersion", host.finAppInfo.frameworkInfo?.version ?: host.finAppInfo.frameworkVersion.orEmpty())
        .put("version", AppUtils.getSdkVersion())
        .put("language", Locale.getDefault().let { if (it.country.isEmpty()) it.language else "${it.language}_${it.country}" })
        .put("theme", ThemeModeUtil.getCurrentThemeMode(activity))
        .put("enableDebug", AppletDebugChecker.isAppletDebugEnabled(activity, host.finAppConfig, host.finAppInfo))
        .put("host", JSONObject().put("appId", activity.packageName))

    /**
     * getDefaultUserAgent can throw, for example when no WebView can be loaded, and that yields
     * null here.
     */
    fun getRendererUserAgent(): JSONObject? =
        runCatching { JSONObject().put("userAgent", WebSettings.getDefaultUserAgent(activity)) }.getOrNull()

    fun getSystemSetting(): JSONObject {
        // false when the service lookup or cast throws, or when the device has no adapter.
        val bluetooth = runCatching {
            (activity.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager).adapter?.isEnabled == true
        }.getOrDefault(false)
        val locationManager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // API 28 and up ask the manager directly; older versions count location as on when either
        // GPS or the network provider is on.
        val location = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            locationManager.isLocationEnabled
        } else {
            locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
                locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        }
        // The application context is used for the Wi-Fi service; any failure reads as false.
        val wifi = runCatching {
            (activity.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager).isWifiEnabled
        }.getOrDefault(false)
        val landscape = activity.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        return JSONObject()
            .put("bluetoothEnabled", bluetooth)
            .put("locationEnabled", location)
            .put("wifiEnabled", wifi)
            .put("deviceOrientation", if (landscape) "landscape" else "portrait")
    }

    fun getAppAuthorizeSetting(): JSONObject {
        // From API 33 the album is checked through READ_MEDIA_IMAGES, before that through
        // READ_EXTERNAL_STORAGE.
        val album = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) Manifest.permission.READ_MEDIA_IMAGES else Manifest.permission.READ_EXTERNAL_STORAGE
        // From API 31 BLUETOOTH_CONNECT is checked, before that BLUETOOTH.
        val bluetooth = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) Manifest.permission.BLUETOOTH_CONNECT else Manifest.permission.BLUETOOTH
        val result = JSONObject()
        mapOf(
            "albumAuthorized" to album,
            "bluetoothAuthorized" to bluetooth,
            "cameraAuthorized" to Manifest.permission.CAMERA,
            "microphoneAuthorized" to Manifest.permission.RECORD_AUDIO,
            "phoneCalendarAuthorized" to Manifest.permission.WRITE_CALENDAR
        ).forEach { (key, permission) -> result.put(key, state(activity.isPermissionGranted(permission))) }
        val fine = activity.isPermissionGranted(Manifest.permission.ACCESS_FINE_LOCATION)
        val coarse = activity.isPermissionGranted(Manifest.permission.ACCESS_COARSE_LOCATION)
        // Location counts as authorized with either grant; reduced accuracy is true only when
        // coarse is granted without fine.
        return result.put("locationAuthorized", state(fine || coarse))
            .put("locationReducedAccuracy", !fine && coarse)
            .put("notificationAuthorized", state(NotificationManagerCompat.from(activity).areNotificationsEnabled()))
    }

    private fun state(granted: Boolean) = if (granted) AUTHORIZED else "denied"

    private companion object {
        const val AUTHORIZED = "authorized"
    }
}
