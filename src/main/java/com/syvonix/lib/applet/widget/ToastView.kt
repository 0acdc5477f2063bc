/*
 * Shows a centred dark text box over the page and hides it after the duration. Each show cancels
 * the pending hide before scheduling a new one, so repeated calls restart the timer.
 */
package com.syvonix.lib.applet.widget

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView
import com.syvonix.lib.applet.config.AppConfig
import org.json.JSONObject

// Page toast: data is {title, duration (ms, default 1500), mask}. A mask makes the view take the
// touches of the page while shown.
@SuppressLint("ViewConstructor")
class ToastView(context: Context, appConfig: AppConfig) : FrameLayout(context) {

    private val textView = TextView(context)
    private val hideRunnable = Runnable { visibility = GONE }

    init {
        visibility = GONE
        // 16 dp in pixels, truncated; e.g. at density 2.5 this is 40.
        val padding = (16 * resources.displayMetrics.density).toInt()
        textView.setPadding(padding, padding, padding, padding)
        textView.setTextColor(Color.WHITE)
        textView.setBackgroundColor(0xCC000000.toInt())
        addView(textView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
    }

    fun show(visible: Boolean, data: String?) {
        removeCallbacks(hideRunnable)
        // Null or empty data acts as {}, which means no title, no mask and 1500 ms; invalid JSON
        // throws JSONException.
        val json = if (data.isNullOrEmpty()) JSONObject() else JSONObject(data)
        textView.text = json.optString("title")
        isClickable = json.optBoolean("mask")
        visibility = if (visible) VISIBLE else GONE
        // The hide is scheduled even when visible is false.
        postDelayed(hideRunnable, json.optLong("duration", 1500L))
    }

    fun hide(event: String, data: String?) {
        removeCallbacks(hideRunnable)
        visibility = GONE
    }

    fun clearCallbacks() {
        removeCallbacks(hideRunnable)
    }
}
