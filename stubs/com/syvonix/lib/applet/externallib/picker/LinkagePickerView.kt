// Small stand-in for the wheel picker library's LinkagePickerView: three linked wheels, each showing
// the children of the item selected in the wheel before it.
package com.syvonix.lib.applet.externallib.picker

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import com.syvonix.lib.applet.externallib.wheel.TextFormatter
import com.syvonix.lib.applet.externallib.wheel.WheelView
import com.syvonix.lib.applet.externallib.wheel.ArrayWheelAdapter
import com.syvonix.lib.applet.externallib.wheel.OnItemSelectedListener

interface LinkageProvider {
    fun code(): String
}

interface LinkageListener {
    fun children(item: LinkageProvider?): List<LinkageProvider>
}

class LinkagePickerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {

    val linkage1WheelView = WheelView(context)
    val linkage2WheelView = WheelView(context)
    val linkage3WheelView = WheelView(context)
    private val wheels = listOf(linkage1WheelView, linkage2WheelView, linkage3WheelView)
    private var linkageListener: LinkageListener? = null
    private var rootData = emptyList<LinkageProvider>()

    val linkage1SelectedItem get() = selected(0)
    val linkage2SelectedItem get() = selected(1)
    val linkage3SelectedItem get() = selected(2)

    var textFormatter: TextFormatter? = null
        set(value) { field = value; wheels.forEach { it.textFormatter = value } }
    var visibleItems = 7
        set(value) { field = value; wheels.forEach { it.visibleItems = value } }
    var textSize = 18f
        set(value) { field = value; wheels.forEach { it.textSize = value } }
    var isCurved = false
        set(value) { field = value; wheels.forEach { it.isCurved = value } }
    var normalTextColorRes = 0
        set(value) { field = value; wheels.forEach { it.normalTextColorRes = value } }
    var showDivider = false
        set(value) { field = value; wheels.forEach { it.showDivider = value } }
    var dividerHeight = 1f
        set(value) { field = value; wheels.forEach { it.dividerHeight = value } }
    var lineSpacing = 0f
        set(value) { field = value; wheels.forEach { it.lineSpacing = value } }

    init {
        wheels.forEachIndexed { i, wheel ->
            addView(wheel, LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f))
            if (i < 2) wheel.setOnItemSelectedListener(object : OnItemSelectedListener {
                override fun onItemSelected(wheelView: WheelView, adapter: ArrayWheelAdapter<*>, position: Int) = fill(i + 1)
            })
        }
    }

    private fun selected(index: Int) = wheels[index].selectedItem as? LinkageProvider

    private fun fill(index: Int) {
        for (i in index until wheels.size) {
            wheels[i].setData(linkageListener?.children(selected(i - 1)).orEmpty())
        }
    }

    /**
     * The stub's WheelView ignores this flag, so here it changes nothing, while the library's
     * wheels resize their text to fit.
     */
    fun setAutoFitTextSize(autoFit: Boolean) = wheels.forEach { it.setAutoFitTextSize(autoFit) }

    fun setSelectedTextColorRes(res: Int) = wheels.forEach { it.setSelectedTextColorRes(res) }

    fun setDividerColorRes(res: Int) = wheels.forEach { it.setDividerColorRes(res) }

    fun setData(data: List<LinkageProvider>, listener: LinkageListener) {
        linkageListener = listener
        rootData = data
        linkage1WheelView.setData(data)
        fill(1)
    }

    // Selects, column by column, the item whose code has the same number as the given one.
    fun selectItems(item1: LinkageProvider?, item2: LinkageProvider?, item3: LinkageProvider?, smooth: Boolean) {
        // smooth is ignored here: each column jumps straight to its item, whereas the library can
        // scroll to it with an animation.
        listOf(item1, item2, item3).forEachIndexed { i, item ->
            val number = item?.code()?.filter(Char::isDigit)?.toIntOrNull() ?: return@forEachIndexed
            val data = if (i == 0) rootData else linkageListener?.children(selected(i - 1)).orEmpty()
            val position = data.indexOfFirst { it.code().filter(Char::isDigit).toIntOrNull() == number }
            if (position >= 0) wheels[i].selectQuietly(position)
            if (i < 2) fill(i + 1)
        }
    }
}
