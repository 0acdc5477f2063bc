/*
 * Wires the chooser's search views: typing toggles the clear icon, clear empties the box, cancel
 * goes through back handling, the keyboard's search action hides the keyboard, and a click expands
 * the bottom sheet.
 */
package com.syvonix.mop.plugins.maps.location.chooseopen.sheet

import android.support.design.widget.BottomSheetBehavior
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import com.syvonix.mop.plugins.maps.location.chooseopen.LocationActivity
import com.syvonix.mop.plugins.maps.location.chooseopen.widget.SearchEditText
import kotlinx.android.synthetic.main.fin_mop_plugins_activity_location_choose.*

internal class SearchTextListener(setup: ListenerSetup, private val activity: LocationActivity) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        // Null or empty text hides the clear icon; any character shows it.
        activity.clearIv.visibility = if (s.isNullOrEmpty()) View.GONE else View.VISIBLE
    }
}

internal class ClearClickListener(setup: ListenerSetup, private val activity: LocationActivity) : View.OnClickListener {
    /**
     * Clearing fires afterTextChanged with empty text, which hides the clear icon.
     */
    override fun onClick(v: View?) = activity.searchEdt.setText(null)
}

internal class CancelClickListener(setup: ListenerSetup, private val activity: LocationActivity) : View.OnClickListener {
    /**
     * Goes through onBackPressed so the controller can consume it before the screen finishes.
     */
    override fun onClick(v: View?) = activity.onBackPressed()
}

internal class SearchActionListener(setup: ListenerSetup, private val activity: LocationActivity) : SearchEditText.OnSearchListener {
    /**
     * The typed text is not used here; only the keyboard is hidden.
     */
    override fun onSearch(text: String) = HideSearchKeyboardAction.hideSearchKeyboard(activity)
}

internal class SearchClickListener(private val setup: ListenerSetup) : View.OnClickListener {
    override fun onClick(v: View?) {
        setup.controller.bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
    }
}
