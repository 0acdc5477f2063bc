/*
 * Stores and returns cached request responses for applets in a RequestCacheStore obtained from
 * StoreDatabase, one store per API server, app id and user id. Every method looks the store up
 * again through getCacheManager, so the host's current configuration is read on each call.
 * getRequestCache answers synchronously with a JSON string, while the put and remove methods
 * report through the callback.
 */
package com.syvonix.lib.applet.api.file

import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.db.entity.RequestCache
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.store.StoreDatabase
import com.syvonix.lib.applet.store.RequestCacheStore
import org.json.JSONObject

class RequestCacheApi(private val host: Host) {

    private fun getRequestCacheDatabase(): StoreDatabase {
        return StoreDatabase.getInstance(host.activity.application)
    }

    /**
     * The API server, app id and user id together select the store, so the same cacheId under
     * another app or user refers to a different store.
     */
    private fun getCacheManager(): RequestCacheStore {
        return getRequestCacheDatabase().getRequestCacheStore(
            host.finAppInfo.finStoreConfig.apiServer,
            host.appConfig.appId,
            host.finAppConfig.userId
        )
    }

    fun getRequestCache(event: String, param: JSONObject): String {
        val cacheId = param.optString("cacheId")
        val cacheData = getCacheManager().getById(cacheId)

        if (cacheData != null) {
            val cacheTime = cacheData.createTime
            val maxAge = cacheData.maxAge
            val currentTime = System.currentTimeMillis()
            val result = JSONObject()
            result.put("cacheId", cacheData.cacheId)
            result.put("createTime", cacheData.createTime)
            result.put("maxAge", cacheData.maxAge)
            result.put("ruleId", cacheData.ruleId)

            // Times are compared with System.currentTimeMillis, so createTime and maxAge are in
            // milliseconds; with createTime 1,000,000 and maxAge 60,000 the entry is fresh through
            // 1,060,000 and expired from 1,060,001.
            val isCacheExpired = currentTime > (cacheTime + maxAge)
            FLog.d(
                "RequestCacheModule",
                "isCacheExpired: $isCacheExpired ;  cacheData: ${gSon.toJson(cacheData)}"
            )

            val resultData = apiOk(event)
            // An expired entry is neither deleted nor hidden: its metadata is still returned, and
            // only the "data" field is left out.
            if (!isCacheExpired) {
                result.put("data", cacheData.data)
            }
            resultData.put("data", result)
            return resultData.toString()
        }

        // An id with no stored entry still returns ok, with an empty data object the caller has to
        // treat as a miss.
        val resultData = apiOk(event)
        resultData.put("data", JSONObject())
        return resultData.toString()
    }

    fun removeRequestCaches(
        param: JSONObject,
        callback: ICallback
    ) {
        // A missing cacheIds array removes nothing, but success is still reported.
        val cacheIds = param.optJSONArray("cacheIds")

        cacheIds?.let {
            for (i in 0 until it.length()) {
                val id = it.optString(i)
                getCacheManager().removeById(id)
            }
        }
        callback.onSuccess(null)

    }

    fun putRequestCache(
        event: String,
        param: JSONObject,
        callback: ICallback
    ) {
        val data = param.optString("data")
        if (!data.isNullOrEmpty()) {
            val cacheId = param.optString("cacheId")
            // optLong gives 0 when createTime or maxAge is absent, so an entry saved without
            // maxAge counts as expired once the clock passes createTime.
            val createTime = param.optLong("createTime")
            val maxAge = param.optLong("maxAge")
            val ruleId = param.optString("ruleId")
            val requestCache = RequestCache(cacheId, createTime, maxAge, data, ruleId)
            getCacheManager().save(requestCache)
            callback.onSuccess(null)
        } else {
            callback.onFail(apiFail(event, "data is invalid"))
        }
    }

    fun removeRequestCache(param: JSONObject, callback: ICallback) {
        val cacheId = param.optString("cacheId")
        getCacheManager().removeById(cacheId)
        callback.onSuccess(null)
    }

    fun clearRequestCaches(callback: ICallback) {
        getCacheManager().clearAll()
        callback.onSuccess(null)
    }
}
