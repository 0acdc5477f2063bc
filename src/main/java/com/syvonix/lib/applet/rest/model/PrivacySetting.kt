/*
 * An applet's privacy document link and per-scope descriptions; only appId is required.
 */
package com.syvonix.lib.applet.rest.model

data class PrivacySetting(
    val appId: String,
    val customDocName: String? = null,
    val customDocUrl: String? = null,
    val scopeDescs: Map<String, String>? = null
)
