/*
 * A serializable error value. Every field defaults, so Error() is valid.
 */
package com.syvonix.lib.applet.model

import java.io.Serializable

data class Error(val code: Int = 0, val title: String? = null, val message: String? = null) : Serializable
