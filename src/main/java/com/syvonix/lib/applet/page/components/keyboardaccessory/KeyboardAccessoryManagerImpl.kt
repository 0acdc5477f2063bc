/*
 * Accessories are FrameLayouts kept in a map by inputId inside one shared layout. Insert replaces
 * any earlier accessory for the same id, update changes only the viewId tag and the height, and
 * remove takes the accessory out. When the keyboard shows for an input, show makes that input's
 * bar the only visible child and lifts it by the keyboard height.
 */
package com.syvonix.lib.applet.page.components.keyboardaccessory

import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import com.syvonix.lib.applet.api.apiFailString
import com.syvonix.lib.applet.api.apiOkString
import com.syvonix.lib.applet.modules.ext.DimensionUtils
import com.syvonix.lib.applet.page.PageCore
import org.json.JSONObject

/**
 * One bar per input, {inputId, viewId, position: {height}}, shown right above the keyboard while
 * that input is focused. It is tagged with viewId, so cover views name it as their parentId.
 */
class KeyboardAccessoryManagerImpl(
    private val pageCore: PageCore,
    private val layout: KeyboardAccessoryLayout
) : KeyboardAccessoryManager {

    private val accessories = HashMap<Long, FrameLayout>()

    private fun answer(callbackHandler: String?, result: String) {
        callbackHandler ?: return
        pageCore.invokeCallbackHandler(callbackHandler, result)
    }

    private fun FrameLayout.applyParams(params: JSONObject) {
        if (params.has("viewId")) tag = params.getString("viewId")
        params.optJSONObject("position")?.takeIf { it.has("height") }?.let {
            // The height is converted from dp to px. This relies on layoutParams already being
            // set, which holds because insert adds the view before it applies the params.
            layoutParams.height = DimensionUtils.dpToPx(it.getDouble("height"), context)
            requestLayout()
        }
    }

    override fun show(inputId: Long, keyboardHeight: Int): Boolean {
        val accessory = accessories[inputId] ?: return false
        // Every other accessory is set to gone, so at most one bar shows even if an earlier one
        // was never hidden.
        accessories.values.forEach { it.visibility = if (it === accessory) View.VISIBLE else View.GONE }
        (accessory.layoutParams as FrameLayout.LayoutParams).bottomMargin = keyboardHeight
        accessory.requestLayout()
        layout.visibility = View.VISIBLE
        return true
    }

    override fun hide(inputId: Long) {
        accessories[inputId]?.visibility = View.GONE
        // The whole layout is hidden even when the inputId has no accessory.
        layout.visibility = View.GONE
    }

    override fun get(inputId: Long): View? = accessories[inputId]

    override fun insertKeyboardAccessory(keyboardHeight: Int, params: String?, callbackHandler: String?) {
        val json = JSONObject(params ?: "{}")
        // A missing inputId becomes -1, and the accessory is still stored under -1.
        val inputId = json.optLong("inputId", -1L)
        // Any earlier accessory for the same input is taken out of the layout first.
        accessories.remove(inputId)?.let { layout.removeView(it) }
        // The accessory stays gone until show is called for its input.
        val accessory = FrameLayout(layout.context).apply { visibility = View.GONE }
        layout.addView(accessory, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM))
        accessory.applyParams(json)
        accessories[inputId] = accessory
        // If this input already has focus, the keyboard-show path runs again so that the new bar
        // appears now.
        if (pageCore.currentInputId == inputId) {
            pageCore.onKeyboardShow(inputId, keyboardHeight, false)
        }
        answer(callbackHandler, apiOkString("insertKeyboardAccessory"))
    }

    override fun updateKeyboardAccessory(params: String?, callbackHandler: String?) {
        val json = JSONObject(params ?: "{}")
        val accessory = accessories[json.optLong("inputId", -1L)]
            ?: return answer(callbackHandler, apiFailString("updateKeyboardAccessory", "accessory not found"))
        accessory.applyParams(json)
        answer(callbackHandler, apiOkString("updateKeyboardAccessory"))
    }

    override fun removeKeyboardAccessory(params: String?, callbackHandler: String?) {
        val accessory = accessories.remove(JSONObject(params ?: "{}").optLong("inputId", -1L))
            ?: return answer(callbackHandler, apiFailString("removeKeyboardAccessory", "accessory not found"))
        layout.removeView(accessory)
        answer(callbackHandler, apiOkString("removeKeyboardAccessory"))
    }

    override fun onDestroy() {
        // Everything is cleared without answering any callbacks.
        accessories.clear()
        layout.removeAllViews()
    }
}
