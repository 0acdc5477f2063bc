/*
 * Looks up the row's description text and switch once, when the holder is created, so binding a
 * row reuses them without searching the view tree again.
 */
package com.syvonix.lib.applet.modules.applet_scope.adapter

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.CompoundButton
import android.widget.TextView
import com.syvonix.lib.applet.R

class AppletScopeViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    val tvDesc: TextView = itemView.findViewById(R.id.tvDesc)
    val scopeSwitch: CompoundButton = itemView.findViewById(R.id.scopeSwitch)
}
