/*
 * Stores RenderingCache entries as encrypted JSON files under /renderingcache named by id, reading
 * from disk on every call with no memory cache.
 */
package com.syvonix.lib.applet.store

import android.content.Context
import com.syvonix.lib.applet.db.entity.RenderingCache

class RenderingCacheStore(
    context: Context
) : BaseFileStore<RenderingCache>(context) {

    override val subDirectory: String
        get() = "/renderingcache"

    override fun fromJson(content: String): RenderingCache? {
        return gson.fromJson(content, RenderingCache::class.java)
    }

    override fun getId(entity: RenderingCache): String {
        return entity.id
    }

}
