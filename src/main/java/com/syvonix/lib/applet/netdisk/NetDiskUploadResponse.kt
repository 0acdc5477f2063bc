/*
 * Immutable value holding an origin id and a path; equality compares both.
 */
package com.syvonix.lib.applet.netdisk

data class NetDiskUploadResponse constructor(val originId: String, val path: String)
