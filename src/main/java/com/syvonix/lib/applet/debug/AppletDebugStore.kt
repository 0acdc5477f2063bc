/*
 * Reads and writes one applet's debug flag. A missing record reads as disabled, and a write
 * creates the record or updates it only when the flag actually changes.
 */
package com.syvonix.lib.applet.debug

import android.app.Application
import android.content.Context
import com.syvonix.lib.applet.store.StoreDatabase
import com.syvonix.lib.applet.store.FinAppletExtInfoStore
import com.syvonix.lib.applet.db.entity.FinAppletExtInfo

/**
 * Stores one applet's debug switch, keyed by appId, in the ext-info table of StoreDatabase.
 */
class AppletDebugStore(context: Context, private val appId: String) {
    /**
     * The database is obtained from the application context, whatever kind of context is passed
     * in.
     */
    private val store = StoreDatabase.getInstance(context.applicationContext as Application)

    /**
     * Fetched from the database on every access instead of being kept in a field.
     */
    private val dao: FinAppletExtInfoStore
        get() = store.finAppletExtInfoStore()

    fun isDebugEnabled(): Boolean {
        return dao.getById(appId)?.enableDebug ?: false
    }

    fun setDebugEnabled(enabled: Boolean) {
        val info = dao.getById(appId)
        if (info == null) {
            dao.save(FinAppletExtInfo(appId, enabled))
        } else if (info.enableDebug != enabled) {
            info.enableDebug = enabled
            dao.save(info)
        }
    }
}
