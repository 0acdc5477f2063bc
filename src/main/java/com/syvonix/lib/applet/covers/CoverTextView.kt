/*
 * Cover showing the params content as text, with an optional color and font size taken from the
 * style.
 */
package com.syvonix.lib.applet.covers

import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import android.widget.FrameLayout
import android.widget.TextView
import com.syvonix.lib.applet.page.PageCore
import com.syvonix.lib.applet.page.components.coverview.model.CoverParams

class CoverTextView(
    context: Context,
    parent: FrameLayout,
    coverParams: CoverParams,
    pageCore: PageCore?,
    listener: Listener?
) : CoverView<CoverTextView>(context, parent, coverParams, listener) {

    private val textView by lazy { TextView(context).also { addView(it, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT) } }

    init {
        applyParams()
    }

    override fun applyParams() {
        super.applyParams()
        // Null content clears the text.
        textView.text = coverParams.content.orEmpty()
        // An unparsable color makes Color.parseColor throw. runCatching drops the exception, so
        // the previous color stays.
        coverParams.style?.color?.let { c -> runCatching { textView.setTextColor(Color.parseColor(c)) } }
        // fontSize is taken in dip units, matching the dp used for cover positions.
        coverParams.style?.fontSize?.let { textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, it) }
    }
}
