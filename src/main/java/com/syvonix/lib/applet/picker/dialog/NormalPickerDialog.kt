/*
 * Shows a single-wheel picker over a flat list of items. The wheel is styled and filled, the title
 * row is shown only for a non-empty title, and the buttons are wired up. The starting position is
 * applied last. Confirm returns the wheel's selected index, then dismisses. Cancel, whether by
 * button or by back, runs onCancel through the cancel listener.
 */
package com.syvonix.lib.applet.picker.dialog

import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.externallib.wheel.WheelView
import com.syvonix.lib.applet.ui.components.picker.formatter.WheelTextFormatter
import com.syvonix.lib.applet.ui.components.picker.model.LinkageItem
import com.syvonix.lib.applet.widget.OrientationListenLayout

class NormalPickerDialog(
    context: Context,
    private val levelModelList: List<LinkageItem>,
    private val selectedPosition: Int,
    private val title: String?,
    private val onCancel: (() -> Unit)?,
    private val onConfirm: ((position: Int) -> Unit)?
) : BasePickerDialog(context) {

    override fun getLayoutRes(): Int {
        return R.layout.fin_applet_normal_picker_dialog
    }

    override fun initViews() {
        setOnCancelListener {
            onCancel?.invoke()
        }

        requireViewById<OrientationListenLayout>(R.id.root).setOnOrientationChangedListener(this)

        // setData runs before the visual settings, and the starting position is applied only at
        // the end of initViews, once the wheel has its items.
        requireViewById<WheelView>(R.id.wv).apply {
            setAutoFitTextSize(true)
            textFormatter = WheelTextFormatter()
            setData(levelModelList)
            textSize = 18f
            isCurved = true
            setSelectedTextColorRes(R.color.fin_color_text_picker_auto)
            normalTextColorRes = R.color.fin_color_unselected_text_picker_auto
            visibleItems = 7
            showDivider = true
            setDividerColorRes(R.color.fin_color_divider_picker_auto)
            dividerHeight = 0.5f
            lineSpacing = 17f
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
            // The reported value is an index into levelModelList, not the item itself. dismiss
            // follows so that onCancel is not also triggered.
            onConfirm?.invoke(requireViewById<WheelView>(R.id.wv).selectedPosition)
            dismiss()
        }

        // select the initial position
        requireViewById<WheelView>(R.id.wv).selectQuietly(selectedPosition)
    }
}
