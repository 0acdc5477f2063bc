/*
 * Fetches applet metadata, either from the store server or from a locally registered handler, and
 * turns it into a FinApplet that is handed back through success and error callbacks.
 * loadAppletByCode and loadAppletVersion choose a request from the configuration: the plain or
 * encrypted service, and for versions either a review request or a gray-version request, each with
 * a signed body. The resulting Retrofit Call goes to handleEncryptedResponse or handleAppResponse,
 * which enqueue an inner callback. That callback converts the server data on doAsync, falling back
 * to the cached applet when there is no data, rejects project-type mismatches, and fills in
 * sequence and hashcode before calling onSuccess. Failures go to onError, and failures for release
 * applets are also recorded through reportRelease.
 */
package com.syvonix.lib.applet.appletinfo

import android.annotation.SuppressLint
import android.app.Application
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.store.StoreDatabase
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.integration.localinterface.LocalInterfaceHandlerLoader
import com.syvonix.lib.applet.integration.localinterface.toMpsApplet
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.network.api.RestClient
import com.syvonix.lib.applet.modules.common.DeviceIdHelper
import com.syvonix.lib.applet.modules.common.eventRecorder
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.ext.doAsync
import com.syvonix.lib.applet.modules.ext.ensureNotNull
import com.syvonix.lib.applet.modules.ext.getLocalResString
import com.syvonix.lib.applet.modules.ext.isEqual
import com.syvonix.lib.applet.modules.ext.isNotBlank
import com.syvonix.lib.applet.modules.ext.valueOrDefault
import com.syvonix.lib.applet.modules.store.FinAppletType
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.AppletInfoReq
import com.syvonix.lib.applet.rest.model.AppletInfoReqExt
import com.syvonix.lib.applet.rest.model.AppletInfoVersionReq
import com.syvonix.lib.applet.rest.model.EncryptInfo
import com.syvonix.lib.applet.rest.model.Exp
import com.syvonix.lib.applet.rest.model.FinStoreApp
import com.syvonix.lib.applet.rest.model.GrayAppletVersionConfig
import com.syvonix.lib.applet.rest.model.GrayAppletVersionReq
import com.syvonix.lib.applet.sdk.api.request.IFinAppletRequest
import com.syvonix.lib.applet.sdk.model.FetchAppletInfo
import com.syvonix.lib.applet.utils.SdkCoreHolder
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.net.SocketTimeoutException
import java.util.UUID
import java.util.concurrent.CountDownLatch

/**
 * All requests share this state: application for resources and the store database, appConfig for
 * user ids and the local handler class, and storeConfig for the server address, secret, crypt type
 * and encryption switches.
 */
