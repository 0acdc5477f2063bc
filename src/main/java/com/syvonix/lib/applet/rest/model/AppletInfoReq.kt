/*
 * Signed requests for applet info; each builds the content string that SignedRequest hashes, with
 * its fields in a fixed order.
 */
package com.syvonix.lib.applet.rest.model

class AppletInfoReq(
    val apiServer: String,
    val codeId: String,
    val list: List<String>,
    val exts: List<AppletInfoReqExt>,
    val appType: String
) : SignedRequest() {
    override fun signContent() = "apiServer=$apiServer&appType=$appType&codeId=$codeId"
}

class AppletInfoReqExt(val key: String, val value: String?)

class AppletInfoVersionReq(val appletId: String, val version: Int, val userId: String?) : SignedRequest() {
    /**
     * A null userId signs as an empty value, so the content ends in "userId=" before the timestamp
     * is appended.
     */
    override fun signContent() = "appletId=$appletId&version=$version&userId=${userId.orEmpty()}"
}
