/*
 * Each search reports a fixed failure message to its matching callback at once, on the caller's
 * thread, and does nothing when that callback is null.
 */
package com.syvonix.mop.plugins.maps.location.poi.search

import com.syvonix.mop.plugins.maps.map.model.LatLng

/** The Baidu search SDK is not integrated: searches fail. */
class BaiduPoiSearcher : PoiSearcher() {
    override fun searchByKeyword(keyword: String, location: LatLng, page: Int) = searchCallback?.onFailure(UNSUPPORTED) ?: Unit

    override fun searchNearby(location: LatLng, page: Int) = nearbyCallback?.onFailure(UNSUPPORTED) ?: Unit

    override fun cancel() {}

    private companion object {
        const val UNSUPPORTED = "baidu poi search sdk not integrated"
    }
}
