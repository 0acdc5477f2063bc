package com.syvonix.lib.applet.service.domain

import com.syvonix.lib.applet.db.entity.DomainCrt
import java.security.cert.Certificate
import java.security.cert.CertificateFactory

/**
 * Holds the organisation's pinned certificates by domain: a domain with a certificate is only
 * trusted when its server presents that certificate.
 */
class DomainCrtChecker {

    private var domainCrts: Map<String?, String?> = emptyMap()

    fun update(list: List<DomainCrt>?) {
        domainCrts = list.orEmpty().associate { it.domain.substringAfter("://").substringBefore('/') to it.crt }
    }

    fun check(domain: String, peerCertificates: List<Certificate>): Boolean {
        val crt = domainCrts[domain]?.takeIf { it.isNotBlank() } ?: return true
        val pinned = runCatching {
            CertificateFactory.getInstance("X.509").generateCertificates(crt.byteInputStream())
        }.getOrNull().orEmpty()
        return pinned.any { it in peerCertificates }
    }
}
