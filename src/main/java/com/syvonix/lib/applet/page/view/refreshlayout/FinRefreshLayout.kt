/*
 * Intercepts downward drags past touch slop, then moves the content by half the drag while the
 * header shows. On release it either starts a refresh or snaps back. The isRefreshing setter holds
 * the visual state, so setting it false ends a refresh. Calling setHeader before setContent keeps
 * the header behind the content.
 */
package com.syvonix.lib.applet.page.view.refreshlayout

import android.content.Context
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.FrameLayout

// Pull-to-refresh: while enabled, dragging the content down by more than the trigger distance
// starts a refresh. The header shows behind the content, which stays moved down while refreshing.
class FinRefreshLayout(context: Context) : FrameLayout(context) {

    private var header: View? = null
    private var content: View? = null
    private var onRefreshListener: OnRefreshListener? = null
    private var downY = 0f
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    /**
     * This is 64dp in pixels, for example 192 px at density 3.
     */
    private val triggerDistance = 64 * resources.displayMetrics.density

    /**
     * Setting true pins the content down by triggerDistance; setting false hides the header and
     * resets the offset.
     */
    var isRefreshing = false
        set(value) {
            field = value
            header?.visibility = if (value) VISIBLE else GONE
            content?.translationY = if (value) triggerDistance else 0f
        }

    fun setOnRefreshListener(listener: OnRefreshListener?) {
        onRefreshListener = listener
    }

    /**
     * FrameLayout draws later children on top, so a header added first stays behind the content.
     */
    fun setHeader(header: View) {
        this.header = header
        header.visibility = GONE
        addView(header, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL or Gravity.TOP))
    }

    fun setContent(content: View) {
        this.content = content
        addView(content, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> downY = ev.y
            // The gesture is taken only for downward moves beyond the slop, measured from
            // ACTION_DOWN, while the layout is enabled and not refreshing; smaller or upward moves
            // stay with the child.
            MotionEvent.ACTION_MOVE -> return isEnabled && !isRefreshing && ev.y - downY > touchSlop
        }
        return false
    }

    override fun onTouchEvent(ev: MotionEvent): Boolean {
        // The drag is halved and capped at twice triggerDistance. At density 3 the trigger is 192
        // px, so a 500 px drag (offset 250) refreshes and a 300 px drag (offset 150) does not.
        val offset = ((ev.y - downY) / 2).coerceIn(0f, triggerDistance * 2)
        when (ev.actionMasked) {
            MotionEvent.ACTION_MOVE -> {
                header?.visibility = VISIBLE
                content?.translationY = offset
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // ACTION_CANCEL never starts a refresh; a release short of the distance sets
                // isRefreshing false, which hides the header and snaps the content back.
                val start = ev.actionMasked == MotionEvent.ACTION_UP && offset >= triggerDistance
                isRefreshing = start
                if (start) {
                    onRefreshListener?.onRefresh(true)
                }
            }
        }
        // Once the layout has taken the gesture, it consumes every event of it.
        return true
    }

    interface OnRefreshListener {
        fun onRefresh(manual: Boolean)
    }
}
