/*
 * Carries an event name with its params string and the id of the view it belongs to.
 */
package com.syvonix.lib.applet.model

class WebViewEvent(val name: String, val params: String, val viewId: Int)
