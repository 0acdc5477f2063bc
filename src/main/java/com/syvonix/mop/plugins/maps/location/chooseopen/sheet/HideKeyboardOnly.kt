package com.syvonix.mop.plugins.maps.location.chooseopen.sheet

import com.syvonix.mop.plugins.maps.util.keyboard.KeyboardUtils
import com.syvonix.mop.plugins.maps.location.chooseopen.LocationActivity

internal object HideKeyboardOnly {
    fun hideKeyboard(activity: LocationActivity) {
        // Same call as HideKeyboardAction and HideKeyboardAction2; changing one leaves the others
        // unchanged.
        KeyboardUtils.hideKeyboard(activity)
    }
}
