/*
 * Declares the store's HTTP calls as two Retrofit interfaces and serves both from one lazily built
 * Retrofit instance. Every call carries its store's FinStoreConfig as JSON in the X-Store-Config
 * header. An OkHttp interceptor reads that header, moves the request onto the store's apiServer
 * and strips the header before sending, so the fixed base URL only serves to resolve relative
 * paths.
 */
package com.syvonix.lib.applet.network.api

import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.db.entity.DomainCrt
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.AppletInfoReq
import com.syvonix.lib.applet.rest.model.AppletInfoVersionReq
import com.syvonix.lib.applet.rest.model.EncryptInfo
import com.syvonix.lib.applet.netdisk.NetDiskOldUploadResponse
import com.syvonix.lib.applet.netdisk.NetDiskUploadResponse
import com.syvonix.lib.applet.rest.model.FeedbackReq
import com.syvonix.lib.applet.rest.model.FinStoreApp
import com.syvonix.lib.applet.rest.model.FrameworkInfo
import com.syvonix.lib.applet.rest.model.GrayAppletVersionReq
import okhttp3.HttpUrl
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Streaming
import retrofit2.http.Url

/**
 * The interceptor removes this header before the request leaves; the other three headers are sent
 * as given.
 */
private const val STORE = "X-Store-Config"
private const val DEVICE = "X-Device-Id"
private const val HASH = "X-Hashcode"
private const val QR_SIGN = "X-Qr-Sign"

interface AppletService {

    /**
     * Nullable headers such as hashcode and qrSign are left out of the request when null, because
     * Retrofit skips null header values.
     */
    @POST("runtime/applet/info")
    fun getAppletInfo(
        @Header(STORE) storeConfig: String, @Header(DEVICE) deviceId: String, @Header(HASH) hashcode: String?,
        @Header(QR_SIGN) qrSign: String?, @Body req: AppletInfoReq
    ): Call<ApiResponse<FinStoreApp>>

    @GET("runtime/applet/{appletId}/version/{version}")
    fun getAppletVersion(
        @Header(STORE) storeConfig: String, @Header(DEVICE) deviceId: String,
        @Path("appletId") appletId: String, @Path("version") version: Int
    ): Call<ApiResponse<FinStoreApp>>

    @POST("runtime/applet/gray")
    fun getGrayAppletVersion(
        @Header(STORE) storeConfig: String, @Header(DEVICE) deviceId: String, @Header(HASH) hashcode: String?,
        @Body req: GrayAppletVersionReq
    ): Call<ApiResponse<FinStoreApp>>

    @GET("runtime/framework")
    fun getFrameworkInfo(@Header(STORE) storeConfig: String, @Query("sdkVersion") sdkVersion: String): Call<ApiResponse<FrameworkInfo>>

    @GET("runtime/group/{groupId}/crts")
    fun getDomainCrts(@Header(STORE) storeConfig: String, @Path("groupId") groupId: String): Call<ApiResponse<List<DomainCrt>>>

    /**
     * Streaming keeps the body unbuffered, so the caller reads it from the network and must close
     * it. The interceptor still swaps the URL's host for apiServer and keeps only its path and
     * query.
     */
    @Streaming
    @GET
    fun download(@Header(STORE) storeConfig: String, @Url url: String): Call<ResponseBody>

    /**
     * Sends one multipart part per call, with sliceCount, index and originId passed as query
     * parameters.
     */
    @Multipart
    @POST("runtime/netdisk/upload")
    fun upload(
        @Header(STORE) storeConfig: String, @Query("sliceCount") sliceCount: Int, @Query("index") index: Int,
        @Query("originId") originId: String, @Part filePart: MultipartBody.Part
    ): Call<ApiResponse<NetDiskUploadResponse>>

    @Multipart
    @POST("runtime/netdisk/upload/legacy")
    fun uploadOld(@Header(STORE) storeConfig: String, @Part filePart: MultipartBody.Part): Call<ApiResponse<NetDiskOldUploadResponse>>

    @POST("runtime/feedback")
    fun feedback(@Header(STORE) storeConfig: String, @Body req: FeedbackReq): Call<ApiResponse<Any>>

    @POST("runtime/short-link")
    fun shortLink(@Header(STORE) storeConfig: String, @Body req: Map<String, String>): Call<ApiResponse<String>>
}

/**
 * The same store calls, but their responses wrap the FinStoreApp in an EncryptInfo.
 */
interface EncryptedAppletService {

    @POST("runtime/applet/info/encrypted")
    fun getAppletInfoEncrypted(
        @Header(STORE) storeConfig: String, @Header(DEVICE) deviceId: String, @Header(HASH) hashcode: String?,
        @Header(QR_SIGN) qrSign: String?, @Body req: AppletInfoReq
    ): Call<ApiResponse<EncryptInfo<FinStoreApp>>>

    @POST("runtime/applet/version/encrypted")
    fun getAppletVersionEncrypted(
        @Header(STORE) storeConfig: String, @Header(DEVICE) deviceId: String, @Body req: AppletInfoVersionReq
    ): Call<ApiResponse<EncryptInfo<FinStoreApp>>>

    @POST("runtime/applet/gray/encrypted")
    fun getGrayAppletVersionEncrypted(
        @Header(STORE) storeConfig: String, @Header(DEVICE) deviceId: String, @Header(HASH) hashcode: String?,
        @Body req: GrayAppletVersionReq
    ): Call<ApiResponse<EncryptInfo<FinStoreApp>>>
}

/**
 * The store's services. Each call names its store (the FinStoreConfig JSON); the call goes to that
 * store's apiServer.
 */
object RestClient {

    private val retrofit by lazy {
        val client = OkHttpClient.Builder().addInterceptor { chain ->
            val request = chain.request()
            // Without the header, or if the header parses to null, the request goes out unchanged
            // to the base URL.
            val store = request.header(STORE)?.let { gSon.fromJson(it, FinStoreConfig::class.java) }
            // For example, an apiServer ending in "/" loses that slash, then the path
            // "/runtime/framework" and "?sdkVersion=2" are appended, giving apiServer +
            // "/runtime/framework?sdkVersion=2". Trimming avoids a double slash because
            // encodedPath always starts with "/", and no "?" is added when there is no query.
            val url = store?.let { HttpUrl.get(it.apiServer.trimEnd('/') + request.url().encodedPath() + (request.url().encodedQuery()?.let { q -> "?$q" } ?: "")) }
            chain.proceed(request.newBuilder().removeHeader(STORE).url(url ?: request.url()).build())
        }.build()
        Retrofit.Builder().baseUrl("http://store.invalid/").client(client)
            .addConverterFactory(GsonConverterFactory.create(gSon)).build()
    }

    /**
     * Both services are created on first use from the same Retrofit, so they share the client and
     * its interceptor.
     */
    private val appletService by lazy { retrofit.create(AppletService::class.java) }

    private val encryptedAppletService by lazy { retrofit.create(EncryptedAppletService::class.java) }

    fun getService(): AppletService = appletService

    fun getEncryptedService(): EncryptedAppletService = encryptedAppletService
}
