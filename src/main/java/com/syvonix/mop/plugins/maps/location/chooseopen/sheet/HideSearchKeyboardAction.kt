/*
 * Hides the soft keyboard by passing the activity's search field, rather than the activity itself,
 * to KeyboardUtils.
 */
package com.syvonix.mop.plugins.maps.location.chooseopen.sheet

import com.syvonix.mop.plugins.maps.util.keyboard.KeyboardUtils
import com.syvonix.mop.plugins.maps.location.chooseopen.LocationActivity
import kotlinx.android.synthetic.main.fin_mop_plugins_activity_location_choose.*

internal object HideSearchKeyboardAction {
    fun hideSearchKeyboard(activity: LocationActivity) {
        KeyboardUtils.hideKeyboard(activity.searchEdt)
    }
}
