/*
 * Runs AMap point-of-interest searches, by keyword or nearby, and hands the results as PoiItem
 * lists to the callbacks from PoiSearcher. Only the newest request reports: each search drops the
 * previous one, and a late result whose request is no longer current is ignored.
 */
package com.syvonix.mop.plugins.maps.location.poi.search

import android.content.Context
import com.amap.api.services.core.AMapException
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.core.ServiceSettings
import com.amap.api.services.poisearch.PoiResult
import com.amap.api.services.poisearch.PoiSearch
import com.syvonix.mop.plugins.maps.location.model.PoiItem
import com.syvonix.mop.plugins.maps.map.model.LatLng

class AmapPoiSearcher(private val context: Context) : PoiSearcher() {
    /**
     * The request whose result is still wanted, or null when none is.
     */
    private var search: PoiSearch? = null

    override fun searchByKeyword(keyword: String, location: LatLng, page: Int) = search(keyword, location, page, false)

    /**
     * Searches with an empty keyword within 1000 m of location.
     */
    override fun searchNearby(location: LatLng, page: Int) = search("", location, page, true)

    private fun search(keyword: String, at: LatLng, page: Int, nearby: Boolean) {
        // Clears the previous request first, so its late result is discarded by the check in
        // onPoiSearched.
        cancel()
        // The callback is captured when the request starts.
        val callback = if (nearby) nearbyCallback else searchCallback
        val point = LatLonPoint(at.latitude, at.longitude)
        ServiceSettings.updatePrivacyShow(context, true, true)
        ServiceSettings.updatePrivacyAgree(context, true)
        val query = PoiSearch.Query(keyword, "", "").apply {
            pageSize = PAGE_SIZE
            pageNum = page
            location = point
        }
        val poiSearch = try {
            PoiSearch(context, query)
        } catch (e: Exception) {
            // Construction failure is reported as onFailure with the exception message, which may
            // be null; search stays null.
            return callback?.onFailure(e.message) ?: Unit
        }
        if (nearby) poiSearch.bound = PoiSearch.SearchBound(point, 1000)
        poiSearch.setOnPoiSearchListener(object : PoiSearch.OnPoiSearchListener {
            override fun onPoiSearched(result: PoiResult?, code: Int) {
                // Identity check: after cancel or a newer search, this result is dropped.
                if (search !== poiSearch) return
                search = null
                if (code != AMapException.CODE_AMAP_SUCCESS) return callback?.onFailure("amap poi search error $code") ?: Unit
                // title becomes name and snippet becomes address; a null result gives onSuccess
                // with a null list, along with the keyword.
                callback?.onSuccess(result?.pois?.map { PoiItem(it.title, it.snippet, it.latLonPoint.latitude, it.latLonPoint.longitude) }, keyword)
            }

            override fun onPoiItemSearched(item: com.amap.api.services.core.PoiItem?, code: Int) {}
        })
        search = poiSearch
        poiSearch.searchPOIAsyn()
    }

    override fun cancel() {
        // Does not stop the request; it only makes its result be ignored.
        search = null
    }
}
