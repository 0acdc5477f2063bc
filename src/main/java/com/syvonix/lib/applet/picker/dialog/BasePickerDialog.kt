/*
 * Supplies the shared frame for the picker dialogs: a themed dialog that sits at the bottom of the
 * screen at full width and whose layout is chosen by each subclass. On creation the layout from
 * getLayoutRes is inflated first, then initViews wires it up. The status bar style is reapplied
 * whenever the window gains focus or a registered layout reports an orientation change.
 */
package com.syvonix.lib.applet.picker.dialog

import android.app.Dialog
import android.content.Context
import android.os.Bundle
import android.support.annotation.LayoutRes
import android.view.Gravity
import android.view.ViewGroup
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.main.StatusBarStyle
import com.syvonix.lib.applet.modules.ext.updateStatusBar
import com.syvonix.lib.applet.widget.OrientationListenLayout

abstract class BasePickerDialog(context: Context) : Dialog(context, R.style.FinCommonDialogTheme), OrientationListenLayout.OnOrientationChangedListener {

    private fun inflateLayout() {
        setContentView(getLayoutRes())
    }

    @LayoutRes
    abstract fun getLayoutRes(): Int

    abstract fun initViews()

    /**
     * Inflation must come before initViews, because subclasses look up their views with
     * requireViewById, which fails on a dialog with no content.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        inflateLayout()
        initViews()
    }

    /**
     * The orientation value is ignored; every call reapplies the default status bar style to this
     * dialog's window.
     */
    override fun onOrientationChanged(orientation: Int) {
        window?.apply {
            updateStatusBar(this@BasePickerDialog.context, StatusBarStyle.defaultStyle(), null, -1, false)
        }
    }

    override fun onStart() {
        super.onStart()
        window?.apply {
            // Done in onStart so the width and gravity are set once the window exists, making the
            // dialog a bottom sheet.
            setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setGravity(Gravity.BOTTOM)
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            // Gaining focus is treated as an orientation change, so the status bar is restyled
            // when the dialog is first shown and each time it regains focus.
            onOrientationChanged(context.resources.configuration.orientation)
        }
    }
}
