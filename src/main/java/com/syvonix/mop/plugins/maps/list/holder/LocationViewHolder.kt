/*
 * Binds one location search result row. It shows the name with keywords highlighted, the address,
 * and a check mark only while the adapter's selection holds this item.
 */
package com.syvonix.mop.plugins.maps.list.holder

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.syvonix.mop.plugins.maps.R
import com.syvonix.mop.plugins.maps.list.BaseViewHolder
import com.syvonix.mop.plugins.maps.list.ListAdapter
import com.syvonix.mop.plugins.maps.list.item.LocationSearchItem

class LocationViewHolder(v: View) : BaseViewHolder<LocationSearchItem>(v) {

    private val nameTv: TextView = itemView.findViewById(R.id.name)
    private val addressTv: TextView = itemView.findViewById(R.id.address)
    private val selectIv: ImageView = itemView.findViewById(R.id.select)

    override fun bindItem(context: Context, adapter: ListAdapter, delegate: LocationSearchItem, position: Int) {
        val locationInfo = delegate.data
        // The highlighted name comes from the item itself, so the colouring rules stay in
        // LocationSearchItem.
        nameTv.text = delegate.highlightKeyword(context)
        addressTv.text = locationInfo.address
        // Both branches set visibility because a recycled holder keeps the previous row's state.
        if (adapter.selection.isSelected(delegate)) {
            selectIv.visibility = View.VISIBLE
        } else {
            selectIv.visibility = View.GONE
        }
    }
}
