/*
 * Reads and writes background-fetch records in a BackgroundFetchStore and answers each bridge call
 * through its callback. The token is kept under the fixed id "token", and fetched data under the
 * fetchType used as the id, so one store holds both kinds of record. Each public method looks up
 * the store again, checks its input or the stored value, and then calls either onFail with an
 * apiFail message or onSuccess.
 */
package com.syvonix.lib.applet.api.network

import android.app.Application

import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.store.BackgroundFetchStore
import com.syvonix.lib.applet.store.StoreDatabase
import com.syvonix.lib.applet.db.entity.BackgroundFetchData
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.log.FLog

import org.json.JSONObject

class BackgroundFetchHandler(private val application: Application, private val host: Host) {

    fun getToken(event: String, param: JSONObject, callback: ICallback) {
        val store = getBackgroundFetchStore()
        val fetchData = store.getById("token")
        // A missing record and a record whose token is null or empty both end in TOKEN_NOT_FOUND.
        if (fetchData?.token.isNullOrEmpty()) {
            callback.onFail(apiFail(event, TOKEN_NOT_FOUND))
        } else {
            callback.onSuccess(apiOk(event).apply { put("token", fetchData?.token) })
        }
    }

    fun getFetchedData(event: String, param: JSONObject, callback: ICallback) {
        val fetchType = param.optString("fetchType")
        // Only "periodic" and "pre" pass; optString gives an empty string when fetchType is
        // absent, and that also fails here.
        if (fetchType != "periodic" && fetchType != "pre") {
            callback.onFail(apiFail(event, INVALID_FETCH_TYPE))
        } else {
            val fetchData = getBackgroundFetchStore().getById(fetchType)
            if (fetchData?.fetchedData.isNullOrEmpty()) {
                callback.onFail(apiFail(event, FETCHED_DATA_NOT_FOUND))
            } else {
                // Besides the stored data and its time stamp, the result carries the page URL,
                // launch params and scene of the current launch, each read null-safely from
                // startParams.
                val launchParam = host.finAppInfo.startParams
                callback.onSuccess(apiOk(event).apply {
                    put("fetchedData", fetchData?.fetchedData)
                    put("timeStamp", fetchData?.timeStamp)
                    put("path", launchParam?.pageURL)
                    put("query", launchParam?.launchParams)
                    put("scene", launchParam?.scene)
                })
            }
        }
    }

    fun setToken(event: String, param: JSONObject, callback: ICallback) {
        val token = param.optString("token")
        if (token.isNullOrEmpty()) {
            callback.onFail(apiFail(event, INVALID_TOKEN))
        } else {
            // Saved under the id "token", which is the id getToken reads back.
            getBackgroundFetchStore().save(BackgroundFetchData("token", token = token))
            callback.onSuccess(null)
        }
    }

    /**
     * The store is requested by the API server, app id and user id from the host's config, and
     * these are logged before the lookup.
     */
    private fun getBackgroundFetchStore(): BackgroundFetchStore {
        val apiUrl = host.finAppInfo.finStoreConfig.apiServer
        val appId = host.appConfig.appId
        val userId = host.finAppConfig.userId

        FLog.d(
            TAG, "getBackgroundFetchStore: apiUrl: $apiUrl ; appId: $appId ; userId: $userId"
        )
        return getFetchStoreManager().getBackgroundFetchStore(apiUrl, appId, userId)
    }

    private fun getFetchStoreManager(): StoreDatabase {
        return StoreDatabase.getInstance(application)
    }

    companion object {
        private const val TAG = "BackgroundFetchHandler"

        private const val TOKEN_NOT_FOUND = "token not found"

        private const val FETCHED_DATA_NOT_FOUND = "data not found"

        private const val INVALID_FETCH_TYPE = "invalid fetchType"

        private const val INVALID_TOKEN = "token is invalid"
    }

}
