package com.syvonix.mop.plugins.maps.location.chooseopen.sheet

import com.syvonix.mop.plugins.maps.util.keyboard.KeyboardUtils
import com.syvonix.mop.plugins.maps.location.chooseopen.LocationActivity

internal object HideSearchKeyboardAction {
    fun hideSearchKeyboard(activity: LocationActivity) {
        // Passes searchEdt rather than the activity, unlike the other keyboard-hiding objects.
        KeyboardUtils.hideKeyboard(activity.searchEdt)
    }
}
