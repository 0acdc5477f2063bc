/*
 * Per-application singleton holding the file stores. Fixed stores are created lazily on first use,
 * and keyed stores are cached in maps by groupId or by an MD5 folder name. getInstance returns the
 * kept instance only for the same Application object; otherwise it makes a new instance and keeps
 * that one.
 */
package com.syvonix.lib.applet.store

import android.app.Application
import com.syvonix.lib.applet.utils.MD5Utils

/**
 * The one entry to the file stores; each store object is made once and kept.
 */
class StoreDatabase private constructor(private val application: Application) {

    val appletStore by lazy { FinAppletStore(application, true) }

    val privacySettingStore by lazy { PrivacySettingStore(application) }

    private val extInfoStore by lazy { FinAppletExtInfoStore(application, true) }

    private val renderingStore by lazy { RenderingCacheStore(application) }

    /**
     * These caches are only touched by synchronized getters, so each key gets a single store
     * object.
     */
    private val domainCrtStores = HashMap<String, DomainCrtStore>()

    private val requestCacheStores = HashMap<String, RequestCacheStore>()

    private val backgroundFetchStores = HashMap<String, BackgroundFetchStore>()

    fun finAppletExtInfoStore(): FinAppletExtInfoStore = extInfoStore

    fun renderingCacheStore(): RenderingCacheStore = renderingStore

    @Synchronized
    fun getDomainCrtStore(groupId: String): DomainCrtStore {
        return domainCrtStores.getOrPut(groupId) { DomainCrtStore(application, groupId) }
    }

    @Synchronized
    fun getRequestCacheStore(apiServer: String?, appId: String?, userId: String?): RequestCacheStore {
        val directory = directoryOf(apiServer, appId, userId)
        // The same apiServer, appId and userId give the same folder and therefore the same store
        // object.
        return requestCacheStores.getOrPut(directory) { RequestCacheStore(directory, application, true) }
    }

    @Synchronized
    fun getBackgroundFetchStore(apiUrl: String?, appId: String?, userId: String?): BackgroundFetchStore {
        val directory = directoryOf(apiUrl, appId, userId)
        return backgroundFetchStores.getOrPut(directory) { BackgroundFetchStore(directory, application, true) }
    }

    /**
     * Server URLs hold characters that are not fit for a folder name, so the folder is a
     * MD5 of the parts.
     */
    private fun directoryOf(vararg parts: String?): String {
        // A null part joins as "null", so ("s", null, "u") hashes "s|null|u".
        return MD5Utils.getMD5String(parts.joinToString("|"))
    }

    companion object {
        private var instance: StoreDatabase? = null

        @JvmStatic
        @Synchronized
        fun getInstance(application: Application): StoreDatabase {
            // The check is by identity: a different Application object replaces the kept instance.
            return instance?.takeIf { it.application === application }
                ?: StoreDatabase(application).also { instance = it }
        }
    }
}
