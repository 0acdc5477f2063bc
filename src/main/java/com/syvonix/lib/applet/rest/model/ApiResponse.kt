/*
 * Store reply wrapper: a reply counts as ok when errcode is null or empty, and errMsg turns a
 * missing error into empty text.
 */
package com.syvonix.lib.applet.rest.model

class ApiResponse<T>(val data: T? = null, val hashcode: String? = null, val errcode: String? = null, val error: String? = null) {

    val isOk: Boolean
        get() = errcode.isNullOrEmpty()

    val errMsg: String
        get() = error.orEmpty()
}
