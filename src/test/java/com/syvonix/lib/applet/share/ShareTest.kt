/*
 * Robolectric tests of the applet share flow. Each test opens an offline applet against a local
 * AppletStoreServer, fires the forward menu action and checks what follows: the share dialog and
 * its QR code, the links the server stores, the WeChat intents, poster saving and the error
 * toasts. setUp points FinAppClient at that server, so every short link, long link and upload
 * lands in server.files, where the tests read them back. Most tests use the same chain: share
 * opens the dialog, qrText decodes the short link, server.files gives the long link behind it, and
 * params Base64-decodes that link's fields.
 */
package com.syvonix.lib.applet.share

import android.Manifest
import android.app.ActivityManager
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.os.Bundle
import android.provider.MediaStore
import android.support.v7.widget.RecyclerView
import android.util.Base64
import android.view.View
import android.widget.ImageView
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.syvonix.lib.applet.TestApplets.app
import com.syvonix.lib.applet.TestApplets.bindMainProcessService
import com.syvonix.lib.applet.TestApplets.idle
import com.syvonix.lib.applet.TestApplets.offlineApplet
import com.syvonix.lib.applet.TestApplets.open
import com.syvonix.lib.applet.TestApplets.waitFor
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.page.view.moremenu.MoreMenuHelper
import com.syvonix.mop.share.FinShareSDK
import com.syvonix.mop.share.FinShareWXEntry
import com.syvonix.mop.share.R
import com.syvonix.mop.share.ShareAppletHandler
import com.syvonix.mop.share.delegate.ShareSDKDelegate
import com.syvonix.storeserver.AppletStoreServer
import com.tencent.mm.opensdk.channel.a.b
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowActivityManager
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/**
 * Share delegate that tests select through FinShareSDK.shareSdkDelegateClass. It answers the
 * share-URL request with whatever shareUrl holds, null included, and the download-link request
 * with one fixed address.
 */
class TestShareDelegate : ShareSDKDelegate() {
    companion object {
        /**
         * This is static, so it outlives each test. setUp clears the delegate class but not this
         * value, so tests that select the delegate set this first.
         */
        var shareUrl: String? = null
    }

    override fun onCustomShareUrl(context: Context, finAppInfo: FinAppInfo, callback: FinCallback<String?>) = callback.onSuccess(shareUrl)

    override fun onCustomAppDownloadLink(context: Context, finAppInfo: FinAppInfo, callback: FinCallback<String?>) =
        callback.onSuccess("http://download.example/app")
}

@Implements(ActivityManager::class)
class FrontActivityManager : ShadowActivityManager() {
    companion object {
        /**
         * -1 means no call yet. The test resets it right before sending the WeChat response, so
         * only that response can set it.
         */
        var frontTaskId = -1
    }

