/*
 * Holds covers and is visible only while it has children: adding any child shows it, and removing
 * the last one hides it with GONE.
 */
package com.syvonix.lib.applet.covers

import android.content.Context
import android.view.View
import android.widget.FrameLayout

class CoversLayout(context: Context) : FrameLayout(context) {

    override fun onViewAdded(child: View?) {
        super.onViewAdded(child)
        visibility = View.VISIBLE
    }

    override fun onViewRemoved(child: View?) {
        super.onViewRemoved(child)
        if (childCount == 0) visibility = View.GONE
    }
}
