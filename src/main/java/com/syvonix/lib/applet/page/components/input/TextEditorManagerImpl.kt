/*
 * Each show call creates a TextEditor with a new inputId, stores it in inputs, adds it to the
 * layout, focuses it, opens the keyboard and answers with that id. Update and remove find the
 * editor again by the inputId in their params. A global layout listener on the window compares the
 * keyboard height with the last height seen, so that only real openings and closings produce
 * events. The silent flag is shared by applyParams and the text watcher, so a value set by the
 * page is not reported back as typing.
 */
package com.syvonix.lib.applet.page.components.input

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.support.v4.app.FragmentActivity
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewTreeObserver
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import com.syvonix.lib.applet.api.apiFailString
import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.modules.ext.DimensionUtils
import com.syvonix.lib.applet.page.PageCore
import com.syvonix.lib.applet.utils.hideSoftInput
import com.syvonix.lib.applet.webpage.KeyboardUtils
import org.json.JSONObject

/**
 * Native EditTexts laid over the page's inputs, by page coordinates (CSS px = dp). Focus, input,
 * confirm, blur and line changes go to the page as onKeyboardShow, onKeyboardValueChange,
 * onKeyboardConfirm, onKeyboardComplete and onKeyboardLineChange, each with the inputId.
 */
class TextEditorManagerImpl(
    private val activity: FragmentActivity,
    private val pageCore: PageCore,
    private val layout: TextEditorsLayout
) : TextEditorManager {

    /**
     * inputId and showConfirmBar are fixed when the editor is created.
     */
    @SuppressLint("ViewConstructor")
    private class TextEditor(context: Context, val inputId: Long, val showConfirmBar: Boolean) : EditText(context)

    private val inputs = HashMap<Long, TextEditor>()
    /**
     * Ids start at 1 and only grow, so an id is never reused within this manager, and -1 stands
     * for no input.
     */
    private var nextInputId = 1L
    /**
     * The last keyboard height in pixels, used by the layout listener and by focus changes.
     */
    private var keyboardHeight = 0
    /**
     * This is true only while applyParams writes a value given by the page, which mutes
     * afterTextChanged.
     */
    private var silent = false

    // A keyboard that appears moves the accessory or confirm bar up; one that closes blurs the input.
    private val layoutListener = ViewTreeObserver.OnGlobalLayoutListener {
        // The listener does nothing unless one of this manager's editors has focus.
        val input = layout.findFocus() as? TextEditor ?: return@OnGlobalLayoutListener
        val height = pageCore.keyboardHeightProvider.currentKeyboardHeight()
        if (height == keyboardHeight) return@OnGlobalLayoutListener
        keyboardHeight = height
        // A height of 0 means the keyboard closed, so the input is blurred, and its focus listener
        // then sends onKeyboardComplete.
        if (height == 0) hideKeyboard() else keyboardShown(input)
    }

    init {
        activity.window.decorView.viewTreeObserver.addOnGlobalLayoutListener(layoutListener)
    }

    /**
     * Converts pixels to dp and truncates, so 800 px at density 2.75 gives 290.
     */
    private fun dp(px: Int) = (px / activity.resources.displayMetrics.density).toInt()

    private fun keyboardShown(input: TextEditor) {
        // The page gets the height in dp, while pageCore gets it in pixels.
        send("onKeyboardShow", input, JSONObject().put("height", dp(keyboardHeight)))
        pageCore.onKeyboardShow(input.inputId, keyboardHeight, input.showConfirmBar)
    }

    private fun send(event: String, input: TextEditor, data: JSONObject = JSONObject()) {
        // inputId is added to every payload, so callers pass only the fields of their own event.
        pageCore.sendToPageBridge(event, data.put("inputId", input.inputId).toString())
    }

    private fun answer(callbackHandler: String?, result: String) {
        // Without a handler, no answer is sent.
        callbackHandler ?: return
        pageCore.invokeCallbackHandler(callbackHandler, result)
    }

    private fun TextEditor.applyParams(params: JSONObject) {
        // Style values are in dp; getDouble throws a JSONException for a value that is not
        // numeric, and that exception leaves show or update.
        fun px(key: String, style: JSONObject) = DimensionUtils.dpToPx(style.getDouble(key), context)
        params.optJSONObject("style")?.let { style ->
            layoutParams = (layoutParams as? FrameLayout.LayoutParams ?: FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT)).apply {
                if (style.has("left")) leftMargin = px("left", style)
                if (style.has("top")) topMargin = px("top", style)
                if (style.has("width")) width = px("width", style)
                if (style.has("height")) height = px("height", style)
            }
            if (style.has("fontSize")) setTextSize(TypedValue.COMPLEX_UNIT_DIP, style.getDouble("fontSize").toFloat())
            // A color that cannot be parsed is ignored, and the previous color stays.
            if (style.has("color")) runCatching { setTextColor(Color.parseColor(style.getString("color"))) }
        }
        if (params.has("placeholder")) hint = params.getString("placeholder")
        if (params.has("maxLength")) {
            // This replaces all filters. For example, 10 caps the text at 10 characters, and 0 or
            // a negative value removes the limit.
            filters = params.getInt("maxLength").let { if (it > 0) arrayOf(InputFilter.LengthFilter(it)) else arrayOf() }
        }
        // password wins over type. A type other than "number" or "digit" leaves the current input
        // type alone, so a textarea keeps its multi-line flag.
        if (params.optBoolean("password")) {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
        } else when (params.optString("type")) {
            "number" -> inputType = InputType.TYPE_CLASS_NUMBER
            "digit" -> inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
        }
        if (params.has("value")) {
            silent = true
            setText(params.getString("value"))
            // The cursor moves to the end of the new text, and because silent is set, the watcher
            // sends nothing.
            setSelection(text.length)
            silent = false
        }
        // The cursor is clamped to the text, so a cursor of 50 on a 10-character text becomes 10.
        if (params.has("cursor")) setSelection(params.getInt("cursor").coerceIn(0, text.length))
    }

    private fun show(method: String, multiLine: Boolean, params: String?, callbackHandler: String?) {
        val json = JSONObject(params ?: "{}")
        // Only textareas can show the confirm bar, and they show it unless showConfirmBar is
        // false.
        val input = TextEditor(activity, nextInputId++, multiLine && json.optBoolean("showConfirmBar", true))
        // Removing the background and padding lines the text up with the box given in the style.
        input.background = null
        input.setPadding(0, 0, 0, 0)
        if (multiLine) {
            input.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
            input.gravity = Gravity.TOP or Gravity.START
        } else {
            input.setSingleLine()
            input.imeOptions = EditorInfo.IME_ACTION_DONE
            // The IME Done action sends the value and then blurs the input.
            input.setOnEditorActionListener { _, _, _ ->
                send("onKeyboardConfirm", input, JSONObject().put("value", input.text.toString()))
                hideKeyboard()
                true
            }
        }
        input.applyParams(json)
        input.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                // Typing reports the full value and the end of the selection as the cursor.
                if (!silent) {
                    send("onKeyboardValueChange", input, JSONObject().put("value", s.toString()).put("cursor", input.selectionEnd))
                }
            }
        })
        if (multiLine) {
            var lineCount = 0
            // Line changes are checked after each layout. Both the line count and its height in dp
            // are sent; for example, 3 lines of 60 px at density 3 give 60.
            input.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
                if (input.lineCount != lineCount) {
                    lineCount = input.lineCount
                    send("onKeyboardLineChange", input, JSONObject().put("lineCount", lineCount).put("height", dp(input.lineHeight * lineCount)))
                }
            }
        }
        input.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                // The height is read fresh on focus because the global listener reacts only to
                // changes. Storing it here also stops that listener from sending onKeyboardShow a
                // second time for the same height.
                keyboardHeight = pageCore.keyboardHeightProvider.currentKeyboardHeight()
                keyboardShown(input)
            } else {
                // On blur the final value is sent, the held keyboard is released and pageCore is
                // told the keyboard is hidden.
                send("onKeyboardComplete", input, JSONObject().put("value", input.text.toString()))
                pageCore.clearHoldKeyboard()
                pageCore.onKeyboardHide(input.inputId)
            }
        }
        inputs[input.inputId] = input
        // The editor is attached to the layout before requestFocus so that it can take focus.
        layout.addView(input)
        // holdKeyboard is false unless the params set it.
        pageCore.setHoldKeyboard(json.optBoolean("holdKeyboard"))
        input.requestFocus()
        KeyboardUtils.showKeyboard(activity)
        answer(callbackHandler, apiOk(method).put("inputId", input.inputId).toString())
    }

    private fun update(method: String, params: String?, callbackHandler: String?) {
        val json = JSONObject(params ?: "{}")
        // A missing inputId becomes -1, which is never assigned, so the call fails with "input not
        // found".
        val input = inputs[json.optLong("inputId", -1L)]
            ?: return answer(callbackHandler, apiFailString(method, "input not found"))
        input.applyParams(json)
        answer(callbackHandler, apiOk(method).toString())
    }

    private fun remove(method: String, params: String?, callbackHandler: String?) {
        val input = inputs.remove(JSONObject(params ?: "{}").optLong("inputId", -1L))
            ?: return answer(callbackHandler, apiFailString(method, "input not found"))
        // The soft keyboard is hidden only when the removed editor had focus.
        if (input.hasFocus()) hideSoftInput(activity)
        layout.removeView(input)
        answer(callbackHandler, apiOk(method).toString())
    }

    /**
     * Returns -1 when no editor in this layout has focus.
     */
    override fun currentInputId(): Long = (layout.findFocus() as? TextEditor)?.inputId ?: -1L

    /**
     * This reads any EditText that has focus in the activity, not only this manager's editors.
     */
    override fun selectedTextRange(): Pair<Int, Int>? =
        (activity.currentFocus as? EditText)?.let { it.selectionStart to it.selectionEnd }

    override fun onResume() {
    }

    override fun onPause() {
        hideKeyboard()
    }

    /**
     * hideKeyboard runs first, so the focused editor blurs and sends onKeyboardComplete before the
     * views are dropped; nextInputId is not reset.
     */
    override fun reset() {
        hideKeyboard()
        inputs.clear()
        layout.removeAllViews()
    }

    override fun onDestroy() {
        // The listener is removed before reset, so the window no longer calls into this manager.
        activity.window.decorView.viewTreeObserver.removeOnGlobalLayoutListener(layoutListener)
        reset()
    }

    override fun updateInput(params: String?, callbackHandler: String?) = update("updateInput", params, callbackHandler)

    override fun removeNativeInput(params: String?, callbackHandler: String?) =
        remove("removeNativeInput", params, callbackHandler)

    override fun updateNativeInput(params: String?, callbackHandler: String?) =
        update("updateNativeInput", params, callbackHandler)

    override fun showKeyboard(params: String?, callbackHandler: String?) =
        show("showKeyboard", false, params, callbackHandler)

    override fun hideKeyboard() {
        hideSoftInput(activity)
        // Clearing focus fires the focused editor's focus listener, which sends
        // onKeyboardComplete.
        layout.findFocus()?.clearFocus()
    }

    override fun showTextAreaKeyboard(params: String?, callbackHandler: String?) =
        show("textarea_showKeyboard", true, params, callbackHandler)

    override fun updateTextAreaInput(params: String?, callbackHandler: String?) =
        update("textarea_updateInput", params, callbackHandler)

    override fun removeNativeTextArea(params: String?, callbackHandler: String?) =
        remove("removeNativeTextArea", params, callbackHandler)

    override fun updateNativeTextArea(params: String?, callbackHandler: String?) =
        update("updateNativeTextArea", params, callbackHandler)
}
