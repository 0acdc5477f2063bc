/*
 * Holds a path and a query; both are required and non-null.
 */
package com.syvonix.lib.applet.model

class MenuShareContent(val miniAppPath: String, val miniAppQuery: String)
