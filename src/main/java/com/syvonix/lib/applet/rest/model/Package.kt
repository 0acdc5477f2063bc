/*
 * A sub-package whose optional name is matched as a page path prefix.
 */
package com.syvonix.lib.applet.rest.model

data class Package(val name: String? = null)
