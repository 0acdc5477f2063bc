/*
 * Puts a synchronized in-memory map in front of BaseFileStore, keyed by id or by type_id, so
 * repeated loads skip the file read. The enabled flag turns the cache off for load, getById and
 * save. getOrLoad with reload, clearAll and removeById still touch the cache.
 */
package com.syvonix.lib.applet.store

import android.content.Context
import java.util.Collections
import java.util.HashMap

abstract class MapCachedStore<T>(
    context: Context,
    private val enabled: Boolean = true
) : BaseFileStore<T>(context) {

    private val memoryCache = Collections.synchronizedMap(HashMap<String, T>())

    /**
     * For example, id "a1" with type "t" becomes "t_a1", and a blank type gives just "a1".
     */
    private fun memoryKey(id: String, type: String?): String {
        return if (type.isNullOrBlank()) {
            id
        } else {
            "${type}_$id"
        }
    }

    @Synchronized
    open fun getOrLoad(id: String, type: String?, reload: Boolean): T? {
        // The reload path caches even when the memory cache is disabled. The plain path reads the
        // typed copy through the memory cache.
        return if (reload) super.load(id, type)?.also { memoryCache[memoryKey(id, type)] = it } else load(id, type)
    }

    @Synchronized
    override fun load(id: String, type: String?): T? {
        if (!enabled) {
            return super.load(id, type)
        }
        // A miss that finds no file is not cached, so each later call reads the disk again.
        return memoryCache[memoryKey(id, type)] ?: run {
            super.load(id, type)?.also { entity ->
                memoryCache[memoryKey(id, type)] = entity
            }
        }
    }

    @Synchronized
    override fun getById(id: String): T? {
        if (!enabled) {
            return super.getById(id)
        }
        // Uses the raw id as key, which matches entries saved without a subkey.
        return memoryCache[id] ?: super.getById(id)?.also { entity ->
            memoryCache[id] = entity
        }
    }

    @Synchronized
    override fun save(entity: T) {
        if (enabled) {
            memoryCache[memoryKey(getId(entity), getSubKey(entity))] = entity
        }
        super.save(entity)
    }

    @Synchronized
    override fun clearAll() {
        memoryCache.clear()
        super.clearAll()
    }

    @Synchronized
    override fun getAll(): List<T>? {
        return super.getAll()
    }

    @Synchronized
    override fun removeById(id: String) {
        memoryCache.entries.iterator().apply {
            while (hasNext()) {
                // Matches by substring, so removing "a1" also evicts "t_a1" and "a10".
                if (next().key.contains(id)) {
                    remove()
                }
            }
        }
        super.removeById(id)
    }

}
