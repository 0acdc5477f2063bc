/*
 * Builds a paged GET request against the first configured store server and runs it on OkHttp's
 * threads. It parses the JSON data array into PoiItem values and hands the outcome to the callback
 * on the main thread. Each running call is kept in calls. deliver runs a result only while its
 * call is still listed, so cancel, which cancels and empties the list, keeps late answers away
 * from the callback. A nearby search is the keyword search with no keyword text.
 */
package com.syvonix.mop.plugins.maps.location.poi.search

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.mop.plugins.maps.location.model.PoiItem
import com.syvonix.mop.plugins.maps.map.model.LatLng
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException

/** Asks the applet store's POI service (GET runtime/poi) for places by keyword, nearest first. */
class DefaultPoiSearcher(context: Context) : PoiSearcher() {
    private val client = OkHttpClient()
    private val main = Handler(Looper.getMainLooper())
    private val calls = mutableListOf<Call>()

    override fun searchByKeyword(keyword: String, location: LatLng, page: Int) = query(keyword, location, page) { searchCallback }

    override fun searchNearby(location: LatLng, page: Int) = query("", location, page) { nearbyCallback }

    /**
     * The callback is passed as a getter and read only when the answer is delivered, so it is
     * whichever callback is set at that moment; after release it is null and nothing is called.
     */
    private fun query(keyword: String, at: LatLng, page: Int, callback: () -> PoiSearchCallback?) {
        val server = FinAppEnv.finAppConfig.finStoreConfigs.firstOrNull()?.apiServer
            ?: return callback()?.onFailure("no store server") ?: Unit
        val url = HttpUrl.get(server.trimEnd('/') + "/runtime/poi").newBuilder()
            .addQueryParameter("keyword", keyword)
            .addQueryParameter("latitude", at.latitude.toString())
            .addQueryParameter("longitude", at.longitude.toString())
            .addQueryParameter("page", page.toString())
            .addQueryParameter("pageSize", PAGE_SIZE.toString())
            .build()
        val call = client.newCall(Request.Builder().url(url).build())
        calls.add(call)
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) = deliver(call) { callback()?.onFailure(e.message) }

            override fun onResponse(call: Call, response: Response) {
                // Any parse problem (no body, non-JSON text, no data array, an entry without
                // numeric latitude or longitude) turns the whole page into a failure carrying the
                // HTTP status code.
                val list = runCatching {
                    val places = JSONObject(response.body()!!.string()).getJSONArray("data")
                    (0 until places.length()).map { i ->
                        places.getJSONObject(i).run { PoiItem(optString("name"), optString("address"), getDouble("latitude"), getDouble("longitude")) }
                    }
                }
                deliver(call) { list.fold({ callback()?.onSuccess(it, keyword) }, { callback()?.onFailure("poi search failed: ${response.code()}") }) }
            }
        })
    }

    private fun deliver(call: Call, block: () -> Unit) {
        main.post { if (calls.remove(call)) block() }
    }

    override fun cancel() {
        calls.forEach { it.cancel() }
        calls.clear()
    }
}
