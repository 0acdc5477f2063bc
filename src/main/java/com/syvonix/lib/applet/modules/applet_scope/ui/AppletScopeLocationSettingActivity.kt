/*
 * Lets the user pick one location setting for an applet and stores it on each of the applet's
 * location scopes. The scopes are loaded once through AppletScopeManager, and the radio group is
 * preset from the first of them. Every later change is written straight back through the manager.
 */
package com.syvonix.lib.applet.modules.applet_scope.ui

import android.os.Bundle
import android.widget.RadioGroup
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.main.getAppId
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean.Status
import com.syvonix.lib.applet.modules.base.BaseActivity
import com.syvonix.lib.applet.page.view.NavigationBar

/**
 * Not allowed / allow while using / always allow, applied to every location scope the applet has.
 */
class AppletScopeLocationSettingActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fin_applet_activity_applet_scope_location)
        findViewById<NavigationBar>(R.id.navigationBar).setTitle(getString(R.string.fin_applet_scope_location))
        val manager = AppletScopeManager(this, intent.getAppId().orEmpty())
        // Keeps both the foreground and the background location scopes.
        val beans = manager.getAppletScopeList(true).filter { it.isLocationScope() || it.isLocationBackgroundScope() }
        val ids = mapOf(Status.DISALLOW to R.id.rbDisallow, Status.ALLOW_WHEN_USING to R.id.rbAllowUsing, Status.ALLOW to R.id.rbAllow)
        findViewById<RadioGroup>(R.id.rgLocation).apply {
            // The check is set before the listener is attached, so the preset writes nothing. An
            // UNDETERMINED status, which is absent from ids, shows allow while using, and with no
            // location scope nothing is checked.
            beans.firstOrNull()?.let { check(ids[it.status] ?: R.id.rbAllowUsing) }
            setOnCheckedChangeListener { _, id ->
                val status = ids.entries.first { it.value == id }.key
                // Every bean gets the same status; for example, choosing rbDisallow makes both
                // location scopes DISALLOW.
                beans.forEach {
                    it.status = status
                    manager.updateAppletScope(it)
                }
            }
        }
        initStatusBar()
    }
}
