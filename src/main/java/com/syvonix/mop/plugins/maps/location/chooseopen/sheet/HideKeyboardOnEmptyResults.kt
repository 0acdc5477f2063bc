package com.syvonix.mop.plugins.maps.location.chooseopen.sheet

import com.syvonix.mop.plugins.maps.util.keyboard.KeyboardUtils
import com.syvonix.mop.plugins.maps.location.chooseopen.LocationActivity

internal object HideKeyboardOnEmptyResults {
    fun hideKeyboard(activity: LocationActivity) {
        // Same call as HideKeyboardOnCameraMove and HideKeyboardOnMapClick; changing one leaves the others
        // unchanged.
        KeyboardUtils.hideKeyboard(activity)
    }
}
