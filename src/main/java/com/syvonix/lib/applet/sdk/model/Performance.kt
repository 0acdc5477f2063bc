/*
 * One trace event; category plus tag pairs a start with its end, and the difference of their
 * timestamps gives the duration.
 */
package com.syvonix.lib.applet.sdk.model

data class Performance(
    var category: String = "",
    var tag: String = "",
    var timestamp: Long = 0,
    var eventPath: String? = null,
    var statusCode: Int? = null,
    var describe: String? = null
) {
    var startTime: Long = 0
    var navigationType: String? = null
    var navigationStart: Long = 0
    var path: String? = null
    var pageId: Int = 0
}
