/*
 * Shows a full-screen share sheet with the applet screenshot, a QR code of the share URL, the
 * applet title and description, and a list of share targets. onCreate fills the target list before
 * attaching the adapter. The list holds the two WeChat targets only when the WeChat package is
 * installed, and always holds the link target. Choosing a target or pressing cancel reports the
 * choice through callback (null for cancel) and closes the dialog. The download button saves the
 * screenshot area to the media store.
 */
package com.syvonix.mop.share.ui.dialog

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.provider.MediaStore
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.modules.permission.askForPermissions
import com.syvonix.mop.share.R
import com.syvonix.mop.share.model.ShareAppletType
import com.syvonix.mop.share.ui.adapter.ShareAppletRvAdapter
import qrcode.QrCodeUtils
import java.io.File
import java.io.FileOutputStream
import java.util.ArrayList

internal class ShareAppletDialog(
    private val activity: Activity,
    private val screenshot: Bitmap,
    private val appInfo: FinAppInfo,
    private val shareUrl: String,
    private val callback: (ShareAppletType?) -> Unit
) : Dialog(activity, R.style.FinAppletTheme_ShareAppletDialog), ShareAppletRvAdapter.Callback {

    /**
     * The adapter holds this same list, so initData must finish before initView attaches it.
     */
    private val shareTypeList = ArrayList<ShareAppletType>()

    private val shareTypeRvAdapter = ShareAppletRvAdapter(shareTypeList, this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fin_dialog_share_applet)
        // Back presses and outside touches cannot close the dialog, so every exit goes through
        // callback.
        setCancelable(false)
        setCanceledOnTouchOutside(false)
        initData()
        initView()
    }

    private fun initData() {
        if (checkWeChatEnable()) {
            // 添加分享到好友和朋友圈
            shareTypeList.add(ShareAppletType.WECHAT_FRIEND)
            shareTypeList.add(ShareAppletType.WECHAT_MOMENT)
        }

        // 添加分享链接
        shareTypeList.add(ShareAppletType.LINK)
    }

    private fun initView() {
        findViewById<ImageView>(R.id.ivScreenshot).setImageBitmap(screenshot)
        QrCodeUtils.createQrCode(
            shareUrl,
            context.resources.getDimensionPixelSize(R.dimen.share_applet_qrcode_size) * 10
        )?.let {
            findViewById<ImageView>(R.id.ivQrcode).setImageBitmap(it)
        }
        findViewById<TextView>(R.id.tvTitle).text = appInfo.appTitle
        findViewById<TextView>(R.id.tvDesc).text = appInfo.appDescription
        findViewById<RecyclerView>(R.id.rvShareType).adapter = shareTypeRvAdapter

        findViewById<View>(R.id.ivDownload).setOnClickListener {
            saveToAlbum()
        }

        findViewById<View>(R.id.tvCancel).setOnClickListener {
            callback(null)
            cancel()
        }
    }

    /**
     * 保存到相册
     */
    private fun saveToAlbum() {
        try {
            // A denied permission does nothing; only a grant runs the save block.
            activity.askForPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ).onDenied {
            }.onGranted {
                val target = findViewById<View>(R.id.rlScreenshot)
                val download = findViewById<View>(R.id.ivDownload)
                // The download button is hidden so it is not drawn into the image, and finally
                // restores it even if drawing or saving throws.
                download.visibility = View.GONE
                try {
                    // Draws at the view's measured size into an RGB_565 bitmap, which has no alpha
                    // channel.
                    val bitmap = Bitmap.createBitmap(target.measuredWidth, target.measuredHeight, Bitmap.Config.RGB_565)
                    val canvas = Canvas(bitmap)
                    target.draw(canvas)
                    // The timestamped name in the external cache keeps successive saves apart;
                    // this file is only a staging copy.
                    val imageFile = File(context.externalCacheDir, "IMG_${System.currentTimeMillis()}.jpg")
                    val compressed = FileOutputStream(imageFile).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it) }
                    // Success needs both the JPEG write and a non-null result from insertImage,
                    // which copies the file into the media store. A failed compression skips the
                    // insert.
                    val saved = compressed && MediaStore.Images.Media.insertImage(context.contentResolver, imageFile.absolutePath, imageFile.name, null) != null
                    // The staging copy is deleted whether or not the insert succeeded.
                    imageFile.delete()
                    if (saved) {
                        Toast.makeText(
                            context,
                            context.getString(R.string.fin_share_save_img_success_to_album),
                            Toast.LENGTH_SHORT
                        )
                            .show()
                    } else {
                        Toast.makeText(
                            context,
                            context.getString(R.string.fin_share_save_img_fail_to_album),
                            Toast.LENGTH_SHORT
                        )
                            .show()
                    }
                } finally {
                    download.visibility = View.VISIBLE
                }
            }.go()
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(
                context,
                context.getString(R.string.fin_share_save_img_fail_to_album),
                Toast.LENGTH_SHORT
            )
                .show()
        }
    }

    /**
     * getPackageInfo throws when the package is not installed, so that case maps to false.
     */
    private fun checkWeChatEnable(): Boolean {
        return try {
            context.packageManager.getPackageInfo("com.tencent.mm", PackageManager.GET_ACTIVITIES)
            true
        } catch (e: Exception) {
            false
        }
    }

    override fun onShareAppletTypeSelected(shareAppletType: ShareAppletType) {
        callback(shareAppletType)
        cancel()
    }

    override fun onStart() {
        super.onStart()
        window?.apply {
            setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT)
            setGravity(Gravity.CENTER)

            // Falls back to portrait when the configuration is unavailable, so only a known
            // landscape orientation goes full-screen.
            val orientation = this@ShareAppletDialog.context.resources?.configuration?.orientation
                ?: Configuration.ORIENTATION_PORTRAIT
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // In landscape, the status and navigation bars are hidden with immersive flags so
                // the sheet covers the whole screen.
                setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN)
                decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE or
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            }

            val params = attributes
            // Lets the window extend into a display cutout on the short edges.
            params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
            attributes = params
        }
    }
}
