/*
 * Uploads files and sends feedback through asynchronous Retrofit calls from RestClient, reporting
 * each outcome through the caller's success and error lambdas. uploadFile splits the file into
 * slices using the configured slice size. It sends a one-slice file in a single request, and
 * otherwise sends slices one at a time, starting each only after the previous one succeeds, all
 * under one random origin id. compatUploadFile wraps uploadFile and, only when the error equals
 * the 404 marker, re-sends the whole file to the older uploadOld endpoint, mapping either result
 * to an UploadResponse. The single instance is created lazily, and the class holds no mutable
 * state between calls.
 */
package com.syvonix.lib.applet.netdisk

import com.syvonix.lib.applet.client.FinStoreConfig
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import com.syvonix.lib.applet.network.api.RestClient
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.FeedbackReq
import java.io.File
import java.io.FileInputStream
import java.math.BigDecimal
import java.util.UUID
import kotlin.math.min

/**
 * The constructor is private, so callers share the one object exposed as instance.
 */
class NetDiskManager private constructor() {
    companion object {
        /**
         * The upload methods pass this text to onError for an HTTP 404, and compatUploadFile
         * compares against the same constant to choose its fallback, so both uses must keep
         * referring to it.
         */
        private const val ERROR_404 = "URL Not Found 404"

        @JvmStatic
        val instance: NetDiskManager by lazy {
            NetDiskManager()
        }

        /**
         * Equals 1 MiB, which is 1048576 bytes.
         */
        const val UPLOAD_SLICE_SIZE_DEFAULT = 1024 * 1024
    }

    // 向上取整
    private fun calculationSliceCount(length: Long, sliceSize: Int) = BigDecimal(length).divide(BigDecimal(sliceSize), 0, BigDecimal.ROUND_UP).toInt()

    /**
     * Returns an empty string for null or empty input and the whole path when the pattern does not
     * match.
     */
    private fun getPathId(path: String?): String {
        if (path.isNullOrEmpty()) {
            return ""
        }
        // Takes the last segment of exactly 24 or 16 characters that is followed by a query or the
        // end, e.g. "a/b/0123456789abcdef?x=1" gives "0123456789abcdef".
        return Regex(".*\\/([^/?]{24}|[^/?]{16})(\\?.*|$)").find(path)?.groupValues?.get(1) ?: path
    }

    /**
     * Clamps large values to Int.MAX_VALUE and passes negative values through unchanged.
     */
    private fun toIntSafety(l: Long): Int {
        return if (l <= Int.MAX_VALUE) {
            l.toInt()
        } else {
            Int.MAX_VALUE
        }
    }

    /**
     * Sends the whole file in one request, declaring a slice count of 1 and a slice index of 1.
     */
    private fun uploadFileUsingOnePiece(finStoreConfig: FinStoreConfig,
                                        originId: String,
                                        file: File,
                                        onSuccess: (NetDiskUploadResponse) -> Unit,
                                        onError: (String) -> Unit) {
        // The serialized config travels as the first argument of every request made here.
        val finAppStoreConfigJson = gSon.toJson(finStoreConfig)
        val requestFile = RequestBody.create(MediaType.parse("application/octet-stream"), file)
        val filePart = MultipartBody.Part.createFormData("file", file.name, requestFile)

        RestClient.getService().upload(finAppStoreConfigJson, 1, 1, originId, filePart = filePart)
                .enqueue(object : Callback<ApiResponse<NetDiskUploadResponse>> {
                    override fun onFailure(call: Call<ApiResponse<NetDiskUploadResponse>>, t: Throwable) {
                        FLog.d("RestUtil", "request onFailure:" + t.localizedMessage)
                        onError(t.localizedMessage ?: "Unexpected exception")
                    }

                    override fun onResponse(call: Call<ApiResponse<NetDiskUploadResponse>>, response: Response<ApiResponse<NetDiskUploadResponse>>) {
                        if (response.isSuccessful) {
                            val result = response.body()!!
                            // Success needs both isOk and non-null data; an ok result without data
                            // is reported through errMsg.
                            if (result.isOk && result.data != null) {
                                onSuccess(result.data!!)
                            } else {
                                onError(result.errMsg)
                            }
                        } else {
                            FLog.d("RestUtil", "response is not successful:$response")
                            val apiError = ApiError.convert(response)
                            // Prefers the body's error text and uses errorMsg only when that text
                            // is blank.
                            val error = Throwable(apiError.bodyError.ifBlank { apiError.errorMsg })
                            // Turns 404 into the shared marker so that compatUploadFile can detect
                            // an endpoint that does not support this upload.
                            if (apiError.errorCode == 404) {
                                onError(ERROR_404)
                            } else {
                                onError(error.localizedMessage ?: "Unexpected exception")
                            }
                        }

                    }
                })
    }

