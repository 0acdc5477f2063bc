/*
 * Keeps DomainCrt entries as encrypted files in a folder per organId, identified by domain, with
 * ListCachedStore holding one cached list (cache on by default).
 */
package com.syvonix.lib.applet.store

import android.content.Context
import com.syvonix.lib.applet.db.entity.DomainCrt

class DomainCrtStore(
    context: Context,
    private val organId: String
) : ListCachedStore<DomainCrt>(context) {

    override val subDirectory: String
        get() = "/domaincrt/$organId"

    override fun fromJson(content: String): DomainCrt? {
        return gson.fromJson(content, DomainCrt::class.java)
    }

    override fun getId(entity: DomainCrt): String {
        return entity.domain
    }

}
