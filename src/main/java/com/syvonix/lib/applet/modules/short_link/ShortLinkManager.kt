/*
 * Asks the store for a short form of a URL and reports the link or an error code with a message.
 * The host's store config is sent as a JSON header so RestClient routes the call to that store.
 */
package com.syvonix.lib.applet.modules.short_link

import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.network.api.RestClient
import com.syvonix.lib.applet.rest.model.ApiResponse
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

object ShortLinkManager {

    fun getInstance() = this

    fun requestShortLink(url: String, host: Host, onSuccess: (String) -> Unit, onError: (Int, String?) -> Unit) {
        RestClient.getService().shortLink(gSon.toJson(host.finAppInfo.finStoreConfig), mapOf("url" to url))
            .enqueue(object : Callback<ApiResponse<String>> {
                override fun onResponse(call: Call<ApiResponse<String>>, response: Response<ApiResponse<String>>) {
                    val link = response.body()?.data
                    // A missing body or empty data counts as an error and is reported with the
                    // HTTP status; transport failures report -1.
                    if (link.isNullOrEmpty()) onError(response.code(), response.message()) else onSuccess(link)
                }

                override fun onFailure(call: Call<ApiResponse<String>>, t: Throwable) = onError(-1, t.message)
            })
    }
}
