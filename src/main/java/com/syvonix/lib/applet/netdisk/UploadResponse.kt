/*
 * Immutable wrapper around one string id; equality compares only that id.
 */
package com.syvonix.lib.applet.netdisk

data class UploadResponse constructor(val id: String)
