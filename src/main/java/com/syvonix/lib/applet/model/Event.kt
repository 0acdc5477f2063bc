/*
 * A named page call. param parses params on each read and gives an empty object for null or empty
 * input.
 */
package com.syvonix.lib.applet.model

import org.json.JSONObject

class Event(val name: String?, val params: String?, val callbackHandler: String?) {

    val param: JSONObject
        get() = if (params.isNullOrEmpty()) JSONObject() else JSONObject(params)
}
