/*
 * A FrameLayout that reports each configuration change to one listener as the new orientation
 * value.
 */
package com.syvonix.lib.applet.widget

import android.content.Context
import android.content.res.Configuration
import android.util.AttributeSet
import android.widget.FrameLayout

class OrientationListenLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    interface OnOrientationChangedListener {
        fun onOrientationChanged(orientation: Int)
    }

    private var listener: OnOrientationChangedListener? = null

    fun setOnOrientationChangedListener(listener: OnOrientationChangedListener) {
        this.listener = listener
    }

    /**
     * Runs only when the activity is not recreated for the change. The orientation is reported on
     * every configuration change, even when it stayed the same.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        listener?.onOrientationChanged(newConfig.orientation)
    }
}
