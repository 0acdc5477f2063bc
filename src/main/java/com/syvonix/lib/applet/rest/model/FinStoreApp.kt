package com.syvonix.lib.applet.rest.model

import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.store.FinAppletStore

/**
 * An applet record as the store serves it, field by field (the fields of FinApplet).
 */
class FinStoreApp : LinkedHashMap<String, Any?>() {

    /**
     * The FinApplet of this record, with its type and hash, saved in the store with its use time.
     */
    fun toFinApplet(
        type: String?,
        from: String?,
        store: FinAppletStore,
        appType: String,
        apiServer: String,
        extraData: Map<String, Any?>?,
        hashcode: String?
    ): FinApplet = gSon.fromJson(gSon.toJson(this), FinApplet::class.java).also {
        it.appletType = appType
        it.hashcode = hashcode
        store.saveWithUsageTime(it)
    }
}
