// Small stand-in for the wheel picker library's WheelView: draws the items around the selected one
// and moves the selection by dragging; `selectQuietly(position)` selects without notifying.
package com.syvonix.lib.applet.externallib.wheel

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.util.AttributeSet
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View

interface TextFormatter {
    fun formatText(item: Any?): String
}

class WheelView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    private val adapter = ArrayWheelAdapter<Any?>()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }
    private var listener: OnItemSelectedListener? = null
    private var selectedTextColor = 0xFF000000.toInt()
    private var dividerColor = 0xFFDDDDDD.toInt()
    private var downY = 0f
    private var downPosition = 0

    val onItemSelectedListener: OnItemSelectedListener? get() = listener
    var textFormatter: TextFormatter? = null
    var textSize = 18f
    /**
     * Only stored: onDraw always lays the items out flat, while the library's wheel draws them
     * bent like a drum when this is set.
     */
    var isCurved = false
    var normalTextColor = 0xFF999999.toInt()
    var normalTextColorRes: Int = 0
        set(value) { field = value; normalTextColor = context.getColor(value) }
    var visibleItems = 7
    var showDivider = false
    var dividerHeight = 1f
    var lineSpacing = 0f
    var selectedPosition = 0
        private set
    val selectedItem: Any? get() = adapter.getItem(selectedPosition)

    private val itemHeight get() = px(textSize + lineSpacing)

    private fun px(dp: Float) = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.displayMetrics)

    /**
     * Empty body: the flag is dropped, where the library's wheel shrinks item text to fit the
     * wheel's width.
     */
    fun setAutoFitTextSize(autoFit: Boolean) {}

    fun setSelectedTextColorRes(res: Int) { selectedTextColor = context.getColor(res) }

    fun setDividerColorRes(res: Int) { dividerColor = context.getColor(res) }

    fun setOnItemSelectedListener(l: OnItemSelectedListener?) { listener = l }

    fun setData(data: List<*>) {
        adapter.data = data
        selectedPosition = selectedPosition.coerceIn(0, maxOf(0, data.size - 1))
        invalidate()
    }

    fun selectQuietly(position: Int) {
        selectedPosition = position.coerceIn(0, maxOf(0, adapter.data.size - 1))
        invalidate()
    }

    fun select(position: Int) {
        val old = selectedPosition
        selectQuietly(position)
        if (old != selectedPosition) listener?.onItemSelected(this, adapter, selectedPosition)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(getDefaultSize(suggestedMinimumWidth, widthMeasureSpec), (itemHeight * visibleItems).toInt())
    }

    override fun onDraw(canvas: Canvas) {
        val center = height / 2f
        paint.textSize = px(textSize)
        for (offset in -visibleItems / 2..visibleItems / 2) {
            val item = adapter.getItem(selectedPosition + offset) ?: continue
            paint.color = if (offset == 0) selectedTextColor else normalTextColor
            val y = center + offset * itemHeight - (paint.descent() + paint.ascent()) / 2
            canvas.drawText(textFormatter?.formatText(item) ?: item.toString(), width / 2f, y, paint)
        }
        if (showDivider) {
            paint.color = dividerColor
            paint.strokeWidth = px(dividerHeight)
            canvas.drawLine(0f, center - itemHeight / 2, width.toFloat(), center - itemHeight / 2, paint)
            canvas.drawLine(0f, center + itemHeight / 2, width.toFloat(), center + itemHeight / 2, paint)
        }
    }

    /**
     * Dragging maps straight to a position, one item per itemHeight moved, with no fling or
     * settling scroll, unlike the library's wheel.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> { downY = event.y; downPosition = selectedPosition }
            MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP -> select(downPosition + ((downY - event.y) / itemHeight).toInt())
        }
        return true
    }
}
