/*
 * Jumps the activity's search results list back to its first row without animation, looking the
 * list up by id on each call.
 */
package com.syvonix.mop.plugins.maps.location.chooseopen.sheet

import android.support.v7.widget.RecyclerView
import com.syvonix.mop.plugins.maps.R
import com.syvonix.mop.plugins.maps.location.chooseopen.LocationActivity

internal object ScrollToTop {
    fun scrollToTop(activity: LocationActivity) {
        activity.findViewById<RecyclerView>(R.id.searchRv).scrollToPosition(0)
    }
}