    /**
     * index is 1-based, and every call uploads exactly one slice read from disk at the moment it
     * runs.
     */
    private fun uploadFileUsingSlice(finStoreConfig: FinStoreConfig,
                                     sliceCount: Int,
                                     sliceSize: Int,
                                     index: Int,
                                     originId: String,
                                     file: File,
                                     onSuccess: (NetDiskUploadResponse) -> Unit,
                                     onError: (String) -> Unit) {
        val fileLength = file.length()
        // Byte offset of this slice, e.g. index 3 with sliceSize 1048576 starts at 2097152.
        val currentIndex = (index - 1) * sliceSize.toLong()
        val fileInputStream = FileInputStream(file)
        // The last slice is shorter, e.g. a 2621440-byte file at index 3 gets 524288 bytes, while
        // earlier slices get sliceSize bytes.
        val byteArray = ByteArray(
            min(toIntSafety(fileLength - currentIndex), sliceSize)
        )
        // A new stream is opened for each slice and closed by use after the read.
        fileInputStream.use {
            it.skip(currentIndex)
            it.read(byteArray)
        }

        val finAppStoreConfigJson = gSon.toJson(finStoreConfig)
        val requestFile = RequestBody.create(MediaType.parse("application/octet-stream"), byteArray)
        val filePart = MultipartBody.Part.createFormData("file", file.name, requestFile)
        // Each slice carries the total count, its own index and the shared originId, which lets
        // the requests be grouped as one upload.
        RestClient.getService().upload(finAppStoreConfigJson, sliceCount, index, originId, filePart = filePart)
                .enqueue(object : Callback<ApiResponse<NetDiskUploadResponse>> {
                    override fun onResponse(call: Call<ApiResponse<NetDiskUploadResponse>>, response: Response<ApiResponse<NetDiskUploadResponse>>) {
                        if (response.isSuccessful) {
                            val result = response.body()!!
                            if (result.isOk && result.data != null) {
                                // Chains the next slice from inside this callback, so slices go
                                // strictly in order, and any failure stops the chain with no more
                                // slices sent.
                                if (index < sliceCount) {
                                    uploadFileUsingSlice(finStoreConfig, sliceCount, sliceSize, index + 1, originId, file, onSuccess, onError)
                                } else {
                                    // The caller gets only the data from the final slice's
                                    // response.
                                    onSuccess(result.data!!)
                                }
                            } else {
                                onError(result.errMsg)
                            }
                        } else {
                            FLog.d("RestUtil", "response is not successful:$response")
                            val apiError = ApiError.convert(response)
                            val error = Throwable(apiError.bodyError.ifBlank { apiError.errorMsg })
                            if (apiError.errorCode == 404) {
                                onError(ERROR_404)
                            } else {
                                onError(error.localizedMessage ?: "Unexpected exception")
                            }
                        }
                    }

                    override fun onFailure(call: Call<ApiResponse<NetDiskUploadResponse>>, t: Throwable) {
                        FLog.d("RestUtil", "request onFailure:" + t.localizedMessage)
                        onError(t.localizedMessage ?: "Unexpected exception")
                    }
                })
    }

