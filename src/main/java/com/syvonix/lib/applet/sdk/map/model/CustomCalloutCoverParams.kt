package com.syvonix.lib.applet.sdk.map.model

import org.json.JSONObject

/** A page-defined custom callout of one marker. */
class CustomCalloutCoverParams(val json: JSONObject) {
    val markerId: Long? = if (json.has("markerId")) json.optLong("markerId") else null
}
