/*
 * Wraps a LocationInfo and its search keywords as a list item that uses the location search layout
 * and a LocationViewHolder. It also builds the highlighted name that the holder displays.
 */
package com.syvonix.mop.plugins.maps.list.item

import android.content.Context
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import com.syvonix.mop.plugins.maps.R
import com.syvonix.mop.plugins.maps.list.BaseViewHolder
import com.syvonix.mop.plugins.maps.list.ListItem
import com.syvonix.mop.plugins.maps.list.ViewHolderCreator
import com.syvonix.mop.plugins.maps.list.holder.LocationViewHolder
import com.syvonix.mop.plugins.maps.location.model.LocationInfo

class LocationSearchItem(data: LocationInfo, private val keywords: String) : ListItem<LocationInfo>(data) {

    override val layoutId: Int
        get() = R.layout.fin_mop_plugins_item_location_search

    override fun getCreator(): ViewHolderCreator<out BaseViewHolder<*>>? {
        return LocationCreator.creator
    }

    // Colours every occurrence of the keywords in the location name
    fun highlightKeyword(context: Context): CharSequence {
        // With an empty keyword, indexOf would return the same index with end equal to start, so
        // the loop would never advance.
        if (keywords.isEmpty()) {
            return data.name ?: ""
        }
        // A null name becomes an empty span, and the search below then returns -1 at once.
        val spanString = SpannableString(data.name ?: "")
        var index = 0
        do {
            // Matches are case-sensitive and non-overlapping. For example, with name "aaa" and
            // keyword "aa", only 0..2 is coloured, and the next search from 2 returns -1.
            index = data.name?.indexOf(keywords, index) ?: -1
            if (index >= 0) {
                val start = index
                val end = start + keywords.length
                val foregroundColorSpan =
                    ForegroundColorSpan(context.resources.getColor(R.color.fin_mop_plugins_color_text_span))
                spanString.setSpan(foregroundColorSpan, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                index = end
            }
        } while (index >= 0 && index < spanString.length)
        return spanString
    }

    companion object LocationCreator {
        /**
         * A single creator instance is shared by every LocationSearchItem.
         */
        private val creator = object : ViewHolderCreator<LocationViewHolder> {
            override fun create(view: View): LocationViewHolder {
                return LocationViewHolder(
                    view
                )
            }
        }
    }
}
