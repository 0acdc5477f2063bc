/*
 * Feedback on an applet: its type, subtype, text and image list.
 */
package com.syvonix.lib.applet.rest.model

data class FeedbackReq(val appId: String, val type: String, val subType: String, val content: String, val images: List<String>)
