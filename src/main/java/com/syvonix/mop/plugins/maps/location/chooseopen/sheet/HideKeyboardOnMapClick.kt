package com.syvonix.mop.plugins.maps.location.chooseopen.sheet

import com.syvonix.mop.plugins.maps.util.keyboard.KeyboardUtils
import com.syvonix.mop.plugins.maps.location.chooseopen.LocationActivity

internal object HideKeyboardOnMapClick {
    /**
     * Same call as HideKeyboardOnCameraMove and HideKeyboardOnEmptyResults; changing one leaves the others
     * unchanged.
     */
    fun hideKeyboard(activity: LocationActivity) {
        KeyboardUtils.hideKeyboard(activity)
    }
}
