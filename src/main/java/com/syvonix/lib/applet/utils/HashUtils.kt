/*
 * Hashes text into the lowercase hex MD5 string that MD5Utils returns.
 */
package com.syvonix.lib.applet.utils

object HashUtils {

    fun hash(text: String): String = MD5Utils.getMD5String(text)
}
