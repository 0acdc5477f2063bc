/*
 * Builds the applet's AppHost from the FinAppInfo JSON and an optional serialized Error extra. It
 * then starts the host and its service, wires the capsule close button, applies the layout and
 * orientation adaptive, and lets the loader load the applet. Back presses go first to the current
 * page, then to page-stack navigation, asking for confirmation when the page has a before-unload
 * message. Activity results are forwarded to the API manager, and new intents to the host.
 */
package com.syvonix.lib.applet.main

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.FragmentActivity
import android.view.View
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.adaptive.MainAdaptive
import com.syvonix.lib.applet.adaptive.auto.LandscapeAdaptive
import com.syvonix.lib.applet.adaptive.dialog.NormalAdaptive
import com.syvonix.lib.applet.adaptive.portrait.PortraitAdaptive
import com.syvonix.lib.applet.adaptive.scale.ScaleAdaptive
import com.syvonix.lib.applet.api.ApisManager
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.webpage.WebViewPage

/**
 * The screen of one applet, opened with its FinAppInfo as JSON in EXTRA_FIN_APP_INFO.
 */
class FinAppHomeActivity : FragmentActivity() {

    /**
     * Set in onCreate; every accessor below throws if it is used before then.
     */
    private lateinit var appHost: AppHost

    fun getAppHost() = appHost

    val container get() = appHost

    val lifecycleRegistry get() = appHost.lifecycleRegistry

    val apisManager by lazy { ApisManager(appHost) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fin_applet_activity_home)
        val finAppInfo = gSon.fromJson(intent.getStringExtra("EXTRA_FIN_APP_INFO"), FinAppInfo::class.java)
        // An Error extra of any other type, or no extra at all, falls back to a new Error.
        appHost = AppHost(this, finAppInfo, false, false, emptyList(), intent.getSerializableExtra("error") as? Error ?: Error())
        // onCreateHost creates the host's FinContext and AppService, so it runs before anything
        // touches them.
        appHost.onCreateHost()
        appHost.initService()
        findViewById<View>(R.id.fin_applet_capsule_close).setOnClickListener { appHost.onCloseButtonClick() }
        val adaptive = adaptive()
        adaptive.attachLayout()
        adaptive.applyOrientation()
        appHost.getAppletLoader().load()
    }

    /**
     * The adaptive for the applet's orientation, which a launch from the store learns from the
     * applet's record; the loader applies it again then.
     */
    fun adaptive(): MainAdaptive {
        val orientation = appHost.finAppInfo.deviceOrientation
        return when {
            // Large screens take the scaled layout whatever the orientation; for example,
            // smallestScreenWidthDp 600 with orientation portrait gives ScaleAdaptive.
            resources.configuration.smallestScreenWidthDp >= 600 -> ScaleAdaptive(this)
            // auto is treated like landscape; any other value, null included, falls through to
            // NormalAdaptive.
            orientation == "auto" || orientation == "landscape" -> LandscapeAdaptive(this)
            orientation == "portrait" -> PortraitAdaptive(this)
            else -> NormalAdaptive(this)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        apisManager.onActivityResult(requestCode, resultCode, data)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // A page that consumes the back press ends the handling here.
        if (appHost.currentPage()?.pageCore?.handleBackPressed() == true) return
        // navigateBack returns false with fewer than two pages, and a missing page manager also
        // counts as false; in either case the activity's default back behaviour runs.
        val leave = { if (appHost.getPageManager()?.navigateBack(1) != true) super.onBackPressed() }
        // With no before-unload message, or when the top page is not a WebViewPage, the page
        // leaves at once; with a message, leaving waits for OK, and cancel does nothing.
        val message = (appHost.currentPage() as? WebViewPage)?.alertBeforeUnloadMessage ?: return leave()
        AlertDialog.Builder(this).setMessage(message)
            .setPositiveButton(android.R.string.ok) { _, _ -> leave() }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Makes later reads of the activity's intent see the new one.
        setIntent(intent)
        appHost.handleNewIntent(intent, false)
    }
}
