/*
 * Bottom-sheet dialog with one text row per menu item, reporting show, selection and dismissal to
 * an optional listener. The Builder collects the items and the listener, and show() builds and
 * displays the dialog.
 */
package com.syvonix.lib.applet.externallib.bottomsheet

import android.content.Context
import android.support.design.widget.BottomSheetDialog
import android.view.MenuItem
import android.widget.LinearLayout
import android.widget.TextView

interface BottomSheetListener {
    fun onSheetShown(bottomSheet: BottomSheet, any: Any?)
    fun onSheetItemSelected(bottomSheet: BottomSheet, menuItem: MenuItem, any: Any?)
    /**
     * In this file, the any argument is always null and i is always 0.
     */
    fun onSheetDismissed(bottomSheet: BottomSheet, any: Any?, i: Int)
}

/**
 * A list of menu items in a bottom sheet dialog; tapping one reports it and closes the sheet.
 */
class BottomSheet(context: Context, style: Int, items: List<MenuItem>, listener: BottomSheetListener?) : BottomSheetDialog(context, style) {

    init {
        setContentView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            items.forEach { item ->
                addView(TextView(context).apply {
                    text = item.title
                    textSize = 17f
                    // The padding is in raw pixels, not dp.
                    setPadding(48, 40, 48, 40)
                    setOnClickListener {
                        listener?.onSheetItemSelected(this@BottomSheet, item, null)
                        // Selection is reported before dismiss, so the listener sees
                        // onSheetItemSelected first and then onSheetDismissed.
                        dismiss()
                    }
                })
            }
        })
        setOnShowListener { listener?.onSheetShown(this, null) }
        setOnDismissListener { listener?.onSheetDismissed(this, null, 0) }
    }

    class Builder(private val context: Context, private val style: Int) {
        private var items: List<MenuItem> = emptyList()
        private var listener: BottomSheetListener? = null

        fun setMenuItems(items: List<MenuItem>) = apply { this.items = items }

        fun setListener(listener: BottomSheetListener) = apply { this.listener = listener }

        /**
         * Without setMenuItems the sheet is empty, and without setListener no callbacks fire.
         */
        fun show() = BottomSheet(context, style, items, listener).also { it.show() }
    }
}
