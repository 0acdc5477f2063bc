/*
 * Builds map fragments for the provider that MapUtils chooses and keeps each one in an in-memory
 * list, keyed by its mapParams.mapId. createMap must register a mapId first. Lookup, param
 * updates, callout refreshes and removal then search that list for the first fragment whose mapId
 * matches. When no fragment matches, they return null or false and change nothing. Errors from
 * choosing a provider are shown to the user through a throttled toast.
 */
package com.syvonix.mop.plugins.maps.map

import android.content.Context
import android.support.v4.app.Fragment
import android.view.Surface
import android.widget.Toast
import com.syvonix.lib.applet.sdk.event.handler.FinEventHandler
import com.syvonix.lib.applet.sdk.map.model.CustomCalloutCoverParams
import com.syvonix.mop.plugins.maps.map.amap.AMapFragment
import com.syvonix.mop.plugins.maps.map.baidu.BaiduMapFragment
import com.syvonix.mop.plugins.maps.map.google.GoogleMapFragment
import com.syvonix.mop.plugins.maps.map.model.MapParams
import com.syvonix.mop.plugins.maps.map.overlay.TencentMapFragment
import com.syvonix.mop.plugins.maps.map.util.MapUtils

/**
 * 用于构建、管理 MapFragment
 */
class MapFragmentManager {

    /**
     * The list is created on first access and is kept in creation order. createMap rejects a mapId
     * that is already present.
     */
    private val mapFragments by lazy {
        ArrayList<MapFragment>()
    }

    // 上次弹框的时间点
    private var lastToastTime: Long = 0

    // 两次弹框间隔需超过 2 秒
    fun showToast(context: Context, msg: String, duration: Int) {
        val currentTime = System.currentTimeMillis()
        // The check is strictly greater than. A toast shown at t=1000 blocks calls up to and
        // including t=3000, and a call at t=3001 shows. A suppressed message is dropped, not
        // queued, and does not reset the timer.
        if (currentTime - lastToastTime > 2000) {
            Toast.makeText(context, msg, duration).show()
            lastToastTime = currentTime
        }
    }

    /**
     * Returns (fragment, null) on success or (null, message) on failure. A duplicate mapId is
     * rejected before any provider is chosen.
     */
    fun createMap(context: Context, mapParams: MapParams, eventHandler: FinEventHandler): Pair<Fragment?, String?> {
        if (mapFragments.any { it.mapParams.mapId == mapParams.mapId }) {
            return null to "map with mapId(${mapParams.mapId}) already existed"
        }
        val (type, err) = MapUtils.chooseMapProvider(context, mapParams.map)
        // When no provider can be used, the reason is toasted (subject to the 2-second throttle)
        // and returned. If no reason is given, empty text is used.
        if (type == null) {
            (err ?: "").also {
                showToast(context, it, Toast.LENGTH_SHORT)
            }.run {
                return null to this
            }
        }

        var surface: Surface? = null
        // Only the baidu and tencent fragments take a Surface. The host is asked for it through
        // the event handler by mapId, and a result that is not a Surface becomes null.
        if (type == "baidu" || type == "tencent") {
            surface = eventHandler.customInvoke("customGetSurface", mapParams.mapId) as? Surface
        }
        // Any type other than baidu, tencent and google falls through to the AMap fragment.
        val mapFragment = when (type) {
            "baidu" -> BaiduMapFragment.create(context, mapParams, surface) as Fragment
            "tencent" -> TencentMapFragment.create(context, mapParams, surface) as Fragment
            "google" -> GoogleMapFragment.newInstance(mapParams) as Fragment
            else -> AMapFragment.FACTORY.create(context, mapParams) as Fragment
        }
        return (mapFragment to null).also {
            // Only fragments registered here can be found, updated or removed by id. The cast
            // requires every created fragment to implement MapFragment.
            it.first?.let { fragment -> mapFragments.add(fragment as MapFragment) }
        }
    }

    fun getMapFragment(mapId: String): MapFragment? {
        return mapFragments.firstOrNull { it.mapParams.mapId == mapId }
    }

    fun updateMapParams(mapParams: MapParams): Boolean {
        // Hands the new params to the fragment with the same mapId. False means no such map is
        // registered.
        return mapFragments.firstOrNull { it.mapParams.mapId == mapParams.mapId }?.run {
            applyParams(mapParams)
            true
        } ?: false
    }

    fun setCustomCalloutCovers(mapId: String, params: List<CustomCalloutCoverParams>): Boolean {
        return mapFragments.firstOrNull { it.mapParams.mapId == mapId }?.run {
            refreshCallouts(params)
            true
        } ?: false
    }

    /**
     * Removes only the first match and returns it as a Fragment, or returns null for an unknown
     * id. The iterator allows removal during the loop.
     */
    fun removeMapFragment(mapId: String): Fragment? {
        val iterator = mapFragments.iterator()
        while (iterator.hasNext()) {
            val fragment = iterator.next()
            if (fragment.mapParams.mapId == mapId) {
                iterator.remove()
                return fragment as Fragment
            }
        }
        return null
    }

}
