/*
 * Holds a list index and, when run, jumps the activity's search results list to that row without
 * animation.
 */
package com.syvonix.mop.plugins.maps.location.chooseopen.sheet

import android.support.v7.widget.RecyclerView
import com.syvonix.mop.plugins.maps.R
import com.syvonix.mop.plugins.maps.location.chooseopen.LocationActivity

internal class ScrollToPositionAction(private val position: Int) {
    fun scrollToPosition(activity: LocationActivity) {
        activity.findViewById<RecyclerView>(R.id.searchRv).scrollToPosition(position)
    }
}