class AppletInfoFetcher(
    private val application: Application,
    private val appConfig: FinAppConfig,
    private val storeConfig: FinStoreConfig
) {

    /**
     * Computed once on first access and then passed to every store service call made here.
     */
    private val deviceId by lazy { DeviceIdHelper(application).deviceId }

    /**
     * Looked up on each use; the appletStore it exposes is passed to toFinApplet when server data
     * is converted.
     */
    private fun getStoreDatabase(): StoreDatabase {
        return StoreDatabase.getInstance(application)
    }

    companion object {
        // Returns true when the applet's project type does not fit the requested kind.
        fun isAppletTypeMismatch(wantApplet: Boolean, strict: Boolean, finApplet: FinApplet): Boolean {
            // When wantApplet is false, only a component counts as a mismatch. When it is true, a
            // strict request accepts an isApplet project directly, and every other project is a
            // mismatch unless isComponent is true. For example, wantApplet true, strict false and
            // isComponent false returns true.
            return if (wantApplet) {
                if (finApplet.isApplet && strict) {
                    false
                } else {
                    finApplet.isComponent.not()
                }
            } else {
                finApplet.isComponent
            }
        }
    }

    /**
     * Asks the store for the applet behind codeId and answers asynchronously through onSuccess or
     * onError. The cached applet's hashcode goes with the request, and the cached applet itself is
     * used when the response carries no data. sequence is applied only where the loaded applet
     * still has 0.
     */
    fun loadAppletByCode(
        wantApplet: Boolean,
        strict: Boolean,
        codeId: String,
        sequence: Int?,
        appType: String,
        mopQrCodeSign: String,
        cachedApplet: FinApplet?,
        onSuccess: (app: FinApplet) -> Unit,
        onError: (ApiError) -> Unit
    ) {
        // A non-blank memberUserId takes precedence over userId.
        val userId = if (appConfig.memberUserId.isNotBlank()) {
            appConfig.memberUserId
        } else {
            appConfig.userId
        }
        // SM encoding is applied only when storeConfig.encryptUserId is set; otherwise null leaves
        // the plain id to be used below.
        val encryptedUserId = if (storeConfig.encryptUserId) {
            SdkCoreHolder.core.encodeContentBySM(userId)
        } else {
            null
        }
        // Exactly one ext entry is sent: encryptedUserId when the encoded value is non-blank,
        // userId otherwise.
        val exts = mutableListOf<AppletInfoReqExt>()
        if (encryptedUserId.isNotBlank()) {
            exts.add(AppletInfoReqExt("encryptedUserId", encryptedUserId!!))
        } else {
            exts.add(AppletInfoReqExt("userId", userId))
        }
        if (storeConfig.encryptServerData) {
            // This uuid is stored on the request and later compared by EncryptedAppCallback with
            // the uuid inside the decrypted response; a difference ends in error 12006.
            val uuid = UUID.randomUUID().toString()
            RestClient.getEncryptedService().getAppletInfoEncrypted(
                gSon.toJson(storeConfig),
                deviceId,
                cachedApplet?.hashcode,
                mopQrCodeSign,
                AppletInfoReq(
                    storeConfig.apiServer,
                    codeId,
                    listOf(),
                    exts,
                    appType
                ).also {
                    it.uuid = uuid
                    // generateSign runs after uuid is assigned.
                    it.generateSign(storeConfig.sdkSecret, storeConfig.cryptType)
                }
            ).let { handleEncryptedResponse(wantApplet, strict,codeId, appType ,sequence, cachedApplet, it, uuid, onSuccess, onError) }
        } else {
            // The plain path sets no uuid, so its response is handled by StoreAppCallback without
            // a uuid check.
            RestClient.getService().getAppletInfo(
                gSon.toJson(storeConfig),
                deviceId,
                cachedApplet?.hashcode,
                mopQrCodeSign,
                AppletInfoReq(
                    storeConfig.apiServer,
                    codeId,
                    listOf(),
                    exts,
                    appType
                ).also {
                    it.generateSign(storeConfig.sdkSecret, storeConfig.cryptType)
                }
            ).let { handleAppResponse(wantApplet, strict,codeId, appType, sequence,  cachedApplet, it, onSuccess, onError) }
        }
    }

    /**
     * Fills the sequence only when the app still has 0 and a value was given. For example,
     * app.sequence 0 with sequence 5 becomes 5, while app.sequence 3 stays 3, and a null sequence
     * changes nothing.
     */
    private fun applySequence(app: FinApplet?, sequence: Int?) {
        if (app != null && app.sequence == 0 && sequence != null) {
            app.sequence = sequence
        }
    }

    /**
     * Gets applet info from the handler class named in appConfig instead of the network. A missing
     * handler fails at once with 13021. Every onSuccess and onError path counts the latch down, so
     * with sync true the caller thread waits until the handler reaches one of them. onProgress
     * does not release it.
     */
    private fun loadLocalInterfaceApplet(
        wantApplet: Boolean,
        strict: Boolean,
        appId: String,
        appType: String,
        startParams: FinAppInfo.StartParams?,
        extraData: Map<String, Any?>?,
        successCallback: (app: FinApplet) -> Unit,
        errorCallback: (ApiError) -> Unit,
        sync: Boolean
    ) {
        val localInterfaceAppletHandlerClass = appConfig.localInterfaceAppletHandlerClass
        val handler = LocalInterfaceHandlerLoader.load(localInterfaceAppletHandlerClass)
        if (handler == null) {
            errorCallback(
                ApiError.withError(
                    application.getLocalResString(R.string.fin_applet_error_code_local_interface_applet_handler_is_null),
                    13021
                )
            )
            return
        }
        val latch = CountDownLatch(1)
        val appApi = storeConfig.apiServer
        // appType is parsed only when it is not blank; otherwise the request keeps whatever
        // fromLocalInterface set.
        val request = IFinAppletRequest.fromLocalInterface(appApi, appId).also {
            if (!appType.isBlank()) {
                it.appType = FinAppletType.parse(appType)
            }

            it.extraData = extraData
            it.startParams = startParams
        }
        handler.getAppletInfo(application, request, object : FinCallback<FetchAppletInfo> {

            override fun onSuccess(data: FetchAppletInfo) {
                // Converted with the LOCAL_INTERFACE type name, the api server and the extraData,
                // and with no hashcode, since no store response is involved.
                val app = data.toMpsApplet().toFinApplet(
                    IFinAppletRequest.Type.LOCAL_INTERFACE.name,
                    null,
                    getStoreDatabase().appletStore,
                    appType,
                    appApi,
                    extraData,
                    null
                )
                // A mismatch reports 11013 with the project type in the message, and the latch is
                // still released before returning.
                if (isAppletTypeMismatch(wantApplet, strict, app)) {
                    errorCallback(
                        ApiError.withError(
                            application.getLocalResString(
                                R.string.fat_incorrect_project_type, app.projectType
                            ),
                            11013
                        )
                    )
                    latch.countDown()
                    return
                }
                successCallback.invoke(app)
                latch.countDown()
            }

            override fun onError(errorCode: Int, errorMsg: String?) {
                // The handler's errorCode serves both as the ApiError code and as its
                // httpStatusCode.
                val error = ApiError.withError(errorMsg.orEmpty(), errorCode)
                error.httpStatusCode = errorCode
                errorCallback.invoke(error)
                latch.countDown()
            }

            override fun onProgress(statusCode: Int, statusMsg: String?) {
            }

        })
        if (sync) {
            latch.await()
        }
    }

    /**
     * Picks one of three routes. A local-interface applet goes to loadLocalInterfaceApplet without
     * waiting. A review applet with a version other than 0 requests that exact version. Anything
     * else requests the gray version, using extras as the rule inputs. newVersion is passed on as
     * the sequence applied to the result.
     */
    fun loadAppletVersion(
        wantApplet: Boolean,
        strict: Boolean,
        isLocalInterfaceApplet: Boolean,
        appletId: String,
        appType: String,
        newVersion: Int?,
        cachedApplet: FinApplet?,
        extras: List<GrayAppletVersionConfig>?,
        startParams: FinAppInfo.StartParams?,
        extraData: Map<String, Any?>?,
        onSuccess: (app: FinApplet) -> Unit,
        onError: (ApiError) -> Unit
    ) {
        if (isLocalInterfaceApplet) {
            loadLocalInterfaceApplet(
                wantApplet, strict, appletId, appType, startParams, extraData, onSuccess, onError, false
            )
            return
        }

        // The !! calls below require newVersion to be non-null whenever this branch is taken.
        if (appType == "review" && !newVersion.isEqual(0)) {
            if (storeConfig.encryptServerData) {
                val uuid = UUID.randomUUID().toString()
                // Unlike loadAppletByCode, this userId is sent as it is, even when encryptUserId
                // is set.
                val userId = if (appConfig.memberUserId.isNotBlank()) {
                    appConfig.memberUserId
                } else {
                    appConfig.userId
                }
                RestClient.getEncryptedService().getAppletVersionEncrypted(
                    gSon.toJson(storeConfig),
                    deviceId,
                    AppletInfoVersionReq(appletId, newVersion!!, userId).also {
                        it.uuid = uuid
                        it.generateSign(storeConfig.sdkSecret, storeConfig.cryptType)
                    }
                ).let { handleEncryptedResponse(wantApplet, strict, appletId, appType, newVersion, cachedApplet, it, uuid, onSuccess, onError) }
            } else {
                RestClient.getService().getAppletVersion(
                    gSon.toJson(storeConfig),
                    deviceId,
                    appletId,
                    newVersion!!
                ).let { handleAppResponse(wantApplet, strict,appletId, appType, newVersion, cachedApplet, it, onSuccess, onError) }
            }
        } else {
            // The encrypted gray request signs with generateSignV2 and sends extras unchanged, so
            // an xUserId entry keeps its plain value here.
            if (storeConfig.encryptServerData) {
                val uuid = UUID.randomUUID().toString()
                RestClient.getEncryptedService().getGrayAppletVersionEncrypted(
                    gSon.toJson(storeConfig),
                    deviceId,
                    cachedApplet?.hashcode,
                    GrayAppletVersionReq(
                        appletId,
                        extras.orEmpty(),
                        Exp()
                    ).also {
                        it.uuid = uuid
                        it.generateSignV2(storeConfig.sdkSecret, storeConfig.cryptType)
                    }
                ).let { handleEncryptedResponse(wantApplet, strict,appletId, appType,newVersion, cachedApplet, it, uuid, onSuccess, onError) }
            } else {
                RestClient.getService().getGrayAppletVersion(
                    gSon.toJson(storeConfig),
                    deviceId,
                    cachedApplet?.hashcode,
                    GrayAppletVersionReq(
                        appletId,
                        // Replaces a plain user id with its SM-encrypted form when user id encryption is on.
                        extras.orEmpty().apply {
                            // orEmpty returns the caller's own list when it is non-null, so these
                            // key and value assignments change the caller's
                            // GrayAppletVersionConfig objects in place.
                            for (e in this) {
                                if (e.key == "xUserId" && storeConfig.encryptUserId) {
                                    val userId = e.value.toString()
                                    // An empty id is left under the xUserId key without encoding.
                                    if (userId.isNotEmpty()) {
                                        val encryptedUserId = SdkCoreHolder.core.encodeContentBySM(userId)
                                        e.key = "encryptedUserId"
                                        e.value = encryptedUserId
                                    }
                                }
                            }
                        },
                        Exp()
                    ).also {
                        it.generateSign(storeConfig.sdkSecret, storeConfig.cryptType)
                    }
                ).let { handleAppResponse(wantApplet, strict,appletId, appType, newVersion, cachedApplet, it, onSuccess, onError) }
            }
        }
    }

    /**
     * Reads the request URL before enqueueing so that failure reports can include it; the call
     * completes asynchronously in EncryptedAppCallback.
     */
    @SuppressLint("CheckResult")
    private fun handleEncryptedResponse(
        wantApplet: Boolean,
        strict: Boolean,
        appletId: String,
        appType: String,
        sequence: Int?,
        cachedApplet: FinApplet?,
        call: Call<ApiResponse<EncryptInfo<FinStoreApp>>>,
        uuid: String,
        onSuccess: (app: FinApplet) -> Unit,
        onError: (ApiError) -> Unit
    ) {
        val url = call.request().url().toString()
        call.enqueue(EncryptedAppCallback(uuid, appType, onError, cachedApplet, wantApplet, strict, sequence, onSuccess, appletId, url))
    }

    /**
     * Holds everything the encrypted response needs once the call completes: the uuid to verify,
     * the cached fallback, the type rules and the callbacks.
     */
    inner class EncryptedAppCallback(
        private val uuid: String,
        private val appType: String,
        private val onError: (ApiError) -> Unit,
        private val cachedApplet: FinApplet?,
        private val wantApplet: Boolean,
        private val strict: Boolean,
        private val sequence: Int?,
        private val onSuccess: (app: FinApplet) -> Unit,
        private val appletId: String,
        private val url: String
    ) :Callback<ApiResponse<EncryptInfo<FinStoreApp>>> {

        /**
         * The last failure text, passed as desc to reportRelease.
         */
        private var errorMessage: String? = null

        override fun onFailure(call: Call<ApiResponse<EncryptInfo<FinStoreApp>>>, t: Throwable) {
            // Both branches raise the same 12003 error. A timeout differs only in the reported
            // text, which falls back to "Socket timeout" when the exception has no message.
            if (t is SocketTimeoutException) {
                errorMessage = t.localizedMessage.orEmpty().ifBlank { "Socket timeout" }
                onError(ApiError.withError(application.getLocalResString(R.string.fin_applet_error_code_get_applet_info_failed),12003))
            } else {
                errorMessage = t.localizedMessage.orEmpty()
                onError(ApiError.withError(application.getLocalResString(R.string.fin_applet_error_code_get_applet_info_failed),12003))
            }

            // Sent after onError; reportRelease drops it unless appType is "release".
            reportRelease(
                appletId = appletId,
                appletVersion = "",
                sequence = sequence.valueOrDefault(-1),
                appletType = appType,
                isPreview = false, frameworkVersion = "", organId = "",
                apiUrl = storeConfig.apiServer, url = url,
                desc = errorMessage.orEmpty(),
                reportTime = System.currentTimeMillis()
            )
        }

        @SuppressLint("StaticFieldLeak")
        override fun onResponse(
            call: Call<ApiResponse<EncryptInfo<FinStoreApp>>>,
            response: Response<ApiResponse<EncryptInfo<FinStoreApp>>>
        ) {
            // The conversion, which touches the applet store, and the callbacks run inside
            // doAsync.
            doAsync {
                if (response.isSuccessful) {
                    // A successful response is assumed to have a body.
                    val resp = response.body()!!
                    val finStoreApp = resp.data

                    // When data is null the cached applet is used instead, and the !! requires one
                    // of the two to exist.
                    val app = (if (finStoreApp != null) {
                            // Decrypted with sdkSecret. The result is accepted only if it echoes
                            // the uuid sent with this request.
                            val decryptInfo = finStoreApp.decryptInfo(storeConfig.sdkSecret, FinStoreApp::class.java)
                        if (decryptInfo.uuid == uuid) {
                            val storeApp = decryptInfo.data!!
                            storeApp.toFinApplet(
                                null,
                                null,
                                getStoreDatabase().appletStore,
                                appType,
                                storeConfig.apiServer,
                                null,
                                resp.hashcode
                            )
                        } else {
                            val error = ApiError.withError(
                                application.getLocalResString(
                                    R.string.fin_applet_error_code_applet_info_decrypt_failed
                                ).ensureNotNull(),
                                12006
                            )
                            // A uuid mismatch is reported as status 500 with code 12006. Returning
                            // here skips the type check, onSuccess and reportRelease.
                            error.httpStatusCode = 500
                            onError(error)
                            return@doAsync
                        }
                    } else {
                        cachedApplet
                    })!!

                    if (isAppletTypeMismatch(wantApplet, strict, app)) {
                        onError(ApiError.withError(
                            application.getLocalResString(R.string.fat_incorrect_project_type, app.projectType),
                            11013
                        ))
                        return@doAsync
                    }
                    // Sequence is applied first; then hashcode is overwritten with the response's
                    // value, including on a cached applet.
                    applySequence(app, sequence)
                    app.hashcode = resp.hashcode
                    onSuccess(app)
                } else {
                    // A non-2xx response is converted to an ApiError, with translateSpecificError
                    // given 12003 and the generic fetch-failed text. onError fires before the
                    // report, and the report's desc is the error's bodyError.
                    val error = ApiError.convert(response)
                        .translateSpecificError(
                            12003,
                            application.getLocalResString(R.string.fin_applet_error_code_get_applet_info_failed),
                            application
                        )
                    onError(error)
                    errorMessage = error.bodyError
                    reportRelease(
                        appletId = appletId, appletVersion = "", isPreview = false, frameworkVersion = "",
                        appletType = appType, sequence =  sequence.valueOrDefault(-1), organId = "",
                        apiUrl = storeConfig.apiServer,
                        url = url, desc = errorMessage.orEmpty(), reportTime = System.currentTimeMillis()
                    )
                }
            }
        }

    }

    /**
     * Same as handleEncryptedResponse, for unencrypted responses handled by StoreAppCallback.
     */
    @SuppressLint("CheckResult")
    private fun handleAppResponse(
        wantApplet: Boolean,
        strict: Boolean,
        appletId: String,
        appType: String,
        sequence: Int?,
        cachedApplet: FinApplet?,
        call: Call<ApiResponse<FinStoreApp>>,
        onSuccess: (app: FinApplet) -> Unit,
        onError: (ApiError) -> Unit
    ) {
        val url = call.request().url().toString()
        call.enqueue(StoreAppCallback(appType, cachedApplet, wantApplet, strict, onError, sequence, onSuccess, appletId, url))
    }

    /**
     * Follows the same flow as EncryptedAppCallback, except that the data is used directly,
     * without decryption or a uuid check.
     */
    inner class StoreAppCallback(
        private val appType: String,
        private val cachedApplet: FinApplet?,
        private val wantApplet: Boolean,
        private val strict: Boolean,
        private val onError: (ApiError) -> Unit,
        private val sequence: Int?,
        private val onSuccess: (app: FinApplet) -> Unit,
        private val appletId: String,
        private val url: String
    ) : Callback<ApiResponse<FinStoreApp>> {

        private var errorMessage: String? = null

        override fun onFailure(call: Call<ApiResponse<FinStoreApp>>, t: Throwable) {
            // As in the encrypted callback, a timeout changes only the reported text, and the user
            // always gets 12003.
            if (t is SocketTimeoutException) {
                errorMessage = t.localizedMessage.orEmpty().ifBlank { "Socket timeout" }
                onError(ApiError.withError(application.getLocalResString(R.string.fin_applet_error_code_get_applet_info_failed),12003))
            } else {
                errorMessage = t.localizedMessage.orEmpty()
                onError(ApiError.withError(application.getLocalResString(R.string.fin_applet_error_code_get_applet_info_failed),12003))
            }

            reportRelease(
                appletId = appletId, appletVersion = "", frameworkVersion = "", isPreview = false, organId = "",
                appletType = appType, sequence =  sequence.valueOrDefault(-1),
                apiUrl = storeConfig.apiServer, url = url,
                desc = errorMessage.orEmpty(),
                reportTime = System.currentTimeMillis()
            )
        }

        @SuppressLint("StaticFieldLeak")
        override fun onResponse(
            call: Call<ApiResponse<FinStoreApp>>,
            response: Response<ApiResponse<FinStoreApp>>
        ) {
            doAsync {
                if (response.isSuccessful) {
                    val resp = response.body()!!
                    // When data is null the cached applet is used, and cachedApplet!! throws if
                    // there is none.
                    val app = resp.data?.let {
                       it.toFinApplet(
                            null,
                            null,
                            getStoreDatabase().appletStore,
                            appType,
                            storeConfig.apiServer,
                            null,
                            resp.hashcode
                        )
                    } ?: cachedApplet!!

                    // A type mismatch fails with 11013 before any sequence or hashcode is written.
                    if (isAppletTypeMismatch(wantApplet, strict, app)) {
                        onError(ApiError.withError(
                            application.getLocalResString(R.string.fat_incorrect_project_type, app.projectType),
                            11013
                        ))
                        return@doAsync
                    }
                    // sequence fills only a 0 value, and hashcode is always taken from the
                    // response.
                    applySequence(app, sequence)
                    app.hashcode = resp.hashcode
                    onSuccess(app)
                } else {
                    // The error path mirrors the encrypted callback: a translated 12003 error
                    // first, then a report carrying its bodyError.
                    val error = ApiError.convert(response)
                        .translateSpecificError(
                            12003,
                            application.getLocalResString(R.string.fin_applet_error_code_get_applet_info_failed),
                            application
                        )
                    onError(error)
                    errorMessage = error.bodyError
                    reportRelease(
                        appletId = appletId,
                        appletVersion = "",
                        sequence = sequence.valueOrDefault(-1),
                        appletType = appType,
                        isPreview = false,
                        organId = "",
                        frameworkVersion = "",
                        apiUrl = storeConfig.apiServer,
                        url = url,
                        desc = errorMessage.orEmpty(),
                        reportTime = System.currentTimeMillis()
                    )
                }
            }
        }

    }

    /**
     * Records a fetch failure only for applets whose type is "release"; any other type returns
     * without recording. Callers in this class pass empty version, framework and organ values,
     * isPreview false, and a sequence of -1 when none was given.
     */
    fun reportRelease(appletId: String,
                      appletVersion: String,
                      sequence: Int,
                      appletType: String,
                      isPreview: Boolean,
                      frameworkVersion: String,
                      organId: String,
                      apiUrl: String,
                      url: String,
                      desc: String,
                      reportTime: Long
    ) {
        if (appletType != "release") {
            return
        }

        eventRecorder.record(appletId, appletVersion, sequence, isPreview, frameworkVersion, organId, apiUrl, url, desc, reportTime)
    }
}
