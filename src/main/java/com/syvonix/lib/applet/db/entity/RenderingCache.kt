/*
 * Rendering data cached under one id, where the data may be null.
 */
package com.syvonix.lib.applet.db.entity

data class RenderingCache(val id: String, val data: String?)
