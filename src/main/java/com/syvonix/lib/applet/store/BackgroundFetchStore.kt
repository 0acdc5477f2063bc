/*
 * Stores BackgroundFetchData as encrypted JSON files in a folder per directory, optionally
 * memory-cached, keyed by createId of each entity's fetchType.
 */
package com.syvonix.lib.applet.store

import android.content.Context
import com.syvonix.lib.applet.db.entity.BackgroundFetchData

class BackgroundFetchStore(
    private val directory: String,
    context: Context,
    enableMemoryCache: Boolean
) : MapCachedStore<BackgroundFetchData>(context, enableMemoryCache) {

    override val subDirectory: String
        get() = "/backgroundfetch/$directory"

    override fun fromJson(content: String): BackgroundFetchData? {
        return gson.fromJson(content, BackgroundFetchData::class.java)
    }

    override fun getId(entity: BackgroundFetchData): String {
        return BackgroundFetchData.createId(entity.fetchType)
    }

    /**
     * Callers pass the raw fetchType, and it is wrapped with createId so the lookup matches the
     * key that getId produced on save.
     */
    override fun getById(id: String): BackgroundFetchData? {
        return super.getById(BackgroundFetchData.createId(id))
    }

}
