// Stand-in for the namespaced BubbleLayout widget (not served here): a frame drawn as a rounded bubble with a centred arrow below.
package com.syvonix.mop.plugins.maps.widget.bubblelayout

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.widget.FrameLayout

class BubbleLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private var cornerRadius = 0F
    private var arrowHeight = 0F
    private var arrowPosition = 0F
    val arrowWidth = 12 * resources.displayMetrics.density

    init {
        setWillNotDraw(false)
    }

    fun setBubbleColor(color: Int) = invalidate().also { fill.color = color }
    fun setStrokeWidth(width: Float) = invalidate().also { stroke.strokeWidth = width }
    fun setStrokeColor(color: Int) = invalidate().also { stroke.color = color }
    fun setCornerRadius(radius: Int) = invalidate().also { cornerRadius = radius.toFloat() }
    fun setArrowPosition(position: Float) = invalidate().also { arrowPosition = position }
    fun setArrowHeight(height: Float) {
        arrowHeight = height
        setPadding(paddingLeft, paddingTop, paddingRight, height.toInt())
    }

    override fun onDraw(canvas: Canvas) {
        val bottom = height - arrowHeight
        val centre = width / 2F + arrowPosition - arrowWidth / 2
        val path = Path().apply {
            addRoundRect(RectF(0F, 0F, width.toFloat(), bottom), cornerRadius, cornerRadius, Path.Direction.CW)
            moveTo(centre - arrowWidth / 2, bottom)
            lineTo(centre, height.toFloat())
            lineTo(centre + arrowWidth / 2, bottom)
            close()
        }
        canvas.drawPath(path, fill)
        if (stroke.strokeWidth > 0) canvas.drawPath(path, stroke)
    }
}
