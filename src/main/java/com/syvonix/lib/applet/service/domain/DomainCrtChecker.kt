package com.syvonix.lib.applet.service.domain

import com.syvonix.lib.applet.db.entity.DomainCrt

/**
 * Holds the organisation's pinned certificates by domain.
 */
class DomainCrtChecker {

    private var domainCrts: Map<String?, String?> = emptyMap()

    fun update(list: List<DomainCrt>?) {
        domainCrts = list.orEmpty().associate { it.domain to it.crt }
    }
}
