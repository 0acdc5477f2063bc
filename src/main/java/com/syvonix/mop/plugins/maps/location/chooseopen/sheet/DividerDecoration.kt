/*
 * Draws a thin line across the top edge of each visible row of a RecyclerView, inset on both
 * sides, over the item contents. The paint is configured once in init from a divider colour
 * resource, and onDrawOver reuses it for every row.
 */
package com.syvonix.mop.plugins.maps.location.chooseopen.sheet

import android.graphics.Canvas
import android.graphics.Paint
import android.support.v7.widget.RecyclerView
import com.syvonix.mop.plugins.maps.R

class DividerDecoration(
    recycler: RecyclerView
) : RecyclerView.ItemDecoration() {

    private val dividerPaint = Paint()
    /**
     * The 16dp side inset converted to pixels: a density of 2.0 gives 32px.
     */
    private val insetPx = (16f * recycler.resources.displayMetrics.density)

    init {
        dividerPaint.apply {
            isAntiAlias = true
            strokeWidth = 0.5f
            color = recycler.resources.getColor(R.color.fin_mop_plugins_color_divider)
        }
    }

    override fun onDrawOver(c: Canvas, parent: RecyclerView) {
        if (parent != null) {
            val count = parent.childCount
            for (i in 0 until count) {
                val child = parent.getChildAt(i)
                c?.drawLine(
                    child.left.toFloat() + insetPx, child.top.toFloat(),
                    child.right.toFloat() - insetPx, child.top.toFloat(), dividerPaint
                )
            }
        }
    }
}
