/*
 * Reports an operation's typed result, its failure code and message, or its progress.
 */
package com.syvonix.lib.applet.interfaces

interface FinCallback<T> {

    fun onSuccess(data: T)

    fun onError(errorCode: Int, errorMsg: String?)

    fun onProgress(statusCode: Int, statusMsg: String?)
}
