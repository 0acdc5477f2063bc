/*
 * Binds the search footer row from a FooterState code. It chooses which of the message and
 * progress views are visible, then resizes the row depending on whether the adapter has any data
 * rows. The two paths reset the same properties, so a holder can move between them safely.
 */
package com.syvonix.mop.plugins.maps.list.holder

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import com.syvonix.mop.plugins.maps.R
import com.syvonix.mop.plugins.maps.list.BaseViewHolder
import com.syvonix.mop.plugins.maps.list.ListAdapter
import com.syvonix.mop.plugins.maps.list.item.LocationSearchStateItem
import com.syvonix.mop.plugins.maps.common.util.DensityUtils

class StateViewHolder(v: View) : BaseViewHolder<LocationSearchStateItem>(v) {

    private val messageTv: TextView = itemView.findViewById(R.id.stateErrorOrEmpty)
    private val loadingIv: ProgressBar = itemView.findViewById(R.id.stateLoading)

    override fun bindItem(context: Context, adapter: ListAdapter, delegate: LocationSearchStateItem, position: Int) {
        val footer = delegate.data
        val state = footer.state
        // 1 shows the progress bar, 3 shows the "not found" message
        val visibilities = when (state) {
            1 -> {
                messageTv.text = ""
                Pair(View.GONE, View.VISIBLE)
            }
            // State 2 shows the message view with empty text, so it only reserves the view's
            // space.
            2 -> {
                messageTv.text = ""
                Pair(View.VISIBLE, View.GONE)
            }
            3 -> {
                messageTv.setText(R.string.fin_mop_plugin_poi_not_found)
                Pair(View.VISIBLE, View.GONE)
            }
            else -> {
                // Unknown codes hide both views, and the text is still cleared so no stale message
                // remains.
                messageTv.text = ""
                Pair(View.GONE, View.GONE)
            }
        }
        // The pair's first value applies to the message view and the second to the progress bar.
        messageTv.visibility = visibilities.first
        loadingIv.visibility = visibilities.second
        // Without any data rows the footer fills the whole list
        if (adapter.dataCount == 0) {
            // MATCH_PARENT stretches the footer to the list's height. The 40dp and 80dp top
            // margins then position the message and spinner.
            itemView.layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT
            itemView.setPadding(0, 0, 0, 0)
            (messageTv.layoutParams as ViewGroup.MarginLayoutParams).topMargin =
                DensityUtils.dp2px(context, 40)
            (loadingIv.layoutParams as ViewGroup.MarginLayoutParams).topMargin =
                DensityUtils.dp2px(context, 80)
        } else {
            // Height, padding and margins are all reset here because the holder may previously
            // have been bound in the empty layout.
            itemView.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
            itemView.setPadding(
                0,
                DensityUtils.dp2px(context, 16),
                0,
                DensityUtils.dp2px(context, 16)
            )
            (messageTv.layoutParams as ViewGroup.MarginLayoutParams).topMargin = 0
            (loadingIv.layoutParams as ViewGroup.MarginLayoutParams).topMargin = 0
        }
        // The layout params were changed in place, so a new layout pass is needed for them to take
        // effect.
        itemView.requestLayout()
    }
}
