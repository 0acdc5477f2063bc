/*
 * Exposes three bridge events for background fetch: saving a token, reading it back, and reading
 * fetched data. Each event goes to a lazily built BackgroundFetchHandler, which receives the same
 * event, param and callback and reports the result itself. Any other event name fails with no
 * payload.
 */
package com.syvonix.lib.applet.api.network

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.log.FLog

import org.json.JSONObject

class BackgroundFetchApi(host: Host) : BaseApi(host.activity) {

    /**
     * Built on first use, so the handler and its store lookups are created only once one of these
     * events arrives.
     */
    private val backgroundFetchHandler: BackgroundFetchHandler by lazy {
        BackgroundFetchHandler(host.activity.application, host)
    }

    override fun apis(): Array<String> {
        return arrayOf(
            SET_BACKGROUND_FETCH_TOKEN,
            GET_BACKGROUND_FETCH_TOKEN,
            GET_BACKGROUND_FETCH_DATA
        )
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        FLog.d(TAG, "invoke: $event ; param: $param")
        when (event) {
            GET_BACKGROUND_FETCH_TOKEN -> {
                backgroundFetchHandler.getToken(event, param, callback)
            }
            GET_BACKGROUND_FETCH_DATA -> {
                backgroundFetchHandler.getFetchedData(event, param, callback)
            }
            SET_BACKGROUND_FETCH_TOKEN -> {
                backgroundFetchHandler.setToken(event, param, callback)
            }
            else -> callback.onFail()
        }
    }

    companion object {

        private const val TAG = "BackgroundFetchModule"

        // 设置 token
        private const val SET_BACKGROUND_FETCH_TOKEN = "setBackgroundFetchToken"

        // 获取 token
        private const val GET_BACKGROUND_FETCH_TOKEN = "getBackgroundFetchToken"

        // 获取拉取到的数据
        private const val GET_BACKGROUND_FETCH_DATA = "getBackgroundFetchData"
    }

}
