/*
 * Cover scrolled vertically by dragging, with each move reported to the listener, and scrollTop
 * from params setting the offset after conversion from dp.
 */
package com.syvonix.lib.applet.covers

import android.content.Context
import android.view.MotionEvent
import android.widget.FrameLayout
import com.syvonix.lib.applet.modules.ext.DimensionUtils
import com.syvonix.lib.applet.page.components.coverview.model.CoverParams

class CoverScrollView(
    context: Context,
    parent: FrameLayout,
    coverParams: CoverParams,
    private val listener: Listener?
) : CoverView<CoverScrollView>(context, parent, coverParams, listener) {

    interface Listener : CoverView.Listener {
        fun onCoverScroll(cover: CoverView<out Cover>, event: MotionEvent)
    }

    private var lastY = 0f

    init {
        applyParams()
    }

    override fun applyParams() {
        super.applyParams()
        coverParams.scrollTop?.let { scrollY = DimensionUtils.dpToPx(it, context) }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> lastY = event.y
            MotionEvent.ACTION_MOVE -> {
                // A finger moving from y 300 to y 280 adds 20 to scrollY, and the result is
                // clamped at 0 only.
                scrollY = maxOf(0, scrollY + (lastY - event.y).toInt())
                lastY = event.y
                listener?.onCoverScroll(this, event)
                // Moves are consumed here, while DOWN and UP go to CoverView. CoverView returns
                // false without a listener, so in that case no MOVE arrives.
                return true
            }
        }
        return super.onTouchEvent(event)
    }
}
