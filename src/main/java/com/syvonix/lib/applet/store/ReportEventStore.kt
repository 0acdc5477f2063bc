/*
 * Stores ReportEvent records for one apiUrl through ListStore, and keeps an event count that is
 * known only after saveAll or getListById.
 */
package com.syvonix.lib.applet.store

import android.content.Context
import com.syvonix.lib.applet.db.entity.ReportEvent
import com.syvonix.lib.applet.modules.log.FLog

class ReportEventStore(
    context: Context,
    private val apiUrl: String
) : ListStore<ReportEvent>(context) {
    /**
     * Null means the count is unknown. removeById resets it to null because the number of files
     * removed is not tracked.
     */
    private var count: Int? = null

    override val subDirectory: String
        get() = "/reportevent/$apiUrl"

    override fun fromJson(content: String): ReportEvent? {
        // A malformed entry is logged and turned into null instead of throwing.
        return try {
            gson.fromJson(content, ReportEvent::class.java)
        } catch (e: Exception) {
            FLog.e(TAG,"convert2SingleModel error\n$content", e)
            e.printStackTrace()
            null
        }
    }

    override fun getId(entity: ReportEvent): String {
        return entity.id
    }

    @Synchronized
    fun addEvent(entity: ReportEvent) {
        // Raises only a known count. An unknown count stays null until the next full read or
        // saveAll.
        count = count?.plus(1)
        super.save(entity)
    }

    @Synchronized
    override fun removeById(id: String) {
        count = null
        super.removeById(id)
    }

    @Synchronized
    override fun saveAll(entity: List<ReportEvent>) {
        count = entity.size
        super.saveAll(entity)
    }

    @Synchronized
    override fun getListById(id: String): List<ReportEvent>? {
        val result = super.getListById(id)
        count = result?.size
        return result
    }

    companion object {
        private const val TAG = "ReportEventStore"
    }

}
