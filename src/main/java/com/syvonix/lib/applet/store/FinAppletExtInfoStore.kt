/*
 * Stores FinAppletExtInfo records as encrypted JSON files under /finclipExtInfo, each named by its
 * id, with the MapCachedStore memory cache switched by enableMemoryCache.
 */
package com.syvonix.lib.applet.store

import android.content.Context
import com.syvonix.lib.applet.db.entity.FinAppletExtInfo

class FinAppletExtInfoStore(
    context: Context,
    enableMemoryCache: Boolean
) : MapCachedStore<FinAppletExtInfo>(context, enableMemoryCache) {

    override val subDirectory: String
        get() = "/finclipExtInfo"

    override fun fromJson(content: String): FinAppletExtInfo? {
        return gson.fromJson(content, FinAppletExtInfo::class.java)
    }

    override fun getId(entity: FinAppletExtInfo): String {
        return entity.id
    }

}
