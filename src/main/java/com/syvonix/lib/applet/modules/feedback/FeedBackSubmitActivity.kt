/*
 * Collects a feedback or complaint text and up to four images, then sends them. Picked images are
 * copied into the cache and shown in a grid with an add slot. On submit they are uploaded one at a
 * time through NetDiskManager, and each upload's id is appended in order. After the last upload,
 * the feedback is submitted with those ids. Any failure re-enables the button and shows a toast.
 */
package com.syvonix.lib.applet.modules.feedback

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.Toast
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinStoreConfig
import me.drakeet.multitype.MultiTypeAdapter
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.main.getAppId
import com.syvonix.lib.applet.main.startFeedBackCombineHintActivity
import com.syvonix.lib.applet.main.startFeedBackSubmitSuccessActivity
import com.syvonix.lib.applet.modules.ext.AppletTextUtils
import com.syvonix.lib.applet.netdisk.NetDiskManager
import com.syvonix.lib.applet.page.view.NavigationBar
import com.syvonix.lib.applet.rest.model.FeedbackReq
import com.syvonix.lib.applet.utils.OrientationUtil
import com.syvonix.lib.applet.utils.ThemeModeUtil
import java.io.File

/**
 * Question text plus up to [MAX_IMAGES] images; the images are uploaded one by one, then the
 * feedback is submitted with their ids.
 */
class FeedBackSubmitActivity : FeedBackBaseActivity() {

    companion object {
        const val MAX_IMAGES = 4
        private const val REQUEST_PICK_IMAGE = 1001
    }

    private lateinit var contentView: EditText
    private lateinit var submitView: View
    /**
     * Picked images in display and upload order; the add slot is never stored here.
     */
    private val images = ArrayList<FeedbackQuestionImg>()
    private val adapter = MultiTypeAdapter()
    private val appId by lazy { AppletTextUtils.nonNull(intent.getAppId()) }
    /**
     * "complaint" shows the combine hint, and the same value is sent in the request.
     */
    private val type by lazy { intent.getStringExtra("QUESTION_TYPE") ?: "" }
    /**
     * Read on every access: the first configured store, or a default FinStoreConfig when none is
     * set.
     */
    private val storeConfig get() = FinAppEnv.finAppConfig.finStoreConfigs.firstOrNull() ?: FinStoreConfig()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ThemeModeUtil.configActivityDarkMode(this, FinAppEnv.finAppConfig.uiConfig)
        OrientationUtil.configOrientation(this)
        setContentView(R.layout.fin_applet_activity_feedback_submit)
        initStatusBar()

        findViewById<NavigationBar>(R.id.navigationBar).setTitle(getString(R.string.fin_applet_more_menu_feedback_and_complaint))
        contentView = findViewById(R.id.et_content)
        submitView = findViewById(R.id.btn_submit)
        findViewById<View>(R.id.tv_combine_hint).apply {
            visibility = if (type == "complaint") View.VISIBLE else View.GONE
            setOnClickListener { startFeedBackCombineHintActivity(appId) }
        }
        adapter.register(FeedbackQuestionImg::class.java, FeedbackImgAdapter(this, {
            // Only the add slot, whose isImg is false, opens the image picker.
            if (!it.isImg) {
                startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_PICK_IMAGE)
            }
        }, {
            // Removing an image brings the add slot back once the list drops below MAX_IMAGES.
            images.remove(it)
            refreshImages()
        }))
        findViewById<RecyclerView>(R.id.rv_images).apply {
            // Four columns, so the images and the add slot fit in one row.
            layoutManager = GridLayoutManager(this@FeedBackSubmitActivity, MAX_IMAGES)
            adapter = this@FeedBackSubmitActivity.adapter
        }
        refreshImages()
        submitView.setOnClickListener { submit() }
    }

    private fun refreshImages() {
        // An empty add slot is appended while fewer than MAX_IMAGES are picked. Three images show
        // four cells; four images also show four cells, with no slot.
        adapter.items = if (images.size < MAX_IMAGES) images + FeedbackQuestionImg() else images.toList()
        adapter.notifyDataSetChanged()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        // Ignores other request codes, cancelled picks and results without a URI.
        if (requestCode != REQUEST_PICK_IMAGE || resultCode != Activity.RESULT_OK || uri == null) return
        // The picked content is copied to a timestamp-named file in the cache so the upload can
        // read it by path.
        val file = File(File(cacheDir, "fin_feedback").apply { mkdirs() }, "${System.currentTimeMillis()}.jpg")
        // If the stream cannot be opened, nothing is added.
        contentResolver.openInputStream(uri)?.use { input -> file.outputStream().use { input.copyTo(it) } } ?: return
        images.add(FeedbackQuestionImg(file.absolutePath, isImg = true))
        refreshImages()
    }

    private fun submit() {
        if (contentView.text.isNullOrBlank()) {
            Toast.makeText(this, R.string.fin_applet_fdbk_content_empty, Toast.LENGTH_SHORT).show()
            return
        }
        // Stays disabled until showError runs, so a second tap cannot start another upload chain.
        submitView.isEnabled = false
        upload(0, emptyList())
    }

    private fun upload(index: Int, ids: List<String>) {
        // Trace for two images: upload(0, []) sends image 0, upload(1, [a]) sends image 1, and
        // upload(2, [a, b]) reaches this branch and submits.
        if (index == images.size) {
            val req = FeedbackReq(appId, type, intent.getStringExtra("QUESTION_SUB_TYPE_KEY") ?: "", contentView.text.toString(), ids)
            NetDiskManager.instance.submitFeedback(storeConfig, req, {
                runOnUiThread {
                    startFeedBackSubmitSuccessActivity(appId, type)
                    finishAll()
                }
            }, ::showError)
            return
        }
        // Each success returns to the UI thread before the next step. A failure stops the chain,
        // and the next submit starts again from image 0.
        NetDiskManager.instance.compatUploadFile(storeConfig, File(images[index].imgPath), { runOnUiThread { upload(index + 1, ids + it.id) } }, ::showError)
    }

    private fun showError(msg: String?) = runOnUiThread {
        // Handles upload and submit failures alike. A null message shows the default failure text.
        submitView.isEnabled = true
        Toast.makeText(this, msg ?: getString(R.string.fin_applet_fdbk_submit_failed), Toast.LENGTH_SHORT).show()
    }
}
