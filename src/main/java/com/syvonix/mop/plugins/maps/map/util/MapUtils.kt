/*
 * Bridges four map SDKs (AMap, Google, Baidu and Tencent) to the plugin's own Marker and LatLng
 * models, and picks which SDK to use. Each marker helper tests the SDK marker type in a fixed
 * order: AMap, then Google, then Baidu. Any other object is cast to a Tencent marker. The type
 * tests catch NoClassDefFoundError, and the SDK presence checks use Class.forName. Together they
 * let the same code run when only some SDKs are on the class path. Rotation passes through
 * invertAngle on AMap and Baidu in both directions, so a value written and read back through these
 * helpers comes out unchanged.
 */
package com.syvonix.mop.plugins.maps.map.util

import android.content.Context
import android.content.pm.PackageManager
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.sdk.map.model.CustomCalloutCoverParams
import com.syvonix.mop.plugins.maps.R
import com.syvonix.mop.plugins.maps.util.PackageChecker
import com.syvonix.mop.plugins.maps.map.MapFragment
import com.syvonix.mop.plugins.maps.map.MapSDKInitializer
import com.syvonix.mop.plugins.maps.map.amap.AMapFragment
import com.syvonix.mop.plugins.maps.map.baidu.BaiduMapFragment
import com.syvonix.mop.plugins.maps.map.google.GoogleMapFragment
import com.syvonix.mop.plugins.maps.map.model.LatLng
import com.syvonix.mop.plugins.maps.map.model.Marker
import com.syvonix.mop.plugins.maps.map.model.TencentLatLng
import com.syvonix.mop.plugins.maps.map.overlay.TencentMapFragment
import java.util.Locale
import kotlin.math.atan2

// Map SDK 工具类

fun Any.resolveMarker() = MapUtils.resolveMarker(this)

/**
 * Returns null when the Baidu marker carries no plugin Marker, because getMarkerId returns null
 * whenever resolveMarker does.
 */
val com.baidu.mapapi.map.Marker.mapId get() = MapUtils.getMarkerId(this)

