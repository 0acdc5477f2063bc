package com.syvonix.lib.applet.ui.components.picker.data

import android.app.Activity
import com.syvonix.lib.applet.ui.components.picker.model.LinkageItem

object LinkageDataFactory {

    // An item for a selection value ("2020", "05"), or null when it is no real value ("0000", "").
    fun largerThanMinValue(activity: Activity, value: String): LinkageItem? =
        value.takeIf { (it.toIntOrNull() ?: 0) > 0 }?.let { LinkageItem(it) }
}
