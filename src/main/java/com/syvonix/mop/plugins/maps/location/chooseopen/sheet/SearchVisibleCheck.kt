/*
 * Reports whether the search layout is shown; only VISIBLE returns true, so INVISIBLE and GONE
 * both count as hidden.
 */
package com.syvonix.mop.plugins.maps.location.chooseopen.sheet

import android.view.View
import android.widget.LinearLayout
import com.syvonix.mop.plugins.maps.R
import com.syvonix.mop.plugins.maps.location.chooseopen.LocationActivity

internal object SearchVisibleCheck {
    fun isSearchVisible(activity: LocationActivity): Boolean =
        activity.findViewById<LinearLayout>(R.id.searchLayout).visibility == View.VISIBLE
}
