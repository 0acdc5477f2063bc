/*
 * A 44dp bar that reads "Done" is built once and pinned to the bottom of the given layout. show
 * lifts the whole layout by the keyboard height through bottom padding and makes it visible, and
 * hide sets it to gone. Tapping the bar asks the page's text editor manager to hide the keyboard.
 */
package com.syvonix.lib.applet.page.components.input

import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.modules.ext.DimensionUtils
import com.syvonix.lib.applet.page.PageCore

// A "Done" bar right above the keyboard of a textarea; tapping it hides the keyboard.
class TextAreaConfirmBarManagerImpl(
    private val pageCore: PageCore,
    private val layout: FrameLayout
) : TextAreaConfirmBarManager {

    init {
        val padding = DimensionUtils.dpToPx(12, layout.context)
        val bar = TextView(layout.context).apply {
            setText(R.string.fin_applet_done)
            gravity = Gravity.END or Gravity.CENTER_VERTICAL
            setPadding(padding, 0, padding, 0)
            setBackgroundColor(Color.parseColor("#FFF7F7F7"))
            setOnClickListener { pageCore.textEditorManager.hideKeyboard() }
        }
        // Gravity.BOTTOM together with the bottom padding from show places the bar right on top of
        // the keyboard; for example, a padding of 800 px puts it 800 px above the bottom.
        layout.addView(bar, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, DimensionUtils.dpToPx(44, layout.context), Gravity.BOTTOM))
    }

    override fun show(keyboardHeight: Int) {
        layout.setPadding(0, 0, 0, keyboardHeight)
        layout.visibility = View.VISIBLE
    }

    override fun hide() {
        layout.visibility = View.GONE
    }

    /**
     * This returns the container layout, not the TextView bar.
     */
    override fun confirmBar(): View = layout
}