    @Implementation
    protected fun moveTaskToFront(taskId: Int, flags: Int) {
        frontTaskId = taskId
    }
}

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ShareTest {

    private lateinit var server: AppletStoreServer
    private lateinit var store: FinStoreConfig

    /**
     * Every test gets a fresh server rooted in the cache dir, a client whose one store points at
     * it, the ShareAppletHandler and no share delegate. A delegate chosen in an earlier test
     * therefore cannot leak into the next one.
     */
    @Before
    fun setUp() {
        server = AppletStoreServer(File(app.cacheDir, "store"), "secret").start()
        store = FinStoreConfig(storeName = "test", apiServer = server.url, sdkSecret = "secret")
        FinAppClient.init(app, FinAppConfig().apply { finStoreConfigs = listOf(store) }, null)
        FinAppClient.shareAppletHandler = { ShareAppletHandler(it) }
        FinShareSDK.shareSdkDelegateClass = null
        bindMainProcessService()
    }

    @After
    fun tearDown() = server.close()

    /**
     * Opens an applet with an optional avatar and start page, fires the forward menu, and waits
     * until a dialog with the QR image appears or a toast does. It returns that dialog, or null
     * when the share ended in a toast alone; the error test relies on that null.
     */
    private fun share(avatar: String? = null, page: String? = null): Any? {
        val host = open(offlineApplet("<p>hello</p>") {
            appDescription = "desc"; finStoreConfig = store; appAvatar = avatar; startParams = page?.let { FinAppInfo.StartParams().apply { pageURL = it } }
        }).getAppHost()
        MoreMenuHelper.invokeForwardMenuAction(host, "menu")
        waitFor { ShadowDialog.getLatestDialog()?.findViewById<ImageView>(R.id.ivQrcode) != null || ShadowToast.getLatestToast() != null }
        return ShadowDialog.getLatestDialog()?.takeIf { it.findViewById<ImageView>(R.id.ivQrcode) != null }
    }

    /**
     * Copies the QR image's pixels into an ARGB array and decodes them with ZXing. PURE_BARCODE
     * tells the reader that the bitmap holds only the code.
     */
    private fun qrText(): String {
        val bitmap = (ShadowDialog.getLatestDialog().findViewById<ImageView>(R.id.ivQrcode).drawable as BitmapDrawable).bitmap
        val px = IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
        return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, px))), mapOf(DecodeHintType.PURE_BARCODE to true)).text
    }

    /**
     * Base64-decodes everything after "params=" in a long link, which gives the query string of
     * share fields that the asserts search.
     */
    private fun params(link: String) = String(Base64.decode(link.substringAfter("params="), Base64.NO_WRAP))

    @Test
    fun shareUploadsScreenshotShowsShortLinkQrCodeAndCopiesLink() {
        share()
        val link = qrText()
        // The QR holds a short link under /s/. server.files is keyed by the path that follows the
        // server URL, and the short link's entry holds the long share URL.
        assertTrue(link, link.startsWith(server.url + "/s/"))
        val long = String(server.files.getValue(link.removePrefix(server.url + "/")))
        assertTrue(long, long.startsWith(server.url + "/mop/scattered-page/#/mini-app-share?params="))
        // The screenshot upload is the single stored file outside s/. Its netdisk URL must appear
        // URL-encoded in the params.
        val uploaded = server.files.keys.single { !it.startsWith("s/") }
        assertTrue(params(long).contains("screenshotUrl=" + java.net.URLEncoder.encode("${server.url}/netdisk/$uploaded", "UTF-8")))
        assertTrue(params(long).contains("&shareDepth=1"))

        // With no WeChat package installed, one share type is offered. Clicking it must copy the
        // short link and show the copied toast.
        val rv = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.rvShareType)
        assertEquals(1, rv.adapter!!.itemCount)
        rv.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        idle()
        val clip = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        assertEquals(link, clip.getItemAt(0).text)
        assertEquals(app.getString(R.string.fin_share_link_copied), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun wechatFriendSendsLink() {
        // Reads the WeChat SDK's own expected signature by reflection and installs a
        // com.tencent.mm package that carries it. The SDK then treats WeChat as installed, and the
        // dialog offers three share types.
        val sig = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE")
            .apply { isAccessible = true }.get(null) as String
        shadowOf(app.packageManager).installPackage(PackageInfo().apply { packageName = "com.tencent.mm"; signatures = arrayOf(Signature(sig)) })
        val avatar = File(app.cacheDir, "avatar.png").apply {
            outputStream().use { Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        share("file://" + avatar.path)
        val link = qrText()
        val rv = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.rvShareType)
        assertEquals(3, rv.adapter!!.itemCount)
        rv.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // The activity may start after the click returns, so the test polls for one whose command
        // type extra is 2 before it rebuilds the request from the extras.
        waitFor { shadowOf(app).peekNextStartedActivity()?.getIntExtra("_wxapi_command_type", 0) == 2 }
        val req = SendMessageToWX.Req(shadowOf(app).nextStartedActivity.extras)
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene)
        assertEquals(link, (req.message.mediaObject as WXWebpageObject).webpageUrl)
    }

    @Test
    fun delegateSuppliesShareUrlAndDownloadLink() {
        FinShareSDK.shareSdkDelegateClass = TestShareDelegate::class.java.name
        TestShareDelegate.shareUrl = "http://share.example/page"
        share()
        val long = String(server.files.getValue(qrText().removePrefix(server.url + "/")))
        assertTrue(long, long.startsWith("http://share.example/page?params="))
        assertTrue(params(long).endsWith("&appDownloadLink=" + java.net.URLEncoder.encode("http://download.example/app", "UTF-8")))
    }

    @Test
    fun shareLinkKeepsPageQueryWhole() {
        // The page query contains its own &. It must reach the params percent-encoded, or the
        // split on & below would cut it into route=F3 and day=sat.
        share(page = "index.html?route=F3&day=sat")
        val fields = params(String(server.files.getValue(qrText().removePrefix(server.url + "/")))).split("&")
            .associate { it.substringBefore("=") to java.net.URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        assertEquals("route=F3&day=sat", fields["miniAppQuery"])
        assertEquals("route=F3&day=sat", android.net.Uri.parse(fields["miniAppLink"]).getQueryParameter("query"))
    }

    @Test
    fun shareErrors() {
        // With slice upload off on the server, the share must fail: no dialog, some toast, and
        // nothing stored.
        server.sliceUpload = false
        assertNull(share())
        assertTrue(ShadowToast.getTextOfLatestToast().isNotEmpty())
        assertTrue(server.files.isEmpty())

        server.sliceUpload = true
        // share() stops waiting as soon as any toast exists, so the first case's toast must be
        // cleared.
        ShadowToast.reset()
        FinShareSDK.shareSdkDelegateClass = TestShareDelegate::class.java.name
        // A delegate URL with the ftp scheme and 2100 x characters appended must end in the
        // failed-to-generate-link toast.
        TestShareDelegate.shareUrl = "ftp://share.example/" + "x".repeat(2100)
        assertNull(share())
        assertEquals(app.getString(R.string.fin_share_failed_generate_share_link), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun savePosterWritesAlbum() {
        // With the storage permission granted, clicking download must make exactly one insert into
        // the external images table and show the saved toast.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        share()
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<View>(R.id.ivDownload).performClick()
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, shadowOf(dialog.context.contentResolver).insertStatements.single().uri)
        assertEquals(app.getString(R.string.fin_share_save_img_success_to_album), ShadowToast.getTextOfLatestToast())
    }

    /**
     * Wraps a request or response bundle in an Intent. The Intent carries the token, content, SDK
     * version, package and checksum extras that FinShareWXEntry reads from a WeChat message.
     */
    private fun wxIntent(bundle: Bundle): Intent {
        val content = "weixin://sendreq?appid="
        return Intent().putExtras(bundle)
            .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
            .putExtra("_mmessage_content", content)
            .putExtra("_mmessage_sdkVersion", 1)
            .putExtra("_mmessage_appPackage", "com.tencent.mm")
            .putExtra("_mmessage_checksum", b.a(content, 1, "com.tencent.mm"))
    }

    @Test
    fun wechatMessageStartsApplet() {
        val bundle = Bundle()
        ShowMessageFromWX.Req().apply {
            // messageExt carries the applet id, page, query, scene and share depth as JSON.
            // Handling it must start an activity whose EXTRA_FIN_APP_INFO names appId wxapp with
            // pages/a as the start page.
            message = WXMediaMessage().apply { messageExt = """{"appId":"wxapp","path":"pages/a","query":"k=v","scene":"1007","shareDepth":"2"}""" }
        }.toBundle(bundle)
        FinShareWXEntry.handleWeChatIntent(app, wxIntent(bundle))
        val info = gSon.fromJson(shadowOf(app).nextStartedActivity.getStringExtra("EXTRA_FIN_APP_INFO"), FinAppInfo::class.java)
        assertEquals("wxapp", info.appId)
        assertEquals("pages/a", info.startParams!!.pageURL)
    }

    @Test
    @Config(shadows = [FrontActivityManager::class])
    fun wechatSendResponseBringsAppletToFront() {
        val activity = open(offlineApplet())
        FrontActivityManager.frontTaskId = -1
        // An empty SendMessageToWX response must move the open applet's task to the front.
        FinShareWXEntry.handleWeChatIntent(app, wxIntent(Bundle().also { SendMessageToWX.Resp().toBundle(it) }))
        assertEquals(activity.taskId, FrontActivityManager.frontTaskId)
    }
}