    fun compatUploadFile(finStoreConfig: FinStoreConfig, file: File, onSuccess: (UploadResponse) -> Unit, onError: (String?) -> Unit) {
        uploadFile(finStoreConfig, file, {
            // The new endpoint's path is reduced to an id by getPathId.
            onSuccess(UploadResponse(getPathId(it.path)))
        }, { eMsg ->
            if (eMsg == ERROR_404) {
                val finAppStoreConfigJson = gSon.toJson(finStoreConfig)
                val requestFile = RequestBody.create(MediaType.parse("application/octet-stream"), file)
                val filePart = MultipartBody.Part.createFormData("uploadFile", file.name, requestFile)
                RestClient.getService().uploadOld(finAppStoreConfigJson, filePart = filePart)
                        .enqueue(object : Callback<ApiResponse<NetDiskOldUploadResponse>> {
                            override fun onFailure(call: Call<ApiResponse<NetDiskOldUploadResponse>>, t: Throwable) {
                                FLog.d("RestUtil", "request onFailure:" + t.localizedMessage)
                                onError(t.localizedMessage ?: "Unexpected exception")
                            }

                            override fun onResponse(call: Call<ApiResponse<NetDiskOldUploadResponse>>, response: Response<ApiResponse<NetDiskOldUploadResponse>>) {
                                if (response.isSuccessful) {
                                    val result = response.body()!!
                                    if (result.isOk && result.data != null) {
                                        // The old endpoint returns resourceID directly, so no path
                                        // parsing is needed.
                                        onSuccess(UploadResponse(result.data!!.resourceID))
                                    } else {
                                        onError(result.errMsg)
                                    }
                                } else {
                                    FLog.d("RestUtil", "response is not successful:$response")
                                    val apiError = ApiError.convert(response)
                                    val error = Throwable(apiError.bodyError.ifBlank { apiError.errorMsg })
                                    // Here a 404 gets no special handling and is reported like any
                                    // other failed response.
                                    onError(error.localizedMessage ?: "Unexpected exception")
                                }
                            }
                        })
            } else {
                onError(eMsg)
            }
        })
    }

    /**
     * Sends feedbackReq with the serialized config and checks only isOk, ignoring any data in the
     * response.
     */
    fun submitFeedback(finStoreConfig: FinStoreConfig, feedbackReq: FeedbackReq, onSuccess: () -> Unit, onError: (String?) -> Unit) {
        val finAppStoreConfigJson = gSon.toJson(finStoreConfig)
        RestClient.getService().feedback(finAppStoreConfigJson, feedbackReq)
                .enqueue(object : Callback<ApiResponse<Any>> {
                    override fun onFailure(call: Call<ApiResponse<Any>>, t: Throwable) {
                        FLog.d("RestUtil", "request onFailure:" + t.localizedMessage)
                        onError(t.localizedMessage ?: "Unexpected exception")
                    }

                    override fun onResponse(call: Call<ApiResponse<Any>>, response: Response<ApiResponse<Any>>) {
                        if (response.isSuccessful) {
                            val result = response.body()!!
                            if (result.isOk) {
                                onSuccess()
                            } else {
                                onError(result.errMsg)
                            }
                        } else {
                            FLog.d("RestUtil", "response is not successful:$response")
                            val apiError = ApiError.convert(response)
                            val error = Throwable(apiError.bodyError.ifBlank { apiError.errorMsg })
                            onError(error.localizedMessage ?: "Unexpected exception")
                        }

                    }
                })
    }


    /**
     * @param onSuccess 返回上传结果
     */
    fun uploadFile(finStoreConfig: FinStoreConfig, file: File, onSuccess: (NetDiskUploadResponse) -> Unit, onError: (String) -> Unit) {
        // Creates a new random id for each call, which groups that call's slices and keeps
        // separate uploads apart.
        val originId = UUID.randomUUID().toString()
        val fileLength = file.length()
        // Must be positive, since a slice size of zero makes the BigDecimal division throw
        // ArithmeticException.
        val sliceSize = finStoreConfig.netDiskUploadSliceSize
        // Rounds up, e.g. 2621440 / 1048576 = 2.5 gives 3; an empty file gives 0, which takes the
        // sliced path and sends one empty slice with a count of 0.
        val sliceCount = calculationSliceCount(fileLength, sliceSize)
        // Exactly one slice means the file fits within sliceSize, so the file is streamed whole
        // without being read into memory.
        if (sliceCount == 1) {
            uploadFileUsingOnePiece(finStoreConfig, originId, file, onSuccess, onError)
        } else {
            uploadFileUsingSlice(finStoreConfig, sliceCount, sliceSize, 1, originId, file, onSuccess, onError)
        }
    }
}
