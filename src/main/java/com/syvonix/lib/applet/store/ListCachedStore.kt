/*
 * Adds one in-memory list on top of ListStore, filled on the first read or on saveAll and dropped
 * on removeById.
 */
package com.syvonix.lib.applet.store

import android.content.Context

abstract class ListCachedStore<T>(
    context: Context,
    private val cacheEnabled: Boolean = true
) : ListStore<T>(context) {

    private var cachedList: List<T>? = null

    override fun removeById(id: String) = synchronized(this) {
        cachedList = null
        super.removeById(id)
    }

    override fun saveAll(entity: List<T>) = synchronized(this) {
        if (cacheEnabled) {
            cachedList = entity
        }
        super.saveAll(entity)
    }

    override fun getListById(id: String) = synchronized(this) {
        if (cacheEnabled) {
            // Once set, the single cached list is returned for any id. A null read leaves the
            // cache empty, so the next call reads storage again.
            cachedList ?: super.getListById(id).also { cachedList = it }
        } else {
            super.getListById(id)
        }
    }

}
