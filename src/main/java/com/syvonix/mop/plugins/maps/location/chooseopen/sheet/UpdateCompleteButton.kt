/*
 * Enables or disables the complete button to match the enabled flag of the search list adapter's
 * state. If the list has no adapter, or its adapter is not a FooterAdapter, the button is left
 * unchanged.
 */
package com.syvonix.mop.plugins.maps.location.chooseopen.sheet

import android.support.v7.widget.RecyclerView
import android.widget.TextView
import com.syvonix.mop.plugins.maps.R
import com.syvonix.mop.plugins.maps.list.FooterAdapter
import com.syvonix.mop.plugins.maps.location.chooseopen.LocationActivity

internal object UpdateCompleteButton {
    fun updateCompleteButton(activity: LocationActivity) {
        val searchRv = activity.findViewById<RecyclerView>(R.id.searchRv)
        if (searchRv.adapter is FooterAdapter) {
            val adapter = searchRv.adapter as FooterAdapter
            val completeBtn = activity.findViewById<TextView>(R.id.completeBtn)
            completeBtn.isEnabled = adapter.state.isEnabled
        }
    }
}
