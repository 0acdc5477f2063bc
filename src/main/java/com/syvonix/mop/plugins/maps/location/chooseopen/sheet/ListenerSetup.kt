/*
 * Connects the location chooser's search box, clear icon and cancel button to listener objects
 * that receive this instance and the activity. setupListeners reads views from the activity and
 * attaches two text watchers to the search field. The inner watcher resets the search on every
 * edit, then either shows an empty hint or starts a new search through the handler.
 */
package com.syvonix.mop.plugins.maps.location.chooseopen.sheet

import android.text.Editable
import android.text.TextWatcher
import com.syvonix.mop.plugins.maps.location.chooseopen.LocationActivity
import kotlinx.android.synthetic.main.fin_mop_plugins_activity_location_choose.*

internal class ListenerSetup(
    val controller: ChooseController,
    private val handler: SearchHandler
) {

    fun setupListeners(activity: LocationActivity) {
        activity.searchEdt.addTextChangedListener(SearchTextListener(this, activity))
        activity.clearIv.setOnClickListener(ClearClickListener(this, activity))
        activity.searchCancelBtn.setOnClickListener(CancelClickListener(this, activity))
        activity.searchEdt.onSearchListener = SearchActionListener(this, activity)
        activity.searchEdt.setOnClickListener(SearchClickListener(this))
        activity.searchEdt.addTextChangedListener(SearchTextWatcher())
    }

    private inner class SearchTextWatcher : TextWatcher {
        override fun beforeTextChanged(sequence: CharSequence?, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) {
        }

        override fun afterTextChanged(editable: Editable?) {
            editable?.let {
                val key = it.toString()
                // Each edit first clears the old results, the search state and the search marker,
                // so results from the previous text never stay next to a new query.
                controller.searchAdapter.clear()
                controller.resetSearch()
                controller.invokeOnMapFragment { clearSearchMarker() }
                if (key.isEmpty()) {
                    controller.searchAdapter.showEmptyHint()
                    // Empty text also stops any search in progress. If poiSearcher is null,
                    // nothing is cancelled.
                    controller.poiSearcher?.cancel()
                } else {
                    handler.search(key, false)
                }
            }
        }
    }
}
