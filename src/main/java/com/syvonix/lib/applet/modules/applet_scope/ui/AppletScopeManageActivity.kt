/*
 * Shows one row per applet that the client's usedApplets list returns, each with its icon, name
 * and a summary of its scopes read through AppletScopeManager. onCreate applies dark mode and
 * orientation, inflates the layout, styles the navigation bar from an optional JSON config passed
 * in the intent, shows an empty message when there are no applets, and hands the list to
 * ScopeAdapter. Tapping a row opens either a custom settings page from a handler class named in
 * the client config or the built-in scope settings screen. Icons load asynchronously and each
 * result is matched to its row through the view's tag.
 */
package com.syvonix.lib.applet.modules.applet_scope.ui

import android.graphics.Bitmap
import android.graphics.Rect
import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.db.entity.FinApplet
import com.makeramen.roundedimageview.RoundedImageView
import com.syvonix.lib.applet.main.startAppletScopeSettingActivity
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.config.AppletScopeManagerConfig
import com.syvonix.lib.applet.modules.base.BaseActivity
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.ext.AppletTextUtils
import com.syvonix.lib.applet.modules.ext.dp2px
import com.syvonix.lib.applet.modules.ext.runOnUiThread
import com.syvonix.lib.applet.modules.imageloader.BitmapCallback
import com.syvonix.lib.applet.modules.imageloader.ImageLoader
import com.syvonix.lib.applet.page.view.NavigationBar
import com.syvonix.lib.applet.sdk.api.IScopeSettingHandler
import com.syvonix.lib.applet.utils.OrientationUtil
import com.syvonix.lib.applet.utils.ThemeModeUtil

class AppletScopeManageActivity : BaseActivity() {

    companion object {
        /**
         * Intent extra key whose string value is an AppletScopeManagerConfig in JSON, parsed with
         * gSon only when the extra is present.
         */
        const val KEY_CONFIG = "config"
    }

    /**
     * The default title is set first; a config can then replace the back icon and set the title
     * again with its centering flag, and any config field left null keeps the default.
     */
    private fun initNavigationBar() {
        findViewById<NavigationBar>(R.id.navigationBar).apply {
            setTitle(AppletTextUtils.getText(getString(R.string.fin_applet_scope_manage)))
            if (intent.hasExtra(KEY_CONFIG)) {
                val config = gSon.fromJson(
                    intent.getStringExtra(KEY_CONFIG),
                    AppletScopeManagerConfig::class.java
                )
                config.backImageRes?.let {
                    findViewById<NavigationBar>(R.id.navigationBar).setLeftButtonIcon(
                        it
                    )
                }

                config.isCenterTitle?.let {
                    findViewById<NavigationBar>(R.id.navigationBar).setTitle(
                        AppletTextUtils.getText(getString(R.string.fin_applet_scope_manage)), it
                    )
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ThemeModeUtil.configActivityDarkMode(
            this,
            FinAppClient.finAppConfig?.uiConfig
        )
        OrientationUtil.configOrientation(this)

        setContentView(R.layout.fin_applet_activity_applet_scope_manage)

        initNavigationBar()

        // tvEmpty is only made visible here, and the adapter below is attached either way, so an
        // empty list gives zero rows plus the message.
        val appletList = FinAppClient.appletApiManager.usedApplets
        if (appletList.isEmpty()) {
            findViewById<TextView>(R.id.tvEmpty).apply {
                visibility = View.VISIBLE
                text = AppletTextUtils.getText(getString(R.string.fin_applet_scope_manage_empty))
            }
        }

        findViewById<RecyclerView>(R.id.recyclerView).apply {
            adapter = ScopeAdapter(appletList)
            addItemDecoration(object : RecyclerView.ItemDecoration() {
                override fun getItemOffsets(
                    outRect: Rect,
                    view: View,
                    parent: RecyclerView,
                    state: RecyclerView.State
                ) {
                    // Every row gets only a 1 dp bottom offset, which leaves a thin gap between
                    // rows.
                    outRect.set(0, 0, 0, this@AppletScopeManageActivity.dp2px(1))
                }
            })
        }

        initStatusBar()
    }

    /**
     * Rows are built from the given list, and each row's scope list is fetched again on every bind
     * rather than cached.
     */
    class ScopeAdapter(val applets: List<FinApplet>) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): RecyclerView.ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.fin_applet_item_scope_manage, parent, false)
            // An anonymous holder keeps no view references, so the row's views are looked up by id
            // on each bind.
            return object : RecyclerView.ViewHolder(view) {}
        }

        override fun getItemCount() = applets.size

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val context = holder.itemView.context
            val applet = applets[position]
            val itemList =
                AppletScopeManager(context, applet.id).getAppletScopeList(true)

            // 头像 名称
            with(holder.itemView) {
                // A recycled row drops the icon of the applet it showed before; the tag marks the
                // icon this row now waits for, so a load for an earlier applet is ignored.
                findViewById<RoundedImageView>(R.id.riv).apply {
                    setImageDrawable(null)
                    tag = applet.icon
                }
                ImageLoader.get(context)
                    .load(applet.icon, object : BitmapCallback {
                        override fun onLoadSuccess(r: Bitmap) {
                            context.runOnUiThread {
                                findViewById<RoundedImageView>(R.id.riv).takeIf { it.tag == applet.icon }?.setImageBitmap(r)
                            }
                        }

                        // A failed load leaves the icon empty, because it was cleared before
                        // loading began.
                        override fun onLoadFailure() {
                        }
                    })
                findViewById<TextView>(R.id.tvName).text = applet.name

                // A row shows at most four scope names joined by "、": six scopes show the first
                // four names plus fin_applet_other_count formatted with 2, three scopes show three
                // names with no suffix, and none shows the unused text.
                findViewById<TextView>(R.id.tvScope).text = if (itemList.isEmpty()) {
                    context.getString(R.string.fin_applet_applet_scope_unused)
                } else {
                    itemList.take(4).map {
                        it.getScopeName(context)
                    }.joinToString("、") +
                            if (itemList.size > 4) context.getString(
                                R.string.fin_applet_other_count,
                                itemList.size - 4
                            ) else ""
                }

                // The handler class name is read at tap time, and an empty string is passed to
                // getInstance when none is configured.
                setOnClickListener {
                    val clz =
                        FinAppClient.finAppConfig?.scopeSettingHandlerClass ?: ""
                    val scopeSettingHandler: IScopeSettingHandler? =
                        IScopeSettingHandler.getInstance(clz)
                    // The custom page opens only when a handler instance exists and returns true
                    // for this applet; otherwise the built-in scope settings activity opens with
                    // the applet's id and name.
                    if (scopeSettingHandler != null && scopeSettingHandler.customizeSettingPageOnAppletInfo(
                            applet
                        )
                    ) {
                        scopeSettingHandler.openCustomizeSettingPage(context, applet)
                    } else {
                        context.startAppletScopeSettingActivity(applet.id, applet.name)
                    }
                }
            }
        }
    }
}
