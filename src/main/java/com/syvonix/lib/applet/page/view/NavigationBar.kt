/*
 * Builds a back icon and a title in code and stacks both, vertically centred, in a FrameLayout;
 * unless centred, the title sits 56dp from the left to clear the 48dp button.
 */
package com.syvonix.lib.applet.page.view

import android.app.Activity
import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.syvonix.lib.applet.modules.ext.dp

/**
 * Title bar of the SDK's own screens: a back button that finishes the activity and a title.
 */
class NavigationBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    private val back = ImageView(context).apply {
        setImageResource(android.R.drawable.ic_menu_revert)
        // The tap finishes only when the context is an Activity; otherwise it does nothing.
        setOnClickListener { (context as? Activity)?.finish() }
    }
    private val title = TextView(context).apply { textSize = 17f }

    init {
        addView(back, LayoutParams(context.dp(48), context.dp(48), Gravity.CENTER_VERTICAL))
        addView(title, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL).apply { leftMargin = context.dp(56) })
    }

    /**
     * Only the text changes; alignment set by an earlier setTitle(text, isCenter) is kept.
     */
    fun setTitle(text: CharSequence) {
        title.text = text
    }

    fun setTitle(text: CharSequence, isCenter: Boolean) {
        title.text = text
        // The cast holds because these are the params added in init. Centring drops the left
        // margin, so the title centres across the whole bar, including the button's area.
        title.layoutParams = (title.layoutParams as LayoutParams).apply {
            gravity = if (isCenter) Gravity.CENTER else Gravity.CENTER_VERTICAL
            leftMargin = if (isCenter) 0 else context.dp(56)
        }
    }

    fun setLeftButtonIcon(resId: Int) {
        back.setImageResource(resId)
    }
}
