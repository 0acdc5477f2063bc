/*
 * Builds a multi-column picker with one wheel per inner list of levelModelList, added at equal
 * widths to the llWv row. Each wheel reports its selections to onColumnSelected with its column
 * index. The caller can respond by calling updateColumn to load fresh data into a dependent
 * column. Confirm hands back a JSONArray of selected indexes, one per visible wheel in column
 * order.
 */
package com.syvonix.lib.applet.picker.dialog

import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.externallib.wheel.WheelView
import com.syvonix.lib.applet.externallib.wheel.ArrayWheelAdapter
import com.syvonix.lib.applet.externallib.wheel.OnItemSelectedListener
import com.syvonix.lib.applet.ui.components.picker.formatter.WheelTextFormatter
import com.syvonix.lib.applet.ui.components.picker.model.LinkageItem
import com.syvonix.lib.applet.widget.OrientationListenLayout
import org.json.JSONArray

/**
 * selectedPosition must have at least as many entries as levelModelList has columns. initViews
 * reads it by column index, so a shorter list throws.
 */
class MultiPickerDialog(
        context: Context,
        private val levelModelList: List<List<LinkageItem>>,
        private var selectedPosition: List<Int>,
        private val title: String?,
        private val onColumnSelected: ((column: Int, position: Int) -> Unit)?,
        private val onCancel: (() -> Unit)?,
        // [列1选中索引, 列2选中索引]
        private val onConfirm: ((JSONArray) -> Unit)?
) : BasePickerDialog(context) {

    /**
     * Wheels are added in column order, so an index into this list is the same column number that
     * updateColumn and ColumnSelectedListener use.
     */
    private val wheelViewList = arrayListOf<WheelView>()

    override fun getLayoutRes(): Int {
        return R.layout.fin_applet_multiple_picker_dialog
    }

    override fun initViews() {
        setOnCancelListener {
            onCancel?.invoke()
        }

        requireViewById<OrientationListenLayout>(R.id.root).setOnOrientationChangedListener(this)

        levelModelList.forEachIndexed { index, items ->
            val wv = WheelView(context).apply {
                setAutoFitTextSize(true)
                // A width of 0 with weight 1 gives every column the same share of the row,
                // whatever the column count.
                val layoutParams = LinearLayout.LayoutParams(
                        0,
                        LinearLayout.LayoutParams.WRAP_CONTENT
                )
                layoutParams.weight = 1f
                setLayoutParams(layoutParams)
            }
            requireViewById<LinearLayout>(R.id.llWv).apply {
                addView(wv)
            }
            wheelViewList.add(wv)
            wv.textFormatter = WheelTextFormatter()
            wv.textSize = 18f
            wv.isCurved = true
            wv.setSelectedTextColorRes(R.color.fin_color_text_picker_auto)
            wv.normalTextColor = context.resources.getColor(R.color.fin_color_unselected_text_picker_auto)
            wv.visibleItems = 7
            wv.showDivider = true
            wv.setDividerColorRes(R.color.fin_color_divider_picker_auto)
            wv.dividerHeight = 0.5f
            wv.lineSpacing = 17f
            wv.setData(items)
            // select the initial position of this column
            wv.selectQuietly(selectedPosition[index])
            // The listener is attached only after the starting selection is applied.
            wv.setOnItemSelectedListener(ColumnSelectedListener(index, this))
        }

        if (!title.isNullOrEmpty()) {
            requireViewById<TextView>(R.id.tvTitle).text = title
            requireViewById<LinearLayout>(R.id.llTitle).visibility = View.VISIBLE
        } else {
            requireViewById<LinearLayout>(R.id.llTitle).visibility = View.GONE
        }

        requireViewById<Button>(R.id.btnCancel).setOnClickListener {
            cancel()
        }

        requireViewById<Button>(R.id.btnConfirm).setOnClickListener {
            // For example, with two visible columns at indexes 2 and 0, onConfirm receives [2,0].
            onConfirm?.invoke(JSONArray().apply {
                wheelViewList.forEach {
                    if (it.visibility == View.VISIBLE) {
                        put(it.selectedPosition)
                    }
                }
            })
            dismiss()
        }
    }

    /**
     * Replaces the items of one column and sets its selection, for example after onColumnSelected
     * reports a change in a parent column. column must be a valid index into wheelViewList.
     */
    fun updateColumn(column: Int, position: Int, data: MutableList<LinkageItem>) {
        wheelViewList[column].apply {
            // detach the listener so replacing the data does not report a selection
            val listener = onItemSelectedListener
            setOnItemSelectedListener(null)
            setData(data)
            selectQuietly(position)
            // The saved listener is put back, so selections the user makes later in this column
            // are reported again.
            setOnItemSelectedListener(listener)
        }
    }

    /**
     * Holds the dialog itself so it can reach the private onColumnSelected callback, which a
     * nested class may read.
     */
    class ColumnSelectedListener(
            private val column: Int,
            private val dialog: MultiPickerDialog) : OnItemSelectedListener {
        override fun onItemSelected(wheelView: WheelView, adapter: ArrayWheelAdapter<*>, position: Int) {
            dialog.onColumnSelected?.invoke(column, position)
        }
    }
}
