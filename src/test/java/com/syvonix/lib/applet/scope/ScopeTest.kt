/*
 * Checks the scope authorization flow of an applet: the dialog that asks the user, how answers are
 * stored per scope, and the screens and API that list and change stored scopes. Each test launches
 * FinAppHomeActivity with an offline applet through launch, which also sets host, then requests
 * scopes either through the bridge or directly through AppletScopeManager. Dialogs are found with
 * ShadowDialog and driven with click, which idles so posted work runs before the next assertion.
 * Stored answers are read back through a fresh AppletScopeManager for the id demo, so they must
 * outlive the manager that wrote them.
 */
package com.syvonix.lib.applet.scope

import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.support.v7.widget.RecyclerView
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.widget.CompoundButton
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.widget.ViewSwitcher
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.TestApplets.app
import com.syvonix.lib.applet.TestApplets.bindMainProcessService
import com.syvonix.lib.applet.TestApplets.bridge
import com.syvonix.lib.applet.TestApplets.idle
import com.syvonix.lib.applet.TestApplets.offlineApplet
import com.syvonix.lib.applet.TestApplets.waitFor
import com.syvonix.lib.applet.TestApplets.web
import com.syvonix.lib.applet.api.ScopeApi
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.ScopeRequest
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean.Status
import com.syvonix.lib.applet.modules.applet_scope.ui.AppletScopeLocationSettingActivity
import com.syvonix.lib.applet.modules.applet_scope.ui.AppletScopeManageActivity
import com.syvonix.lib.applet.modules.applet_scope.ui.AppletScopeSettingActivity
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.rest.model.PrivacySetting
import com.syvonix.lib.applet.sdk.api.IAppletHandler
import com.syvonix.lib.applet.store.StoreDatabase
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ScopeTest {

    private lateinit var host: AppHost
    /**
     * A new manager on each access; it sees earlier answers only because they are kept outside the
     * instance.
     */
    private val scopes get() = AppletScopeManager(app, "demo")

    /**
     * Starts the home activity with the applet info and config serialized into the intent extras,
     * runs it to resumed, idles and records its host. configure adjusts the applet info before it
     * is serialized, and a second launch replaces host.
     */
    private fun launch(config: FinAppConfig = FinAppConfig(), configure: FinAppInfo.() -> Unit = {}) =
        Robolectric.buildActivity(FinAppHomeActivity::class.java, Intent(app, FinAppHomeActivity::class.java)
            .putExtra("EXTRA_FIN_APP_INFO", gSon.toJson(offlineApplet(configure = configure)))
            .putExtra("finAppConfig", gSon.toJson(config))).setup().also {
            idle()
            host = it.get().getAppHost()
        }

    @Before
    fun setUp() {
        bindMainProcessService()
        FinAppClient.init(app, FinAppConfig(), null)
    }

    /**
     * The newest dialog; the assert fails unless it is showing.
     */
    private fun prompt(): Dialog = ShadowDialog.getLatestDialog().also { assertTrue(it.isShowing) }

    private fun Dialog.click(id: Int) = findViewById<View>(id).performClick().also { idle() }

    private fun Dialog.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Requests one scope and appends each answer to results, so the list shows how many callers
     * were answered and in which order.
     */
    private fun ask(results: MutableList<Boolean>, scope: String = "scope.camera") =
        scopes.requestScope(host, ScopeRequest().apply { addScope(scope) }) { results += it }.also { idle() }

    /**
     * The last script evaluated on the service web view is the reply; its JSON follows the first
     * ", ".
     */
    private fun answer(): JSONObject = JSONObject(web(host.appService).lastEvaluatedJavascript.orEmpty().substringAfter(", ").removeSuffix(")"))

    @Test
    fun apiAsksAndFollowsTheChoice() {
        launch()
        FinAppClient.appletHandler = object : IAppletHandler {
            override fun getPhoneNumber(callback: IAppletHandler.IAppletCallback) = callback.onSuccess(JSONObject().put("phoneNumber", "123"))
            override fun launchApp(appParameter: String?) = false
            override fun feedback(result: String?) = Unit
            override fun contact(json: String) = false
            override fun chooseAvatar(callback: IAppletHandler.IAppletCallback) = Unit
        }
        bridge(host).invokeHandler("buttonOpenTypeEvent", """{"method":"getPhoneNumber"}""", "a")
        idle()
        // The prompt names the applet and the requested data, and the detail line is hidden for
        // this scope.
        prompt().apply {
            assertEquals("Demo", text(R.id.finTvTitle))
            assertEquals("get your phone number", text(R.id.finTvDesc))
            assertEquals(View.GONE, findViewById<View>(R.id.finTvDetail).visibility)
            click(R.id.finBtnAllow)
            assertFalse(isShowing)
        }
        // Allowing runs the handler's getPhoneNumber, forwards its result and stores ALLOW under
        // scope.getPhoneNumber.
        assertEquals("123", answer().getString("phoneNumber"))
        assertEquals(Status.ALLOW, scopes.getAppletScope("scope.getPhoneNumber").status)

        // Even with ALLOW stored, the phone number button prompts again; denying that prompt fails
        // the call and overwrites the answer with DISALLOW.
        bridge(host).invokeHandler("buttonOpenTypeEvent", """{"method":"getPhoneNumber"}""", "b")
        idle()
        prompt().click(R.id.finBtnDeny)
        assertEquals("buttonOpenTypeEvent:fail user deny", answer().getString("errMsg"))
        assertEquals(Status.DISALLOW, scopes.getAppletScope("scope.getPhoneNumber").status)
    }

    @Test
    fun concurrentRequestsShareOnePromptAndTheSavedAnswerIsReused() {
        launch()
        val results = mutableListOf<Boolean>()
        ask(results)
        val dialog = prompt()
        // A second request made while the first prompt is open joins it instead of opening another
        // dialog, and one click answers both.
        ask(results)
        assertSame(dialog, ShadowDialog.getLatestDialog())
        dialog.click(R.id.finBtnAllow)
        assertEquals(listOf(true, true), results)

        // This time the stored ALLOW answers at once, with no new dialog.
        ask(results)
        assertSame(dialog, ShadowDialog.getLatestDialog())
        assertEquals(listOf(true, true, true), results)
        assertEquals(listOf("scope.camera"), scopes.getAppletScopeList(true).map { it.scope })
    }

    @Test
    fun backgroundLocationSavesTheCheckedRowAndDestroyAnswersWaitingCallers() {
        val controller = launch()
        val results = mutableListOf<Boolean>()
        // The background location prompt shows an extra choice; picking finRlAllowUsing before
        // allowing stores ALLOW_WHEN_USING instead of plain ALLOW.
        ask(results, AppletScopeBean.SCOPE_USER_LOCATION_BACKGROUND)
        prompt().apply {
            assertEquals(View.VISIBLE, findViewById<View>(R.id.finLlLocationBackground).visibility)
            click(R.id.finRlAllowUsing)
            click(R.id.finBtnAllow)
        }
        assertEquals(Status.ALLOW_WHEN_USING, scopes.getAppletScope(AppletScopeBean.SCOPE_USER_LOCATION_BACKGROUND).status)

        ask(results, "scope.record")
        val dialog = prompt()
        // Destroying the activity closes the open prompt and answers its caller with false, but
        // stores nothing, so the scope stays UNDETERMINED.
        controller.pause().stop().destroy()
        idle()
        assertFalse(dialog.isShowing)
        assertEquals(listOf(true, false), results)
        assertEquals(Status.UNDETERMINED, scopes.getAppletScope("scope.record").status)
    }

    @Test
    fun noticePageLinksToTheGuideAndTheComplaintPage() {
        // A saved privacy setting for demo, together with privacySettingType 2, gives the prompt a
        // notice page that links to that guide.
        StoreDatabase.getInstance(app).privacySettingStore.save(PrivacySetting("demo", "Guide", "https://example.com/guide"))
        launch { privacySettingType = 2 }
        ask(mutableListOf())
        prompt().apply {
            // The notice holds two links: the guide title opens WebViewActivity with the saved
            // URL, and the other opens the feedback activity.
            val links = openNotice()
            assertEquals(listOf("《Guide》", "complaint"), links.map { it.first })
            links[0].second.onClick(findViewById(R.id.finTvAuthNotice))
            val web = shadowOf(host.activity).nextStartedActivity
            assertEquals("com.syvonix.lib.applet.modules.webview.WebViewActivity", web.component!!.className)
            assertEquals("https://example.com/guide", web.getStringExtra("url"))
            links[1].second.onClick(findViewById(R.id.finTvAuthNotice))
            assertEquals("com.syvonix.lib.applet.modules.feedback.FeedBackAppletActivity", shadowOf(host.activity).nextStartedActivity.component!!.className)
            // Denying closes this prompt before the next launch.
            click(R.id.finBtnDeny)
        }

        // With feedback and complaints hidden in the config, only the guide link remains.
        launch(FinAppConfig().apply { uiConfig.isHideFeedbackAndComplaints = true }) { privacySettingType = 2 }
        ask(mutableListOf(), "scope.record")
        prompt().apply {
            assertEquals(listOf("《Guide》"), openNotice().map { it.first })
            click(R.id.finBtnDeny)
        }
    }

    /**
     * Opens the notice page through the info icon, checks that the switcher now shows its second
     * child, and returns each clickable span with the text it covers.
     */
    private fun Dialog.openNotice(): List<Pair<String, ClickableSpan>> {
        click(R.id.finIvAuthInfo)
        assertEquals(1, findViewById<ViewSwitcher>(R.id.finViewSwitcher).displayedChild)
        val notice = findViewById<TextView>(R.id.finTvAuthNotice).text as Spanned
        return notice.getSpans(0, notice.length, ClickableSpan::class.java)
            .map { notice.subSequence(notice.getSpanStart(it), notice.getSpanEnd(it)).toString() to it }
    }

    @Test
    fun manageScreenListsUsedAppletsAndSettingScreensSaveChanges() {
        launch()
        // Saved with a usage time so the manage screen lists it.
        StoreDatabase.getInstance(app).appletStore.saveWithUsageTime(FinApplet("demo", name = "Demo"))
        scopes.updateAppletScope(AppletScopeBean("scope.camera", Status.ALLOW))
        scopes.updateAppletScope(AppletScopeBean("scope.record", Status.DISALLOW))
        scopes.updateAppletScope(AppletScopeBean(AppletScopeBean.SCOPE_USER_LOCATION, Status.ALLOW))
        scopes.updateAppletScope(AppletScopeBean("scope.getPhoneNumber", Status.ALLOW))

        val manage = Robolectric.buildActivity(AppletScopeManageActivity::class.java).setup().get()
        // RecyclerView creates its rows only during layout, so the list is measured and laid out
        // by hand.
        val list = manage.findViewById<RecyclerView>(R.id.recyclerView).apply { measure(0, 0); layout(0, 0, 1000, 2000) }
        val row = list.getChildAt(0)
        assertEquals("Demo", row.findViewById<TextView>(R.id.tvName).text)
        // The row sums up the applet's scopes by name, and scope.getPhoneNumber is not among them
        // even though it is allowed.
        assertEquals("Location、Microphone、Camera", row.findViewById<TextView>(R.id.tvScope).text)
        row.performClick()
        val intent = shadowOf(manage).nextStartedActivity
        assertEquals(AppletScopeSettingActivity::class.java.name, intent.component!!.className)

        // The setting screen is started with the intent that the row click produced.
        val setting = Robolectric.buildActivity(AppletScopeSettingActivity::class.java, intent).setup().get()
        val rows = setting.findViewById<RecyclerView>(R.id.recyclerView).apply { measure(0, 0); layout(0, 0, 1000, 2000) }
        assertEquals("Always allow", rows.getChildAt(0).findViewById<TextView>(R.id.tvWhen).text.toString())
        // Row 1's switch starts off; toggling it stores ALLOW for scope.record at once, and the
        // camera answer is left as it was.
        rows.getChildAt(1).findViewById<CompoundButton>(R.id.scopeSwitch).apply { assertFalse(isChecked) }.performClick()
        assertEquals(Status.ALLOW, scopes.getAppletScope("scope.record").status)
        assertEquals(Status.ALLOW, scopes.getAppletScope("scope.camera").status)

        // Clicking row 0 opens the location setting screen, where choosing disallow stores
        // DISALLOW for location.
        rows.getChildAt(0).performClick()
        val location = Robolectric.buildActivity(AppletScopeLocationSettingActivity::class.java, shadowOf(setting).nextStartedActivity).setup().get()
        location.findViewById<View>(R.id.rbDisallow).performClick()
        assertEquals(Status.DISALLOW, scopes.getAppletScope(AppletScopeBean.SCOPE_USER_LOCATION).status)
    }

    @Test
    fun manageRowShowsOnlyItsOwnAppletsIcon() {
        // A 2×2 PNG in the cache gives applet a a local icon; applet b has none.
        val icon = File(app.cacheDir, "icon.png").apply { outputStream().use { Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) } }
        val adapter = AppletScopeManageActivity.ScopeAdapter(listOf(FinApplet("a", icon = icon.toURI().toString()), FinApplet("b")))
        val row = adapter.onCreateViewHolder(FrameLayout(app), 0)
        val image = row.itemView.findViewById<ImageView>(R.id.riv)
        // The icon loads asynchronously, so the test waits for it.
        adapter.onBindViewHolder(row, 0)
        waitFor { image.drawable != null }
        // Rebinding the holder to b clears the image at once.
        adapter.onBindViewHolder(row, 1)
        assertNull(image.drawable)
        // After binding a and then b straight away, any load started for a must not land once it
        // completes: the row now showing b keeps no image.
        adapter.onBindViewHolder(row, 0)
        adapter.onBindViewHolder(row, 1)
        Thread.sleep(300)
        idle()
        assertNull(image.drawable)
    }

    @Test
    fun scopeApiShowsTheAppletViewAndSavesTheChangedScopes() {
        launch()
        // A bare ScopeApi with no apis is enough to show and dismiss its dialog.
        val api = object : ScopeApi(host.activity) {
            override fun apis() = arrayOf<String>()
        }
        val view = FrameLayout(app)
        api.checkScope(view)
        idle()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        // The passed view ends up inside the dialog's window.
        assertSame(dialog.window!!.decorView, view.rootView)
        // Dismissing with changed scopes closes the dialog and stores them: camera becomes
        // DISALLOW, while scope.getPhoneNumber does not appear in getAppletScopeList(false).
        api.dismiss(listOf(AppletScopeBean("scope.camera", Status.DISALLOW), AppletScopeBean("scope.getPhoneNumber", Status.ALLOW)))
        assertFalse(dialog.isShowing)
        assertEquals(Status.DISALLOW, scopes.getAppletScope("scope.camera").status)
        assertNull(scopes.getAppletScopeList(false).firstOrNull { it.scope == "scope.getPhoneNumber" })
    }
}
