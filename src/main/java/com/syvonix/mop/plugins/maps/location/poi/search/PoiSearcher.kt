/*
 * Defines the contract for searchers. Subclasses run keyword and nearby searches and report
 * through the two callback fields, which the caller sets before searching. clear is just cancel.
 * release also drops both callbacks, so results delivered afterwards find no callback.
 */
package com.syvonix.mop.plugins.maps.location.poi.search

import com.syvonix.mop.plugins.maps.location.model.PoiItem
import com.syvonix.mop.plugins.maps.map.model.LatLng

interface PoiSearchCallback {
    fun onSuccess(poiItems: List<PoiItem>?, keyword: String?)
    fun onFailure(error: String?)
}

/** Paged POI search; a new search or [cancel] drops the answers of requests still running. */
abstract class PoiSearcher {
    var searchCallback: PoiSearchCallback? = null
    var nearbyCallback: PoiSearchCallback? = null

    abstract fun searchByKeyword(keyword: String, location: LatLng, page: Int)

    abstract fun searchNearby(location: LatLng, page: Int)

    abstract fun cancel()

    fun clear() = cancel()

    fun release() {
        cancel()
        searchCallback = null
        nearbyCallback = null
    }

    companion object {
        const val PAGE_SIZE = 20
    }
}
