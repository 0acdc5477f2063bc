package com.syvonix.lib.applet.store

import android.content.Context

/**
 * Holds one list: every entity under subDirectory.
 */
abstract class ListStore<T>(context: Context) : BaseFileStore<T>(context) {

    /**
     * The given list replaces the one stored.
     */
    @Synchronized
    open fun saveAll(entity: List<T>) {
        clearAll()
        entity.forEach { save(it) }
    }

    open fun getListById(id: String): List<T>? = getAll()
}
