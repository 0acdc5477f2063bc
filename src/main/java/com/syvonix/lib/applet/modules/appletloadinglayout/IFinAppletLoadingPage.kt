/*
 * Contract for a loading page: its loading and failure layouts, plus attach-state listener
 * registration, which any View already offers.
 */
package com.syvonix.lib.applet.modules.appletloadinglayout

import android.view.View

interface IFinAppletLoadingPage {

    fun addOnAttachStateChangeListener(listener: View.OnAttachStateChangeListener)

    fun getLoadingLayout(): View

    fun getFailureLayout(): View
}