object MapUtils {

// A null marker short-circuits to null without resolving anything.
fun getMarkerId(marker: Any?): Long? {
    return marker?.let { resolveMarker(it)?.id }
}

// Each SDK keeps the plugin Marker in a different slot: AMap in `object`, Google and Tencent in
// tag, Baidu in the extraInfo bundle under the key "marker". An object that is not an AMap, Google
// or Baidu marker is cast to a Tencent marker, so a non-marker argument throws ClassCastException
// instead of returning null.
fun resolveMarker(marker: Any): Marker? {
    val realMkr: Marker? = if (isAmapMarker(marker)) {
        (marker as com.amap.api.maps.model.Marker).`object` as? Marker
    } else if (isGoogleMarker(marker)) {
        (marker as com.google.android.gms.maps.model.Marker).tag as? Marker
    } else if (isBaiduMarker(marker)) {
        (marker as com.baidu.mapapi.map.Marker).extraInfo.getParcelable<Marker>("marker")
    } else {
        (marker as com.tencent.tencentmap.mapsdk.maps.model.Marker).tag as? Marker
    }
    // A marker with nothing attached is only logged; callers still receive null and must handle
    // it.
    if (realMkr == null) {
        FLog.w("MapUtils", "getMarkerByMapMarker, maps internal marker:$marker")
    }
    return realMkr
}

// AMap and Baidu store 360 minus the given angle, so 90 is stored as 270. Google and Tencent store
// the angle as given.
fun setMarkerRotation(marker: Any, rotation: Float) {
    if (isAmapMarker(marker)) {
        (marker as com.amap.api.maps.model.Marker).rotateAngle = invertAngle(rotation)
    } else if (isGoogleMarker(marker)) {
        (marker as com.google.android.gms.maps.model.Marker).rotation = rotation
    } else if (isBaiduMarker(marker)) {
        (marker as com.baidu.mapapi.map.Marker).rotate = invertAngle(rotation)
    } else {
        (marker as com.tencent.tencentmap.mapsdk.maps.model.Marker).rotation = rotation
    }
}

// Applies the same inversion on read, so a stored 270 on AMap reads back as 90. Because
// invertAngle keeps 0 as 0, a rotation set to 360 is stored as 0 and reads back as 0.
fun getMarkerRotation(marker: Any): Float {
    return if (isAmapMarker(marker)) {
        invertAngle((marker as com.amap.api.maps.model.Marker).rotateAngle)
    } else if (isGoogleMarker(marker)) {
        (marker as com.google.android.gms.maps.model.Marker).rotation
    } else if (isBaiduMarker(marker)) {
        invertAngle((marker as com.baidu.mapapi.map.Marker).rotate)
    } else {
        (marker as com.tencent.tencentmap.mapsdk.maps.model.Marker).rotation
    }
}

// Builds a new SDK-specific LatLng on every call; for Tencent the value is a TencentLatLng.
fun setMarkerPosition(marker: Any, position: LatLng) {
    if (isAmapMarker(marker)) {
        (marker as com.amap.api.maps.model.Marker).position =
                com.amap.api.maps.model.LatLng(position.latitude, position.longitude)
    } else if (isGoogleMarker(marker)) {
        (marker as com.google.android.gms.maps.model.Marker).position =
                com.google.android.gms.maps.model.LatLng(position.latitude, position.longitude)
    } else if (isBaiduMarker(marker)) {
        (marker as com.baidu.mapapi.map.Marker).position =
                com.baidu.mapapi.model.LatLng(position.latitude, position.longitude)
    } else {
        (marker as com.tencent.tencentmap.mapsdk.maps.model.Marker).position =
                TencentLatLng(position.latitude, position.longitude)
    }
}

// Copies latitude and longitude out of the SDK type, so the returned LatLng is a new plugin
// object.
fun getMarkerPosition(marker: Any): LatLng {
    return if (isAmapMarker(marker)) {
        val coord = (marker as com.amap.api.maps.model.Marker).position
        LatLng(coord.latitude, coord.longitude)
    } else if (isGoogleMarker(marker)) {
        val coord = (marker as com.google.android.gms.maps.model.Marker).position
        LatLng(coord.latitude, coord.longitude)
    } else if (isBaiduMarker(marker)) {
        val coord = (marker as com.baidu.mapapi.map.Marker).position
        LatLng(coord.latitude, coord.longitude)
    } else {
        val coord = (marker as com.tencent.tencentmap.mapsdk.maps.model.Marker).position
        LatLng(coord.latitude, coord.longitude)
    }
}

// Returns null when the fragment has no callout list or no entry matches; if several entries share
// the id, the first one wins.
fun findCalloutCoverParams(markerId: Long?, mapFragment: MapFragment): CustomCalloutCoverParams? {
    return mapFragment.customCallouts?.firstOrNull { it.markerId == markerId }
}

// Needs displayWithCallout plus at least one of customCallout, callout or title to be non-null.
fun shouldShowCallout(marker: Marker): Boolean {
    return marker.displayWithCallout && (marker.customCallout != null || marker.callout != null || marker.title != null)
}

/**
 * Returns the chosen map name and, when the required SDK is missing, an error message instead.
 */
fun chooseMapProvider(context: Context, name: String?): Pair<String?, String?> {
    // For null or "auto", the configured map from CoordTypeUtils decides. AUTO is passed on as
    // null, which reaches the fallback branch. Any other entry is lowercased with Locale.ROOT, so
    // a locale's own case rules cannot change the spelling; an entry named BAIDU becomes "baidu".
    return if (name == null || name == "auto") {
        when (val usingMap = CoordTypeUtils.getUsingMap(context)) {
            MapSDKInitializer.UsingMap.AUTO -> {
                resolveProviderByName(null, context)
            }
            else -> {
                resolveProviderByName(usingMap.name.toLowerCase(Locale.ROOT), context)
            }
        }
    } else {
        resolveProviderByName(name, context)
    }
}

// An explicit known name never falls back: if its SDK is missing, the result is (null, message).
// Names are matched case-sensitively, so "Amap" or any unknown string goes to the fallback, which
// tries amap, baidu, tencent and google in that order.
private fun resolveProviderByName(name: String?, context: Context): Pair<String?, String?> {
    return when (name) {
        "amap" -> {
            if (hasAmapSdk()) {
                name to null
            } else {
                null to context.getString(
                    R.string.fin_mop_plugins_msg_need_integrate_amap_map_sdk
                )
            }
        }
        "baidu" -> {
            if (isBaiduMapSdkPresent()) {
                name to null
            } else {
                null to context.getString(
                    R.string.fin_mop_plugins_msg_need_integrate_baidu_map_sdk
                )
            }
        }
        "tencent" -> {
            if (isTencentMapSupported()) {
                name to null
            } else {
                null to context.getString(R.string.fin_mop_plugins_msg_need_integrate_tencent_map_sdk)
            }
        }
        "google" -> {
            if (isGoogleMapSdkPresent()) {
                name to null
            } else {
                null to context.getString(R.string.fin_mop_plugins_msg_need_integrate_google_map_sdk)
            }
        }
        else -> {
            // Fall back to the first integrated SDK
            if (hasAmapSdk()) {
                "amap" to null
            } else if (isBaiduMapSdkPresent()) {
                "baidu" to null
            } else if (isTencentMapSupported()) {
                "tencent" to null
            } else if (isGoogleMapSdkPresent()) {
                "google" to null
            } else {
                null to context.getString(
                    R.string.fin_mop_plugins_msg_need_integrate_multiple_map_sdk
                )
            }
        }
    }
}

// Looks the class up by name, so no AMap type has to be linked for the check itself.
fun hasAmapSdk(): Boolean {
    return try {
        Class.forName("com.amap.api.maps.AMap")
        true
    } catch (e: ClassNotFoundException) {
        false
    }
}

// If AMapFragment or the SDK it depends on cannot be loaded, the is-check throws
// NoClassDefFoundError, which is reported as false.
fun isAmapFragment(mapFragment: MapFragment): Boolean {
    return try {
        mapFragment is AMapFragment
    } catch (e: NoClassDefFoundError) {
        false
    }
}

// POI search lives in a separate AMap package, so having the map SDK does not imply this class is
// present.
fun hasAmapPoiSearch(): Boolean {
    return try {
        Class.forName("com.amap.api.services.poisearch.PoiSearch")
        true
    } catch (e: ClassNotFoundException) {
        false
    }
}

// Returns degrees from atan2(Δlongitude, Δlatitude) on a flat grid: 0 points north and 90 points
// east. Due south gives atan2(0, -1) = 180, and due west gives -90, so the range is -180 to 180.
fun computeBearing(point1: LatLng, point2: LatLng): Double {
    return atan2(point2.longitude - point1.longitude, point2.latitude - point1.latitude) / Math.PI * 180
}

fun isAmapMarker(marker: Any): Boolean {
    return try {
        marker is com.amap.api.maps.model.Marker
    } catch (e: NoClassDefFoundError) {
        false
    }
}

// Leaves 0 as 0 instead of turning it into 360. Any other value becomes 360 minus itself, for
// example 30 becomes 330, so applying it twice restores values between 0 and 360.
fun invertAngle(angle: Float): Float {
    return if (angle != 0f) 360 - angle else angle
}

// Checks for the installed AMap app by package name, which is separate from whether the AMap SDK
// is linked into this app.
fun isAmapInstalled(packageManager: PackageManager): Boolean {
    return PackageChecker.isPackageInstalled("com.autonavi.minimap", packageManager)
}

fun isBaiduMapFragment(mapFragment: MapFragment): Boolean {
    return try {
        mapFragment is BaiduMapFragment
    } catch (e: NoClassDefFoundError) {
        false
    }
}

// Reports false when the Baidu SDK classes cannot be loaded, which lets resolveMarker and the
// other helpers move on to the Tencent branch.
fun isBaiduMarker(marker: Any): Boolean {
    return try {
        marker is com.baidu.mapapi.map.Marker
    } catch (e: NoClassDefFoundError) {
        false
    }
}

// Same presence test as hasAmapSdk, applied to the Baidu map class.
fun isBaiduMapSdkPresent(): Boolean {
    return try {
        Class.forName("com.baidu.mapapi.map.BaiduMap")
        true
    } catch (e: ClassNotFoundException) {
        false
    }
}

// Baidu search is a separate package from the map, so it is checked on its own.
fun hasBaiduPoiSearch(): Boolean {
    return try {
        Class.forName("com.baidu.mapapi.search.poi.PoiSearch")
        true
    } catch (e: ClassNotFoundException) {
        false
    }
}

fun isBaiduMapInstalled(packageManager: PackageManager): Boolean {
    return PackageChecker.isPackageInstalled("com.baidu.BaiduMap", packageManager)
}

fun isGoogleMapFragment(mapFragment: MapFragment): Boolean {
    return try {
        mapFragment is GoogleMapFragment
    } catch (e: NoClassDefFoundError) {
        false
    }
}

// Written differently from the other checks but gives the same result: false only on
// ClassNotFoundException.
fun isGoogleMapSdkPresent(): Boolean {
    try {
        Class.forName("com.google.android.gms.maps.GoogleMap")
    } catch (e: ClassNotFoundException) {
        return false
    }
    return true
}

fun isGoogleMarker(marker: Any): Boolean {
    return try {
        marker is com.google.android.gms.maps.model.Marker
    } catch (e: NoClassDefFoundError) {
        false
    }
}

fun isGoogleMapInstalled(packageManager: PackageManager): Boolean {
    return PackageChecker.isPackageInstalled("com.google.android.apps.maps", packageManager)
}

fun isTencentMapFragment(mapFragment: MapFragment): Boolean {
    return try {
        mapFragment is TencentMapFragment
    } catch (e: NoClassDefFoundError) {
        false
    }
}

// Like the other installed-app checks, this says nothing about the Tencent SDK being present.
fun isTencentMapInstalled(packageManager: PackageManager): Boolean {
    return PackageChecker.isPackageInstalled("com.tencent.map", packageManager)
}

/**
 * Tencent counts as supported when its map class is on the class path.
 */
fun isTencentMapSupported(): Boolean {
    // Because runCatching catches every Throwable, any failure while loading or initializing the
    // class gives false, not only ClassNotFoundException.
    return runCatching { Class.forName("com.tencent.tencentmap.mapsdk.maps.TencentMap") }.isSuccess
}
}
