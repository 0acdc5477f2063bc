/*
 * Framework version with an optional download url; the version defaults to empty.
 */
package com.syvonix.lib.applet.rest.model

data class FrameworkInfo(val version: String = "", val url: String? = null)
