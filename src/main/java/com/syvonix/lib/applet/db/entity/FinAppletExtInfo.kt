/*
 * Per-applet debug flag keyed by applet id, with enableDebug still changeable after creation.
 */
package com.syvonix.lib.applet.db.entity

data class FinAppletExtInfo(val id: String, var enableDebug: Boolean)
