package com.syvonix.lib.applet.sdk.model

/**
 * Applet info that an app-supplied local-interface handler gives for a request.
 */
class FetchAppletInfo(
    val appId: String,
    val name: String? = null,
    val version: String? = null,
    val sequence: Int = 0,
    val projectType: String? = null,
    val groupId: String? = null
)
