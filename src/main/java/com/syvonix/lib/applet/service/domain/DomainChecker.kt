package com.syvonix.lib.applet.service.domain

import android.net.Uri

/**
 * Checks request domains against the applet's allowed domains. A URL must be http(s) or ws(s)
 * with a host; without a configured list every such host is allowed.
 */
class DomainChecker(private val domains: List<String>? = null) {

    class Result(val url: String, val domain: String?, val isValid: Boolean)

    fun check(url: String): Result {
        val uri = Uri.parse(url)
        val domain = uri.host?.lowercase()
        val valid = !domain.isNullOrEmpty() && uri.scheme?.lowercase() in listOf("http", "https", "ws", "wss") &&
                (domains.isNullOrEmpty() || domains.any { domain == it.lowercase() || domain.endsWith(".${it.lowercase()}") })
        return Result(url, domain, valid)
    }
}
