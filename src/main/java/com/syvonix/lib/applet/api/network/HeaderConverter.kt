/*
 * Converts HTTP headers between OkHttp's Headers, a name-to-values map and JSON. toMapHeaders
 * builds the map from a Headers object. fromHeaders turns such a map into a CookieHeaders: each
 * header's values are joined into one JSON string, and Set-Cookie values are also collected one by
 * one.
 */
package com.syvonix.lib.applet.api.network

import okhttp3.Headers
import org.json.JSONArray
import org.json.JSONObject

object HeaderConverter {
    fun fromHeaders(headers: Map<String, List<String>>): CookieHeaders {
        if (headers.isEmpty()) {
            return CookieHeaders(JSONArray(), JSONObject())
        }
        val array = JSONArray()
        val headerJson = JSONObject()
        for (key in headers.keys) {
            val headerValues: List<String> = headers.getValue(key)
            // The values are joined with the default ", " separator, so [a, b] becomes "a, b". The
            // Set-Cookie name check ignores case.
            headerJson.put(key, headerValues.joinToString { item ->
                if (key.equals("Set-Cookie", true)) {
                    array.put(item)
                }
                item
            })
        }
        return CookieHeaders(array, headerJson)
    }

    fun toMapHeaders(headers: Headers): Map<String, List<String>> {
        return headers.names().associateWith {
            headers.values(it)
        }
    }
}
