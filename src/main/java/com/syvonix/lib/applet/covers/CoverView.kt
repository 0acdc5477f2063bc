/*
 * Declares the cover contract. CoversBridge lists insert, update and remove operations for image,
 * text and scroll covers, each taking a param string and a callback id, plus event hooks and
 * success and failure notices. CoverView is the shared base: it joins its parent on construction,
 * merges partial updates into its params and re-applies them to layout, background, alpha and
 * visibility.
 */
package com.syvonix.lib.applet.covers

import android.content.Context
import android.graphics.Color
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import com.syvonix.lib.applet.modules.ext.DimensionUtils
import com.syvonix.lib.applet.page.components.coverview.model.CoverParams

/**
 * Marker type used as the bound of CoverView's type parameter.
 */
interface Cover

interface CoversBridge {
    fun insertImageView(param: String?, callback: String?)
    fun updateImageView(param: String?, callback: String?)
    fun removeImageView(param: String?, callback: String?)
    fun insertTextView(param: String?, callback: String?)
    fun updateTextView(param: String?, callback: String?)
    fun removeTextView(param: String?, callback: String?)
    fun insertScrollView(param: String?, callback: String?)
    fun updateScrollView(param: String?, callback: String?)
    fun removeScrollView(param: String?, callback: String?)
    fun insertCover(param: String?, callback: String?, methodName: String, constructor: (FrameLayout, CoverParams) -> Unit)
    fun updateCover(param: String?, callback: String?, methodName: String)
    fun removeCover(param: String?, callback: String?, methodName: String)
    fun animateCover(param: String?, callback: String?)
    fun onCoverTap(cover: CoverView<out Cover>, event: MotionEvent)
    fun onCoverScroll(cover: CoverView<out Cover>, event: MotionEvent)
    fun onCoverImageLoad(coverImage: CoverImageView, width: Int, height: Int)
    fun notifySuccess(callback: String?, methodName: String)
    fun notifyFailure(callback: String?, methodName: String)
}

// A cover placed by page coordinates (CSS px = dp) into its parent, found there by its viewId tag;
// subclasses apply the params at the end of their own init.
abstract class CoverView<T : Cover>(
    context: Context,
    parent: FrameLayout,
    var coverParams: CoverParams,
    private val tapListener: Listener?
) : FrameLayout(context), Cover {

    interface Listener {
        fun onCoverTap(cover: CoverView<out Cover>, event: MotionEvent)
    }

    init {
        tag = coverParams.viewId
        // The view starts at 0x0, and applyParams sizes and places it once a position arrives.
        parent.addView(this, LayoutParams(0, 0))
    }

    fun updateParams(params: CoverParams) {
        // Null fields in the update keep their old values, so an update with only hide = true
        // leaves position, style and content as they were. A field can't be set back to null this
        // way.
        coverParams = coverParams.copy(
            hide = params.hide ?: coverParams.hide,
            position = params.position ?: coverParams.position,
            style = params.style ?: coverParams.style,
            content = params.content ?: coverParams.content,
            iconPath = params.iconPath ?: coverParams.iconPath,
            scrollTop = params.scrollTop ?: coverParams.scrollTop
        )
        applyParams()
    }

    protected open fun applyParams() {
        val p = coverParams
        // A missing dimension counts as 0 dp.
        fun px(v: Float?) = DimensionUtils.dpToPx(v ?: 0f, context)
        p.position?.let {
            // Reuses the LayoutParams given at addView, and assigning layoutParams requests a new
            // layout.
            layoutParams = (layoutParams as? LayoutParams ?: LayoutParams(0, 0)).apply {
                width = px(it.width)
                height = px(it.height)
                leftMargin = px(it.left)
                topMargin = px(it.top)
            }
        }
        p.style?.bgColor?.let { c -> runCatching { setBackgroundColor(Color.parseColor(c)) } }
        p.style?.opacity?.let { alpha = it }
        // A hide value of null or false shows the cover, and GONE also takes it out of layout.
        visibility = if (p.hide == true) View.GONE else View.VISIBLE
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Without a listener, touches are not consumed, so they reach the views below the cover.
        if (tapListener == null) return false
        // Only UP fires a tap. Returning true on DOWN keeps the rest of the gesture coming to this
        // view.
        if (event.actionMasked == MotionEvent.ACTION_UP) tapListener.onCoverTap(this, event)
        return true
    }
}
