/*
 * Puts a view the caller already built into a dialog on the host activity. The dialog is full
 * width at the bottom of the screen and does not close on touches outside it.
 */
package com.syvonix.lib.applet.modules.applet_scope.ui

import android.app.Dialog
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.main.host.AppHost

/**
 * Bottom sheet showing the scope view the applet drew; ScopeApi saves the statuses it collected.
 */
class AppletScopeCustomDialog(host: AppHost, private val parentView: View) : Dialog(host.activity, R.style.FinCommonDialogTheme) {

    /**
     * The view is first removed from any earlier parent, because a view can have only one parent
     * and setContentView would otherwise throw.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        (parentView.parent as? ViewGroup)?.removeView(parentView)
        setContentView(parentView)
        setCanceledOnTouchOutside(false)
        window?.setLayout(WindowManager.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        window?.setGravity(Gravity.BOTTOM)
    }
}
