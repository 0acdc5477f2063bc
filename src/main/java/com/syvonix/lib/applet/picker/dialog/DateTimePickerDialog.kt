/*
 * Shows a date picker of up to three linked wheels (year, month, day) over the given linkage
 * items. The fields value chooses how many wheels are visible. Confirm reads each wheel's selected
 * code, strips the localized unit labels and passes year, month and day as strings before
 * dismissing. Cancel, whether by button or by back, goes through the dialog's cancel listener to
 * onCancel. The wheels are styled and given data first, and the starting selection is applied
 * last, after every listener is attached.
 */
package com.syvonix.lib.applet.picker.dialog

import android.app.Activity
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.externallib.picker.LinkagePickerView
import com.syvonix.lib.applet.ui.components.picker.data.LinkageDataFactory
import com.syvonix.lib.applet.ui.components.picker.formatter.LinkageTextFormatter
import com.syvonix.lib.applet.ui.components.picker.listener.DefaultLinkageListener
import com.syvonix.lib.applet.ui.components.picker.model.LinkageItem
import com.syvonix.lib.applet.widget.OrientationListenLayout

/**
 * selectedItem holds the starting year, month and day in that order. Each value goes through
 * LinkageDataFactory.largerThanMinValue before the wheels are set to it.
 */
class DateTimePickerDialog(
        private val activity: Activity,
        private val levelModelList: List<LinkageItem>,
        private val selectedItem: Triple<String, String, String>,
        private val fields: String,
        private val title: String?,
        private val onCancel: (() -> Unit)?,
        private val onConfirm: ((year: String, month: String, day: String) -> Unit)?
) : BasePickerDialog(activity) {
    override fun initViews() {
        setOnCancelListener {
            onCancel?.invoke()
        }

        requireViewById<OrientationListenLayout>(R.id.root).setOnOrientationChangedListener(this)

        requireViewById<LinkagePickerView>(R.id.lpv)
                .apply {
                    setAutoFitTextSize(true)
                    // Only the exact strings "year" and "month" hide wheels. Any other value shows
                    // all three, so both "day" and "" show year, month and day.
                    when (fields) {
                        "year" -> {
                            linkage1WheelView.visibility = View.VISIBLE
                            linkage2WheelView.visibility = View.GONE
                            linkage3WheelView.visibility = View.GONE
                        }
                        "month" -> {
                            linkage1WheelView.visibility = View.VISIBLE
                            linkage2WheelView.visibility = View.VISIBLE
                            linkage3WheelView.visibility = View.GONE
                        }
                        else -> {
                            linkage1WheelView.visibility = View.VISIBLE
                            linkage2WheelView.visibility = View.VISIBLE
                            linkage3WheelView.visibility = View.VISIBLE
                        }
                    }
                    // The formatter is given the activity, which it can use to reach localized
                    // resources when it renders items.
                    textFormatter = LinkageTextFormatter(activity)
                    // bind the linkage data together with its listener
                    setData(levelModelList, DefaultLinkageListener())
                    visibleItems = 7
                    textSize = 18f
                    isCurved = true
                    setSelectedTextColorRes(R.color.fin_color_text_picker_auto)
                    normalTextColorRes = R.color.fin_color_unselected_text_picker_auto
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
            // A wheel with no selected item gives a zero placeholder: "0000" for the year, "00"
            // for the month and day.
            val year = requireViewById<LinkagePickerView>(R.id.lpv).linkage1SelectedItem?.code() ?: "0000"
            val month = requireViewById<LinkagePickerView>(R.id.lpv).linkage2SelectedItem?.code() ?: "00"
            val day = requireViewById<LinkagePickerView>(R.id.lpv).linkage3SelectedItem?.code() ?: "00"
            // Every occurrence of the localized year, month and day label strings is removed from
            // the matching code before the callback receives it.
            onConfirm?.invoke(
                year.replace(context.getString(R.string.fin_time_picker_year), ""),
                month.replace(context.getString(R.string.fin_time_picker_month), ""),
                day.replace(context.getString(R.string.fin_time_picker_day), ""),
            )
            // dismiss, unlike cancel, does not run the cancel listener, so onCancel is not called
            // after a confirm.
            dismiss()
        }
        // select the initially chosen year, month and day
        requireViewById<LinkagePickerView>(R.id.lpv).selectItems(LinkageDataFactory.largerThanMinValue(activity, selectedItem.first),
                LinkageDataFactory.largerThanMinValue(activity, selectedItem.second),
                LinkageDataFactory.largerThanMinValue(activity, selectedItem.third),
                true)
    }

    override fun getLayoutRes(): Int {
        return R.layout.fin_applet_datetime_picker_dialog
    }
}
