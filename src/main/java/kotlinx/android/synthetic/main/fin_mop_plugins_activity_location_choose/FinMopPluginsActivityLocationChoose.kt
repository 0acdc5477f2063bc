/*
 * Extension properties on LocationActivity that find its map container, bottom sheet, search
 * controls and result list by id each time they are read, with no caching.
 */
package kotlinx.android.synthetic.main.fin_mop_plugins_activity_location_choose

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.syvonix.mop.plugins.maps.R
import com.syvonix.mop.plugins.maps.location.chooseopen.LocationActivity
import com.syvonix.mop.plugins.maps.location.chooseopen.widget.SearchEditText

val LocationActivity.mapLayout: FrameLayout get() = findViewById(R.id.mapLayout)
val LocationActivity.bottomSheet: LinearLayout get() = findViewById(R.id.bottomSheet)
val LocationActivity.locationLayout: FrameLayout get() = findViewById(R.id.locationLayout)
val LocationActivity.searchEntrance: View get() = findViewById(R.id.searchEntrance)
val LocationActivity.searchLayout: LinearLayout get() = findViewById(R.id.searchLayout)
/**
 * searchEdt is cast to the custom SearchEditText, so that id must hold that class.
 */
val LocationActivity.searchEdt: SearchEditText get() = findViewById(R.id.searchEdt)
val LocationActivity.clearIv: View get() = findViewById(R.id.clearIv)
val LocationActivity.searchCancelBtn: View get() = findViewById(R.id.searchCancelBtn)
val LocationActivity.collapseBtn: View get() = findViewById(R.id.collapseBtn)
/**
 * searchRv uses the support-library RecyclerView, so the layout must use that class as well.
 */
val LocationActivity.searchRv: RecyclerView get() = findViewById(R.id.searchRv)
