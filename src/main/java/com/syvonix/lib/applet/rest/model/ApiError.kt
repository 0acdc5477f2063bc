package com.syvonix.lib.applet.rest.model

import android.content.Context
import com.syvonix.lib.applet.modules.common.gSon
import retrofit2.Response

/**
 * A failed store call: the local code and text, and what the server said.
 */
class ApiError(var errorCode: Int = 0, var errorMsg: String = "", var bodyError: String = "") {

    var httpStatusCode: Int = 0

    /**
     * Takes the given local code and text; the server's own text stays as the detail.
     */
    fun translateSpecificError(code: Int, msg: String, context: Context): ApiError = apply {
        errorCode = code
        errorMsg = msg
    }

    fun getErrorLocalCode(context: Context) = errorCode

    fun getErrorTitle(context: Context) = errorMsg

    fun getErrorMsg(context: Context) = bodyError.ifEmpty { errorMsg }

    companion object {
        fun withError(msg: String, code: Int) = ApiError(code, msg)

        fun convert(response: Response<*>): ApiError {
            val body = response.errorBody()?.string().orEmpty()
            val reply = runCatching { gSon.fromJson(body, ApiResponse::class.java) }.getOrNull()
            return ApiError(response.code(), response.message(), reply?.error ?: body).apply { httpStatusCode = response.code() }
        }
    }
}
