package com.syvonix.lib.applet.rest.model

import java.security.MessageDigest

/**
 * A request signed with the store's sdkSecret: the hash (SHA-256 for cryptType "SHA256", else MD5)
 * of its content, timestamp, uuid and the secret.
 */
abstract class SignedRequest {

    var uuid: String? = null

    val timestamp: Long = System.currentTimeMillis()

    var sign: String? = null

    protected abstract fun signContent(): String

    fun generateSign(sdkSecret: String, cryptType: String) {
        sign(signContent(), sdkSecret, cryptType)
    }

    protected fun sign(content: String, sdkSecret: String, cryptType: String) {
        val digest = MessageDigest.getInstance(if (cryptType == "SHA256") "SHA-256" else "MD5")
        val text = "$content&timestamp=$timestamp&uuid=${uuid.orEmpty()}&secret=$sdkSecret"
        sign = digest.digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
    }
}
