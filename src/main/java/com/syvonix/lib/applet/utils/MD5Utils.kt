/*
 * Returns the MD5 of the text's UTF-8 bytes as 32 lowercase hex characters.
 */
package com.syvonix.lib.applet.utils

import java.security.MessageDigest

object MD5Utils {

    @JvmStatic
    fun getMD5String(text: String): String {
        return MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }
    }
}
