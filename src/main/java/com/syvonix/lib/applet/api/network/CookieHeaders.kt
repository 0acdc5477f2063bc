package com.syvonix.lib.applet.api.network

import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds the Set-Cookie values as a separate list next to the full header object.
 */
class CookieHeaders(private val cookies: JSONArray, private val header: JSONObject) {

    fun getCookies(): JSONArray {
        return cookies
    }

    fun getHeader(): JSONObject {
        return header
    }
}
