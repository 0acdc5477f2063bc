package com.syvonix.lib.applet.page.components.picker.helper

import android.app.Activity
import android.content.Context
import com.syvonix.lib.applet.api.apiFailString
import com.syvonix.lib.applet.page.PageCore
import org.json.JSONArray

// The picker dialogs are not joined yet: every picker answers fail and region data is empty.
object PickerHelper {

    private fun unsupported(method: String, callbackHandler: String?, pageCore: PageCore) {
        pageCore.invokeCallbackHandler(callbackHandler, apiFailString(method, "not supported"))
    }

    fun showPicker(context: Context, params: String?, callbackHandler: String?, pageCore: PageCore) =
        unsupported("showPickerView", callbackHandler, pageCore)

    fun showMultiSelectorPicker(context: Context, params: String?, callbackHandler: String?, pageCore: PageCore) =
        unsupported("showMultiPickerView", callbackHandler, pageCore)

    fun showRegionPicker(context: Context, params: String?, callbackHandler: String?, pageCore: PageCore) =
        unsupported("showMultiPickerView", callbackHandler, pageCore)

    fun updateMultiPicker(context: Context, params: String?, callbackHandler: String?, pageCore: PageCore) =
        unsupported("updateMultiPickerView", callbackHandler, pageCore)

    fun showTimePicker(context: Context, params: String?, callbackHandler: String?, pageCore: PageCore) =
        unsupported("showDatePickerView", callbackHandler, pageCore)

    fun showDatePicker(activity: Activity, params: String?, callbackHandler: String?, pageCore: PageCore) =
        unsupported("showDatePickerView", callbackHandler, pageCore)

    // Region data and its type.
    fun getRegionData(context: Context, params: String?): Pair<JSONArray, String> = JSONArray() to ""
}
