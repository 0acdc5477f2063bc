/*
 * Stores FinApplet records by id under /applet and places non-release types in a subfolder named
 * after the type, so one id can have a separate copy per type.
 */
package com.syvonix.lib.applet.store

import android.content.Context
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.modules.store.FinAppletType

class FinAppletStore(
    context: Context,
    enableMemoryCache: Boolean
) : MapCachedStore<FinApplet>(context, enableMemoryCache) {

    override val subDirectory: String
        get() = "/applet"

    /**
     * No appletType, or RELEASE, gives no subkey, so the file sits directly in /applet, while
     * other types use type.value as the folder name.
     */
    override fun getSubKey(entity: FinApplet): String? {
        return entity.appletType.takeIf { !it.isNullOrEmpty() }?.let { typeToKey(FinAppletType.parse(it)) }
    }

    override fun fromJson(content: String): FinApplet? {
        return gson.fromJson(content, FinApplet::class.java)
    }

    override fun getId(entity: FinApplet): String {
        return entity.id
    }

    @Synchronized
    override fun getById(id: String): FinApplet? {
        // Looks up by plain id with no type, so it only reaches copies saved without a subkey.
        return super.getById(id)
    }

    private fun typeToKey(type: FinAppletType): String? {
        return if (type == FinAppletType.RELEASE) null else type.value
    }

    @Synchronized
    fun getOrLoadTyped(id: String, appType: FinAppletType, reload: Boolean): FinApplet? {
        return getOrLoad(id, typeToKey(appType), reload)
    }

    @Synchronized
    fun loadByType(id: String, appType: FinAppletType): FinApplet? {
        return super.load(id, typeToKey(appType))
    }

    @Synchronized
    override fun clearAll() {
        super.clearAll()
    }

    /**
     * Stamps timeLastUsed with the current time before saving. The stamp is set outside the lock,
     * while save itself is synchronized.
     */
    fun saveWithUsageTime(entity: FinApplet) {
        entity.timeLastUsed = System.currentTimeMillis()
        super.save(entity)
    }

    @Synchronized
    override fun getAll(): List<FinApplet>? {
        return super.getAll()
    }

    @Synchronized
    override fun removeById(id: String) {
        super.removeById(id)
    }

}
