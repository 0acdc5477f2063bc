/*
 * Builds a share link for the running applet, then lets the user send it to WeChat or copy it.
 * onShareApplet runs on the main scope and goes through these steps in order: capture a screenshot
 * through the host, write it as a JPEG in the cache directory, upload it with NetDiskManager,
 * build the link and shorten it, then show the picker dialog. Each callback-based API is wrapped
 * in suspendCoroutine, so every step waits for the result of the one before it. A failing step
 * shows a toast and ends the coroutine with the loading dialog closed.
 */
package com.syvonix.mop.share

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.util.Base64
import android.widget.Toast

import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.model.MenuShareContent
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.modules.imageloader.BitmapCallback
import com.syvonix.lib.applet.modules.imageloader.ImageLoader
import com.syvonix.lib.applet.modules.short_link.ShortLinkManager
import com.syvonix.lib.applet.netdisk.NetDiskManager
import com.syvonix.lib.applet.sdk.api.IShareAppletHandler
import com.syvonix.mop.share.delegate.ShareSDKDelegate
import com.syvonix.mop.share.model.ShareAppletType
import com.syvonix.mop.share.ui.dialog.ShareAppletDialog
import com.syvonix.mop.share.ui.dialog.ShareAppletLoadingDialog
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import java.io.File
import java.io.FileOutputStream
import java.net.URL
import java.net.URLEncoder

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * The host is used in two places: it captures the screenshot, and it is passed to the short-link
 * request.
 */
