/*
 * Sets up an OkHttp builder to accept any server certificate and any host name.
 */
package com.syvonix.lib.applet.modules.ext

import android.annotation.SuppressLint
import okhttp3.OkHttpClient
import java.security.SecureRandom
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.X509TrustManager

/**
 * Trusts every server certificate and host name, for apps that set FinAppConfig.isIgnoreWebviewCertAuth.
 */
object WebViewCertHelper {

    @SuppressLint("CustomX509TrustManager", "TrustAllX509TrustManager")
    fun ignoreCertAuth(builder: OkHttpClient.Builder): OkHttpClient.Builder {
        // Every check returns without throwing, and no accepted issuers are listed.
        val trustAll = object : X509TrustManager {
            override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {}
            override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {}
            override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
        }
        val context = SSLContext.getInstance("TLS").apply { init(null, arrayOf(trustAll), SecureRandom()) }
        // The same trust manager is passed along with its socket factory, and the host name
        // verifier returns true for every host. The builder is returned for chaining.
        return builder.sslSocketFactory(context.socketFactory, trustAll).hostnameVerifier { _, _ -> true }
    }
}
