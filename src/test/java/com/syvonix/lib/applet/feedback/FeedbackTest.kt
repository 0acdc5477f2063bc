/*
 * Drives the feedback screens, net-disk uploads and activity starters against a store server
 * created for each test. setUp starts the server in the cache dir and installs a FinAppConfig
 * whose only store points at it, so screens and NetDiskManager send their requests there. Tests
 * then read what the server received (feedbacks, files, sliceRequests) or switch its behaviour
 * (sliceUpload) before acting. tearDown closes the server after each test.
 */
package com.syvonix.lib.applet.feedback

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.support.v7.widget.RecyclerView
import android.widget.EditText
import android.widget.TextView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.TestApplets.app
import com.syvonix.lib.applet.TestApplets.idle
import com.syvonix.lib.applet.TestApplets.waitFor
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.main.EXTRA_APP_ID
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.main.getFinAppInfo
import com.syvonix.lib.applet.main.startAboutAppletActivity
import com.syvonix.lib.applet.main.startFeedBackAppletActivity
import com.syvonix.lib.applet.main.startFeedBackCombineHintActivity
import com.syvonix.lib.applet.main.startFeedBackSubmitActivity
import com.syvonix.lib.applet.main.startFeedBackSubmitSuccessActivity
import com.syvonix.lib.applet.main.startFeedBackTypeListActivity
import com.syvonix.lib.applet.main.startFinAppletTypeInfoActivity
import com.syvonix.lib.applet.main.startWebViewActivity
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.modules.about.AboutAppletActivity
import com.syvonix.lib.applet.modules.feedback.FeedBackAppletActivity
import com.syvonix.lib.applet.modules.feedback.FeedBackCombineHintActivity
import com.syvonix.lib.applet.modules.feedback.FeedBackSubmitActivity
import com.syvonix.lib.applet.modules.feedback.FeedBackSubmitSuccessActivity
import com.syvonix.lib.applet.modules.feedback.FeedBackTypeListActivity
import com.syvonix.lib.applet.modules.store.FinAppletTypeInfoActivity
import com.syvonix.lib.applet.modules.webview.WebViewActivity
import com.syvonix.lib.applet.netdisk.NetDiskManager
import com.syvonix.storeserver.AppletStoreServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FeedbackTest {

    private lateinit var server: AppletStoreServer
    private lateinit var store: FinStoreConfig

    @Before
    fun setUp() {
        // FinAppEnv.finAppConfig is replaced before any screen is built, because the screens and
        // uploads look up the store from it.
        server = AppletStoreServer(File(app.cacheDir, "store"), "secret").start()
        store = FinStoreConfig(apiServer = server.url)
        FinAppEnv.finAppConfig = FinAppConfig().apply { finStoreConfigs = listOf(store) }
    }

    @After
    fun tearDown() = server.close()

    /**
     * Opens the submit screen for one appId and question type, with sub type FAKE. visible()
     * attaches the views so that performClick on them works.
     */
    private fun submitScreen(appId: String, type: String) = Robolectric.buildActivity(
        FeedBackSubmitActivity::class.java,
        Intent(app, FeedBackSubmitActivity::class.java).putExtra(EXTRA_APP_ID, appId).putExtra("QUESTION_TYPE", type)
            .putExtra("QUESTION_SUB_TYPE_KEY", "FAKE")
    ).setup().visible().get()

    /**
     * Writes the bytes to up.bin and uploads them. Success stores the returned id, and failure
     * throws inside the callback. It then waits until the id arrives and returns it, so callers
     * can look the bytes up in server.files.
     */
    private fun upload(bytes: ByteArray): String? {
        val file = File(app.cacheDir, "up.bin").apply { writeBytes(bytes) }
        var id: String? = null
        NetDiskManager.instance.compatUploadFile(store, file, { id = it.id }, { throw AssertionError(it) })
        waitFor { id != null }
        return id
    }

    @Test
    fun feedbackWithOneImageReachesTheStore() {
        val flow = Robolectric.buildActivity(FeedBackAppletActivity::class.java).setup().get()
        val screen = submitScreen("demo", "complaint")
        // Clicking the first image cell starts a picker for a result. The result is then delivered
        // by hand with a file Uri.
        screen.findViewById<RecyclerView>(R.id.rv_images).getChildAt(0).findViewById<android.view.View>(R.id.tv_img).performClick()
        val pick = shadowOf(screen).nextStartedActivityForResult
        val image = File(app.cacheDir, "shot.jpg").apply { writeBytes(byteArrayOf(1, 2, 3, 4)) }
        shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))
        // Clears the picker start so that the wait below sees only the start caused by submitting.
        shadowOf(screen).clearNextStartedActivities()
        screen.findViewById<EditText>(R.id.et_content).setText("it fakes")
        screen.findViewById<android.view.View>(R.id.btn_submit).performClick()
        // A newly started activity is the sign that submitting completed, which means the upload
        // and the feedback request are both done.
        waitFor { shadowOf(screen).peekNextStartedActivity() != null }

        val sent = server.feedbacks.single()
        val imageId = sent.getAsJsonArray("images").single().asString
        // Joins the four sent fields with slashes. For example, appId demo, type complaint,
        // subType FAKE and content "it fakes" give demo/complaint/FAKE/it fakes.
        assertEquals("demo/complaint/FAKE/it fakes", listOf("appId", "type", "subType", "content").joinToString("/") { sent.get(it).asString })
        assertArrayEquals(image.readBytes(), server.files[imageId])
        assertTrue(screen.isFinishing && flow.isFinishing)

        val success = Robolectric.buildActivity(FeedBackSubmitSuccessActivity::class.java, shadowOf(screen).nextStartedActivity).setup().get()
        assertEquals(app.getString(R.string.fin_applet_fdbk_report_complaint_successful), success.findViewById<TextView>(R.id.tv_submit_success_title).text)
    }

    @Test
    fun largeFileIsUploadedInSlices() {
        // With a slice size of 4, ten bytes go as slices of 4, 4 and 2 bytes, which is three slice
        // requests. The server must still join them into the original ten bytes.
        store.netDiskUploadSliceSize = 4
        val bytes = ByteArray(10) { it.toByte() }
        val id = upload(bytes)
        assertArrayEquals(bytes, server.files[id])
        assertEquals(3, server.sliceRequests)
    }

    @Test
    fun slicedUploadLeavesNoStreamOpenOnTheFile() {
        store.netDiskUploadSliceSize = 4
        upload(ByteArray(10))
        // Each entry in /proc/self/fd is a link to a file the process holds open. Resolving one
        // can fail, so a failed entry counts as not matching. No entry may point at up.bin after
        // the upload.
        assertEquals(0, File("/proc/self/fd").listFiles()!!.count { runCatching { it.canonicalPath.endsWith("up.bin") }.getOrDefault(false) })
    }

    @Test
    fun storeWithoutSlicedUploadFallsBackToTheOldEndpoint() {
        // With sliced upload turned off on the server, the upload has to go through the other
        // endpoint and still store the same bytes.
        server.sliceUpload = false
        val bytes = byteArrayOf(7, 8, 9)
        val id = upload(bytes)
        assertArrayEquals(bytes, server.files[id])
    }

    @Test
    fun startersOpenTheirScreens() {
        val from = Robolectric.buildActivity(Activity::class.java).setup().get()
        val info = FinAppInfo().apply { appId = "demo"; appTitle = "Demo"; appType = "trial" }
        // Pairs each starter with the activity class it must open. The two type-info starters
        // differ: one passes a FinAppInfo, the other an Error.
        val starts = listOf<Pair<() -> Unit, Class<*>>>(
            { from.startFeedBackAppletActivity("demo") } to FeedBackAppletActivity::class.java,
            { from.startFeedBackTypeListActivity("demo", "dysfunction") } to FeedBackTypeListActivity::class.java,
            { from.startFeedBackSubmitActivity("demo", "proSuggestion") } to FeedBackSubmitActivity::class.java,
            { from.startFeedBackSubmitSuccessActivity("demo", "proSuggestion") } to FeedBackSubmitSuccessActivity::class.java,
            { from.startFeedBackCombineHintActivity("demo") } to FeedBackCombineHintActivity::class.java,
            { from.startAboutAppletActivity("demo") } to AboutAppletActivity::class.java,
            { from.startWebViewActivity("demo", null, "https://example.com/", "Doc") } to WebViewActivity::class.java,
            { from.startFinAppletTypeInfoActivity("demo", info, false, false) } to FinAppletTypeInfoActivity::class.java,
            { from.startFinAppletTypeInfoActivity("demo", Error(1, "Gone", "removed")) } to FinAppletTypeInfoActivity::class.java
        )
        // After each start, the intent's component must name the expected class. The intent is
        // then used to build that activity, which checks it can be set up from those extras.
        val opened = starts.map { (start, clazz) ->
            start()
            val intent = shadowOf(from).nextStartedActivity
            assertEquals(clazz.name, intent.component!!.className)
            @Suppress("UNCHECKED_CAST")
            Robolectric.buildActivity(clazz as Class<Activity>, intent).setup().get()
        }
        // The first type-info screen shows the title from its FinAppInfo (Demo), and the second
        // the title of its Error (Gone). The error screen's text view shows the Error's third
        // value, removed.
        assertEquals(listOf("Demo", "Gone"), opened.takeLast(2).map { it.intent.getFinAppInfo()?.appTitle ?: (it.intent.getSerializableExtra("error") as Error).title })
        assertEquals("removed", opened.last().findViewById<TextView>(R.id.tv_applet_type_info).text)
        // getFinAppInfo gives null both when the extra is absent and when it holds unparsable
        // JSON.
        assertNull(Intent().getFinAppInfo())
        assertNull(Intent().putExtra("EXTRA_FIN_APP_INFO", "{bad").getFinAppInfo())
    }

    @Test
    fun emptyTextIsRefusedAndServerErrorsAreShown() {
        // An empty appId is used so that, once text is entered, the server is the one that rejects
        // the request.
        val screen = submitScreen("", "dysfunction")
        screen.findViewById<android.view.View>(R.id.btn_submit).performClick()
        idle()
        // With no content, the screen refuses locally and shows the empty-content toast.
        assertEquals(app.getString(R.string.fin_applet_fdbk_content_empty), ShadowToast.getTextOfLatestToast())

        screen.findViewById<EditText>(R.id.et_content).setText("blank page")
        screen.findViewById<android.view.View>(R.id.btn_submit).performClick()
        // The server's error message is shown as the toast text, and no feedback is stored.
        waitFor { ShadowToast.getTextOfLatestToast() == "missing or bad field: appId" }
        assertTrue(server.feedbacks.isEmpty())
    }
}
