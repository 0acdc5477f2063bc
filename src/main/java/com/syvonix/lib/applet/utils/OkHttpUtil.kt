package com.syvonix.lib.applet.utils

import com.syvonix.lib.applet.main.host.Host
import okhttp3.OkHttpClient
import org.json.JSONObject
import javax.net.ssl.SSLPeerUnverifiedException

/**
 * The HTTP client of one applet's network APIs; each API derives its own from it. Domains with a
 * group certificate are pinned to it.
 */
class OkHttpUtil(private val host: Host) {

    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder().addNetworkInterceptor { chain ->
            val domain = chain.request().url().host()
            val certificates = chain.connection()?.handshake()?.peerCertificates()
            if (certificates != null && host.finContext().domainCrtChecker?.check(domain, certificates) == false) {
                throw SSLPeerUnverifiedException("certificate of $domain does not match its group certificate")
            }
            chain.proceed(chain.request())
        }.build()
    }

    fun getOkHttpClient(): OkHttpClient = client

    companion object {
        fun parse(header: JSONObject?): Map<String, String> =
            header?.keys()?.asSequence()?.associateWith { header.optString(it) }.orEmpty()
    }
}
