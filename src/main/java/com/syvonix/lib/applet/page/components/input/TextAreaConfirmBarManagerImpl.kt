package com.syvonix.lib.applet.page.components.input

import android.view.View
import android.widget.FrameLayout
import com.syvonix.lib.applet.page.PageCore

class TextAreaConfirmBarManagerImpl(
    pageCore: PageCore,
    private val layout: FrameLayout
) : TextAreaConfirmBarManager {

    override fun show(keyboardHeight: Int) {
        layout.setPadding(0, 0, 0, keyboardHeight)
        layout.visibility = View.VISIBLE
    }

    override fun hide() {
        layout.visibility = View.GONE
    }

    override fun confirmBar(): View = layout
}
