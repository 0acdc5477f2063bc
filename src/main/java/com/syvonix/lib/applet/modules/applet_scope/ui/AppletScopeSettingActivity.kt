/*
 * Lists an applet's scopes with a control per scope and saves each change at once. The app id and
 * title come from the starting intent. The adapter starts empty and receives its list in onResume,
 * and its callback hands each changed bean to AppletScopeManager.
 */
package com.syvonix.lib.applet.modules.applet_scope.ui

import android.os.Bundle
import android.support.v7.widget.RecyclerView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.main.getAppId
import com.syvonix.lib.applet.main.getAppTitle
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.adapter.AppletScopeRVAdapter
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.lib.applet.modules.applet_scope.callback.AppletScopeCheckCallback
import com.syvonix.lib.applet.modules.base.BaseActivity
import com.syvonix.lib.applet.page.view.NavigationBar

class AppletScopeSettingActivity : BaseActivity() {

    /**
     * Empty when the intent carries no app id.
     */
    private val appId by lazy { intent.getAppId().orEmpty() }
    private val manager by lazy { AppletScopeManager(this, appId) }
    /**
     * Starts with an empty list, so nothing shows until onResume assigns the list.
     */
    private val adapter by lazy {
        AppletScopeRVAdapter(appId, emptyList(), object : AppletScopeCheckCallback {
            // Writes the changed bean right away without reloading the list.
            override fun onCheckChanged(bean: AppletScopeBean) = manager.updateAppletScope(bean)
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.fin_applet_activity_applet_scope_manage)
        findViewById<NavigationBar>(R.id.navigationBar).setTitle(intent.getAppTitle().orEmpty())
        findViewById<RecyclerView>(R.id.recyclerView).adapter = adapter
        initStatusBar()
    }

    // The location screen changes statuses, so the list is read again each time this shows.
    override fun onResume() {
        super.onResume()
        adapter.list = manager.getAppletScopeList(true)
        adapter.notifyDataSetChanged()
    }
}
