/*
 * Immutable pair of string identifiers, compared and hashed by both fields.
 */
package com.syvonix.lib.applet.netdisk

data class NetDiskOldUploadResponse constructor(val netdiskID: String, val resourceID: String)
