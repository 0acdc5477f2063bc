/*
 * Signed gray-release version request; the default signature covers only appletId, while
 * generateSignV2 also covers the extras serialised as JSON.
 */
package com.syvonix.lib.applet.rest.model

import com.syvonix.lib.applet.modules.common.gSon

class GrayAppletVersionReq(val appletId: String, val extras: List<GrayAppletVersionConfig>, val exp: Exp) : SignedRequest() {

    var signVersion = 1

    override fun signContent() = "appletId=$appletId"

    /**
     * Also signs the extras, as sent.
     */
    fun generateSignV2(sdkSecret: String, cryptType: String) {
        // signVersion stays 1 unless this runs, so it tells which content was hashed.
        signVersion = 2
        sign("appletId=$appletId&extras=${gSon.toJson(extras)}", sdkSecret, cryptType)
    }
}

class GrayAppletVersionConfig(var key: String, var value: Any?)

class Exp
