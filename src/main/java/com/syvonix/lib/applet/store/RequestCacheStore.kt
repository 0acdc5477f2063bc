/*
 * Stores RequestCache entries in a folder per directory, optionally memory-cached, keyed by
 * RequestCache.createId of each cacheId.
 */
package com.syvonix.lib.applet.store

import android.content.Context
import com.syvonix.lib.applet.db.entity.RequestCache

class RequestCacheStore(
    private val directory: String,
    context: Context,
    enableMemoryCache: Boolean
) : MapCachedStore<RequestCache>(context, enableMemoryCache) {

    override val subDirectory: String
        get() = "/requestcache/$directory"

    override fun fromJson(content: String): RequestCache? {
        return gson.fromJson(content, RequestCache::class.java)
    }

    override fun getId(entity: RequestCache): String {
        return RequestCache.createId(entity.cacheId)
    }

    /**
     * Callers pass the raw cacheId, and both reads and removals wrap it with createId to match the
     * key that getId produced on save.
     */
    override fun getById(id: String): RequestCache? {
        return super.getById(RequestCache.createId(id))
    }

    override fun removeById(id: String) {
        super.removeById(RequestCache.createId(id))
    }

}
