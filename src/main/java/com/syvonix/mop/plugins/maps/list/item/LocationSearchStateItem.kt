/*
 * Wraps a FooterAdapter.FooterState as a list item tied to the search state layout. Its shared
 * creator builds the StateViewHolder that renders the state code.
 */
package com.syvonix.mop.plugins.maps.list.item

import android.view.View
import com.syvonix.mop.plugins.maps.R
import com.syvonix.mop.plugins.maps.list.FooterAdapter
import com.syvonix.mop.plugins.maps.list.ListItem
import com.syvonix.mop.plugins.maps.list.ViewHolderCreator
import com.syvonix.mop.plugins.maps.list.BaseViewHolder
import com.syvonix.mop.plugins.maps.list.holder.StateViewHolder

class LocationSearchStateItem(data: FooterAdapter.FooterState) : ListItem<FooterAdapter.FooterState>(data) {

    override val layoutId: Int
        get() = R.layout.fin_mop_plugins_item_location_search_state

    override fun getCreator(): ViewHolderCreator<out BaseViewHolder<*>>? {
        return FooterCreator.creator
    }

    companion object FooterCreator {
        /**
         * Held in the companion, so every state item returns this same creator instance instead of
         * allocating one per item.
         */
        private val creator = object : ViewHolderCreator<StateViewHolder> {
            override fun create(view: View): StateViewHolder {
                return StateViewHolder(
                    view
                )
            }
        }
    }
}
