/*
 * Shows each share target as an icon and a label in a RecyclerView. A tap on a row reports that
 * row's ShareAppletType to the Callback.
 */
package com.syvonix.mop.share.ui.adapter

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.syvonix.mop.share.R
import com.syvonix.mop.share.model.ShareAppletType

internal class ShareAppletRvAdapter(
    private val list: List<ShareAppletType>,
    private val callback: Callback
) : RecyclerView.Adapter<ShareAppletRvAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        // attachToRoot is false because the RecyclerView attaches the item view itself, while
        // parent still supplies the layout params.
        return ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.fin_item_share_applet, parent, false))
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val shareType = list[position]
        holder.icon.setImageResource(shareType.iconRes)
        holder.name.setText(shareType.nameRes)
        // The listener captures the bound item rather than the position, and each rebind replaces
        // it.
        holder.itemView.setOnClickListener {
            callback.onShareAppletTypeSelected(shareType)
        }
    }

    internal inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val icon: ImageView = itemView.findViewById(R.id.ivType)
        val name: TextView = itemView.findViewById(R.id.tvType)
    }

    internal interface Callback {

        fun onShareAppletTypeSelected(type: ShareAppletType)

    }
}
