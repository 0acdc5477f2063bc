/*
 * Loading screen with two child layouts, one for loading and one for failure. showFailure hides
 * the first, writes the reason into the second and shows it.
 */
package com.syvonix.lib.applet.modules.appletloadinglayout

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.syvonix.lib.applet.R

/**
 * The page shown while an applet loads; its failure layout shows why a load failed.
 */
class FinAppletLoadingPage(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs), IFinAppletLoadingPage {

    /**
     * Each getter looks the view up by id on every call, so the inflated content must contain
     * these ids.
     */
    override fun getLoadingLayout(): View = findViewById(R.id.fin_applet_loading_layout)

    override fun getFailureLayout(): View = findViewById(R.id.fin_applet_failure_layout)

    fun showFailure(message: String) {
        // The failure view must be a TextView, or this cast throws.
        getLoadingLayout().visibility = View.GONE
        (getFailureLayout() as TextView).text = message
        getFailureLayout().visibility = View.VISIBLE
    }
}
