/*
 * A frame with centred text that defaults to the "page not found" string; show makes it visible,
 * and any tap on it calls the registered Callback's onRetry.
 */
package com.syvonix.lib.applet.page.view

import android.annotation.SuppressLint
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.TextView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.main.host.Host

// Shown over a page that failed; a tap retries.
@SuppressLint("ViewConstructor")
class PageErrorView(host: Host) : FrameLayout(host.activity) {

    private var callback: Callback? = null

    private val textView = TextView(context)

    init {
        textView.setText(R.string.fin_applet_page_not_found)
        addView(textView, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        // With no callback set, the tap is ignored.
        setOnClickListener { callback?.onRetry() }
    }

    fun show(text: String?) {
        // Null text keeps whatever text was shown last, starting from the default; nothing in this
        // class hides the view again.
        text?.let { textView.text = it }
        visibility = VISIBLE
    }

    fun setCallback(callback: Callback?) {
        this.callback = callback
    }

    interface Callback {
        fun onRetry()
    }
}
