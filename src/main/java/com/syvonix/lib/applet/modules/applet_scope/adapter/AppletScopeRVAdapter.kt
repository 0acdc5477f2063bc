/*
 * Lists an applet's permission scopes in a RecyclerView using two row kinds. Ordinary scopes get a
 * switch that writes ALLOW or DISALLOW straight into the bean and then reports that bean through
 * the callback. Location scopes show a status label instead, and tapping the row opens the
 * location settings screen for appId. getItemViewType picks the row kind, and both
 * onCreateViewHolder and onBindViewHolder branch on it, so the three must stay in step.
 */
package com.syvonix.lib.applet.modules.applet_scope.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView

import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.main.startAppletScopeLocationSettingActivity
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.lib.applet.modules.applet_scope.callback.AppletScopeCheckCallback
import com.syvonix.lib.applet.modules.ext.parseResourceColor

class AppletScopeRVAdapter(
        private val appId: String,
        var list: List<AppletScopeBean>,
        val callback: AppletScopeCheckCallback
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        private const val VIEW_TYPE_NORMAL = 0
        private const val VIEW_TYPE_LOCATION = 1
    }

    override fun getItemViewType(position: Int): Int {
        val bean = list[position]
        // Foreground and background location scopes share one row layout and one settings screen.
        return if (bean.isLocationScope() || bean.isLocationBackgroundScope()) {
            VIEW_TYPE_LOCATION
        } else {
            VIEW_TYPE_NORMAL
        }
    }

    override fun getItemCount() = list.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (getItemViewType(position)) {
            VIEW_TYPE_NORMAL -> {
                // This cast holds only because onCreateViewHolder builds an AppletScopeViewHolder
                // for VIEW_TYPE_NORMAL.
                val vh = holder as AppletScopeViewHolder
                val bean = list[position]
                vh.tvDesc.text = bean.getScopeName(vh.itemView.context)
                // Recycled rows still carry the previous row's listener. Setting isChecked first
                // would fire it and flip another bean's status.
                vh.scopeSwitch.setOnCheckedChangeListener(null)
                vh.scopeSwitch.isChecked = bean.isAllow()
                vh.scopeSwitch.setOnCheckedChangeListener { _, isChecked ->
                    list[position].also {
                        if (isChecked) {
                            it.status = AppletScopeBean.Status.ALLOW
                        } else {
                            it.status = AppletScopeBean.Status.DISALLOW
                        }
                    }.also {
                        callback.onCheckChanged(it)
                    }
                }
            }
            VIEW_TYPE_LOCATION -> {
                holder.itemView.apply {
                    val bean = list[position]
                    // The first matching check wins. A bean that is neither disallowed, allowed
                    // while using nor allowed falls back to the "allow while using" label.
                    val resId = when {
                        bean.isDisallow() -> {
                            R.string.fin_applet_scope_location_disallow
                        }
                        bean.isAllowWhenUsing() -> {
                            R.string.fin_applet_scope_location_allow_using_short
                        }
                        bean.isAllow() -> {
                            R.string.fin_applet_scope_location_allow_short
                        }
                        else -> {
                            R.string.fin_applet_scope_location_allow_using_short
                        }
                    }
                    findViewById<TextView>(R.id.tvWhen).text =
                        context.getString(resId).parseResourceColor()
                    // Location scopes are edited on a separate settings screen
                    setOnClickListener {
                        context.startAppletScopeLocationSettingActivity(appId)
                    }
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // Any view type other than normal gets the location layout.
        return if (viewType == VIEW_TYPE_NORMAL) {
            AppletScopeViewHolder(
                inflater.inflate(R.layout.fin_applet_item_applet_scope, parent, false)
            )
        } else {
            val view = inflater.inflate(R.layout.fin_applet_item_applet_scope_location, parent, false)
            // An anonymous subclass is used because location rows look up their views by id on
            // itemView.
            object : RecyclerView.ViewHolder(view) {}
        }
    }
}