class ShareAppletHandler(
    private val host: Host
) : IShareAppletHandler {

    companion object {
        /**
         * The file name is fixed, so each share overwrites the same file in the cache directory.
         */
        private const val SHARE_APPLET_SCREENSHOT_FILENAME = "shareAppletScreenshot.jpg"
    }

    override fun onShareApplet(context: Context, appInfo: FinAppInfo, shareContent: MenuShareContent) {
        // The loading dialog is shown first and is cancelled on every exit path before the picker
        // appears.
        MainScope().launch {
            val shareLoadingDialog = ShareAppletLoadingDialog(context)
            shareLoadingDialog.show()

            // The picker dialog, WeChat sharing and the clipboard all use this Activity, so a
            // plain Context ends the flow before the capture step.
            val activity = (context as? Activity) ?: let {
                Toast.makeText(
                    context,
                    context.getString(R.string.fin_share_failed),
                    Toast.LENGTH_SHORT
                ).show()
                shareLoadingDialog.cancel()
                return@launch
            }

            val screenshot = getScreenshot()
                ?: let {
                    Toast.makeText(
                        context,
                        context.getString(R.string.fin_share_failed_generate_preview_image),
                        Toast.LENGTH_SHORT
                    ).show()
                    shareLoadingDialog.cancel()
                    return@launch
                }

            val screenshotFile = createScreenshotFile(context, screenshot)
                ?: let {
                    Toast.makeText(
                        context,
                        context.getString(R.string.fin_share_failed_generate_preview_image),
                        Toast.LENGTH_SHORT
                    ).show()
                    shareLoadingDialog.cancel()
                    return@launch
                }

            // On success, first is true and second holds the uploaded path. On failure, second
            // holds the error message, and an empty message falls back to the generic upload
            // string.
            val screenshotUrlRes = uploadScreenshot(screenshotFile, appInfo)
            if (!screenshotUrlRes.first) {
                if (screenshotUrlRes.second.isNotEmpty()) {
                    Toast.makeText(
                        context,
                        screenshotUrlRes.second,
                        Toast.LENGTH_SHORT
                    ).show()
                } else {
                    Toast.makeText(
                        context,
                        context.getString(R.string.fin_share_failed_upload_preview_image),
                        Toast.LENGTH_SHORT
                    ).show()
                }
                shareLoadingDialog.cancel()
                return@launch
            }

            // The path is joined with a single slash: "files/a.jpg" becomes "/files/a.jpg", which
            // is then appended to apiServer.
            val screenshotUrl = screenshotUrlRes.second
                .let { if (it.startsWith("/")) it else "/$it" }
                .let { appInfo.finStoreConfig.apiServer + it }
            // The host rewrite runs twice: once on the built URL and once on whatever
            // requestShortLink returns. An empty URL passes through fixUatHost unchanged.
            val shareUrl = createShareUrl(activity, screenshotUrl, appInfo, shareContent)
                .let { fixUatHost(it) }
                .let { requestShortLink(it) }
                .let { fixUatHost(it) }
            // The loading dialog closes here, before the empty check, so the empty-link path below
            // does not need to cancel it.
            shareLoadingDialog.cancel()

            // The link is empty when apiServer is empty, or when the short-link request fails for
            // a URL of 2048 bytes or more.
            if (shareUrl.isEmpty()) {
                Toast.makeText(
                    activity,
                    context.getString(R.string.fin_share_failed_generate_share_link),
                    Toast.LENGTH_SHORT
                ).show()
                return@launch
            }

            // Suspends until the user picks an option in the dialog. A null result or any other
            // type does nothing.
            val shareType = showShareAppletDialog(activity, screenshot, appInfo, shareUrl)
            when (shareType) {
                ShareAppletType.WECHAT_FRIEND, ShareAppletType.WECHAT_MOMENT -> {
                    shareToWechat(activity, shareUrl, appInfo, shareType)
                }
                ShareAppletType.LINK -> {
                    copyLink(activity, shareUrl)
                }
                else -> {}
            }

        }
    }

    /**
     * Resumes with whatever bitmap the host reports, which may be null; onShareApplet treats null
     * as a failure.
     */
    private suspend fun getScreenshot(): Bitmap? = suspendCoroutine {
        host.capturePicture(false) { bitmap -> it.resume(bitmap) }
    }

    private fun createScreenshotFile(context: Context, screenshot: Bitmap): File? {
        // Writes at JPEG quality 100. A false result from compress returns null, and the caller
        // reports a preview-image error.
        val screenshotFile = File(context.cacheDir, SHARE_APPLET_SCREENSHOT_FILENAME)
        if (screenshotFile.exists()) {
            screenshotFile.delete()
        }
        val ret = FileOutputStream(screenshotFile).use { out ->
            screenshot.compress(Bitmap.CompressFormat.JPEG, 100, out)
        }
        return if (ret) screenshotFile else null
    }

    private suspend fun uploadScreenshot(screenshotFile: File, appInfo: FinAppInfo): Pair<Boolean, String> =
        suspendCoroutine {
            // Whichever callback fires first resumes the coroutine. Success carries the server
            // path, and failure carries the message.
            NetDiskManager.instance.uploadFile(
                appInfo.finStoreConfig, screenshotFile,
                { res -> it.resume(true to res.path) },
                { msg -> it.resume(false to msg) }
            )
        }

    // Appends name=value with "?" or "&", depending on whether the URL (or its fragment) already has a query.
    private fun addQueryCompat(url: String, name: String, value: String): String {
        return try {
            val str = if (url.endsWith("/")) url.dropLast(1) else url
            val u1 = URL(str)
            // u2 is the URL without its query and fragment. The fragment is resolved against u2,
            // so a query inside it counts. For "…#/a?x=1", u3.query is "x=1", so "&" is used; for
            // "…#/mini-app-share", both queries are null, so "?" is used.
            val u2 = URL(u1.protocol + "://" + u1.host + u1.path)
            val u3 = if (u1.ref != null) URL(u2, u1.ref) else null
            val query = u1.query ?: u3?.query
            if (query == null)
                "$str?$name=$value"
            else "$str&$name=$value"
        } catch (e: Exception) {
            // If parsing fails, the URL is returned unchanged and the parameter is not added.
            url
        }
    }

    private fun fixUatHost(shareUrl: String): String {
        if (shareUrl.isEmpty()) return shareUrl
        val url = URL(shareUrl)
        if (url.host == "api.applet-store.example") {
            return shareUrl.replace("api.applet-store.example", "www.applet-store.example")
        }
        return shareUrl
    }

    private suspend fun createShareUrl(
        context: Context,
        screenshotUrl: String,
        appInfo: FinAppInfo,
        shareContent: MenuShareContent
    ): String {
        val apiServer = appInfo.finStoreConfig.apiServer
        // An empty apiServer yields an empty link, which the caller reports as a link-generation
        // failure.
        if (apiServer.isEmpty()) {
            return ""
        }

        // A non-empty URL from the delegate replaces the default scattered-page base. Null or
        // empty keeps the default.
        val customShareUrl = getCustomShareUrl(context, appInfo)
        val sb = if (customShareUrl != null && customShareUrl.isNotEmpty()) {
            StringBuilder(customShareUrl)
        } else {
            StringBuilder(apiServer).append("/mop/scattered-page/#/mini-app-share")
        }
        // Null fields are encoded as empty strings.
        val encoder = { value: String? -> URLEncoder.encode(value.orEmpty(), "UTF-8") }

        val queryBuilder = StringBuilder()
            .append("screenshotUrl=${encoder(screenshotUrl)}")
            .append("&miniAppName=${encoder(appInfo.appTitle)}")
            .append("&miniAppLogo=${encoder(appInfo.appAvatar)}")
            .append("&miniAppId=${encoder(appInfo.appId)}")
            .append("&miniAppDesc=${encoder(appInfo.appDescription)}")

        // Adds one to the incoming share depth. An applet started without params gives 1.
        val shareDepth = (appInfo.startParams?.shareDepth ?: 0) + 1
        val miniAppPath = shareContent.miniAppPath
        val miniAppQuery = shareContent.miniAppQuery
        // This deep link is encoded again as a whole below, so its already-encoded path and query
        // end up encoded twice inside params.
        val miniAppLink = context.getString(R.string.fin_applet_router_url_scheme) +
                "://applet/appid/${appInfo.appId}?path=${encoder(miniAppPath)}&query=${encoder(miniAppQuery)}" +
                "&scene=1007&shareDepth=$shareDepth"

        queryBuilder
            .append("&miniAppLink=${encoder(miniAppLink)}")
            .append("&wechatAppId=${encoder(appInfo.wechatLoginInfo?.wechatOriginId ?: "")}")
            .append("&miniAppPath=${encoder(miniAppPath)}")
            .append("&miniAppQuery=${encoder(miniAppQuery)}")
            .append("&scene=1007")
            .append("&shareDepth=$shareDepth")

        // The download link is added only when the delegate returns a non-empty value.
        val customAppDownloadLink = getCustomAppDownloadLink(context, appInfo)
        if (customAppDownloadLink != null && customAppDownloadLink.isNotEmpty()) {
            queryBuilder.append("&appDownloadLink=${encoder(customAppDownloadLink)}")
        }

        // The whole query is Base64-encoded with NO_WRAP, so no line breaks are added. It goes on
        // the base URL as one "params" value, joined with "?" or "&" by addQueryCompat.
        return addQueryCompat(sb.toString(), "params",
            Base64.encodeToString(queryBuilder.toString().toByteArray(), Base64.NO_WRAP))
    }

    /**
     * With no delegate, or when the delegate reports an error, this resumes with null. Progress
     * calls are ignored.
     */
    private suspend fun getCustomAppDownloadLink(context: Context, appInfo: FinAppInfo): String? = suspendCoroutine {
        ShareSDKDelegate.getInstance()?.let { delegate ->
            delegate.onCustomAppDownloadLink(context, appInfo,
                object : FinCallback<String?> {
                    override fun onSuccess(data: String?) = it.resume(data)
                    override fun onError(errorCode: Int, errorMsg: String?) = it.resume(null)
                    override fun onProgress(statusCode: Int, statusMsg: String?) {}
                }
            )
        } ?: it.resume(null)
    }

    /**
     * Same contract as getCustomAppDownloadLink: no delegate or an error gives null.
     */
    private suspend fun getCustomShareUrl(context: Context, appInfo: FinAppInfo): String? = suspendCoroutine {
        ShareSDKDelegate.getInstance()?.let { delegate ->
            delegate.onCustomShareUrl(context, appInfo,
                object : FinCallback<String?> {
                    override fun onSuccess(data: String?) = it.resume(data)
                    override fun onError(errorCode: Int, errorMsg: String?) = it.resume(null)
                    override fun onProgress(statusCode: Int, statusMsg: String?) {}
                }
            )
        } ?: it.resume(null)
    }

    /**
     * On failure, the original URL is kept if it is shorter than 2048 bytes. Otherwise this
     * resumes with "", so a 3000-byte URL that cannot be shortened makes the caller show the link
     * error.
     */
    private suspend fun requestShortLink(originUrl: String): String = suspendCoroutine {
        ShortLinkManager.getInstance().requestShortLink(originUrl, host,
            { shortLink -> it.resume(shortLink) },
            { code, message ->
                if (originUrl.toByteArray().size >= 2048) {
                    it.resume("")
                } else {
                    it.resume(originUrl)
                }
            })
    }

    private suspend fun showShareAppletDialog(
        activity: Activity, screenshot: Bitmap, appInfo: FinAppInfo, shareUrl: String
    ): ShareAppletType? = suspendCoroutine {
        // Resumes with the type the dialog reports, which may be null.
        val dialog = ShareAppletDialog(activity, screenshot, appInfo, shareUrl) { shareType -> it.resume(shareType) }
        dialog.show()
    }

    private fun shareToWechat(context: Context, shareUrl: String, appInfo: FinAppInfo, shareType: ShareAppletType) {
        // The same resource id serves both as the API app id and as the registration id.
        val wechatApi = WXAPIFactory.createWXAPI(context, context.resources.getString(R.string.wechat_sdk_app_id), true)
        wechatApi.registerApp(context.resources.getString(R.string.wechat_sdk_app_id))

        val req = SendMessageToWX.Req()
        // Only the two WeChat types reach this method. Each one picks its own scene.
        if (shareType == ShareAppletType.WECHAT_FRIEND) {
            req.scene = SendMessageToWX.Req.WXSceneSession
        }
        if (shareType == ShareAppletType.WECHAT_MOMENT) {
            req.scene = SendMessageToWX.Req.WXSceneTimeline
        }
        val webpage = WXWebpageObject()
        webpage.webpageUrl = shareUrl
        val msg = WXMediaMessage(webpage)
        msg.title = appInfo.appTitle
        msg.description = appInfo.appDescription

        // The request is sent only after the avatar loads. If loading fails, nothing is sent and
        // no message is shown.
        ImageLoader.get(context).load(appInfo.appAvatar, object : BitmapCallback {
            override fun onLoadSuccess(bitmap: Bitmap) {
                // The thumbnail is shrunk toward 30 × 1024 = 30720 bytes of pixel memory, halving
                // both sides on each pass.
                msg.setThumbImage(compressToTargetSize(bitmap, 30 * 1024, 0.5f))
                req.message = msg
                // A false result from sendReq is reported as WeChat not being installed.
                if (!wechatApi.sendReq(req)) {
                    Toast.makeText(
                        context,
                        context.getString(R.string.fin_share_no_wechat_installed),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            }
            override fun onLoadFailure() {}
        })
    }

    private fun copyLink(context: Context, shareUrl: String) {
        val clipboardManager = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The clip label is "shareApplet", and the content is the plain share URL.
        val clipData = ClipData.newPlainText("shareApplet", shareUrl)
        clipboardManager.setPrimaryClip(clipData)
        Toast.makeText(context, context.getString(R.string.fin_share_link_copied), Toast.LENGTH_SHORT).show()
    }

    private fun compressToTargetSize(origin: Bitmap, targetBytes: Int, ratio: Float): Bitmap {
        // byteCount measures the decoded pixel memory, not the size of the encoded image.
        val byteCount = origin.byteCount
        if (byteCount <= targetBytes) {
            return origin
        }
        // A ratio outside (0, 1) falls back to 0.75, so the image can never grow.
        val scaleRatio = if (ratio >= 1 || ratio <= 0) 0.75f else ratio
        var newValue = byteCount
        val matrix = Matrix()
        matrix.setScale(scaleRatio, scaleRatio)
        var source = origin

        // Each pass scales the previous result, so byteCount falls by about ratio². For example, a
        // 200×200 ARGB_8888 bitmap takes 160000 bytes, then 40000 at 100×100, then 10000 at 50×50,
        // where the loop stops below 30720.
        while(newValue > targetBytes) {
            source = Bitmap.createBitmap(source, 0, 0, source.width, source.height, matrix, true)
            newValue = source.byteCount
        }
        return source
    }

}
