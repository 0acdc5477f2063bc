/*
 * Bundles the Set-Cookie values as a JSON array with all headers as a JSON object.
 */
package com.syvonix.lib.applet.api.network

import org.json.JSONArray
import org.json.JSONObject

class CookieHeaders(val cookies: JSONArray, val header: JSONObject)
