/*
 * Hosts the map screen for choosing or showing a place: it picks a Controller from the intent,
 * lets it supply the layout and set itself up, then attaches the Google map fragment and hands it
 * over. The pick is held in picked until finish, which reports it once through the caller's
 * ResultReceiver. The public helpers give the controllers small actions that hide the keyboard,
 * scroll the result list or check the screen's state.
 */
package com.syvonix.mop.plugins.maps.location.chooseopen

import android.os.Bundle
import android.os.ResultReceiver
import android.support.v4.app.FragmentActivity
import com.syvonix.mop.plugins.maps.R
import com.syvonix.mop.plugins.maps.list.FooterAdapter
import com.syvonix.mop.plugins.maps.list.item.LocationSearchItem
import com.syvonix.mop.plugins.maps.location.chooseopen.sdk.SdkLocationPanel
import com.syvonix.mop.plugins.maps.location.chooseopen.sheet.ChooseController
import com.syvonix.mop.plugins.maps.location.chooseopen.sheet.Controller
import com.syvonix.mop.plugins.maps.location.chooseopen.sheet.HideKeyboardOnCameraMove
import com.syvonix.mop.plugins.maps.location.chooseopen.sheet.HideKeyboardOnMapClick
import com.syvonix.mop.plugins.maps.location.chooseopen.sheet.HideKeyboardOnEmptyResults
import com.syvonix.mop.plugins.maps.location.chooseopen.sheet.HideSearchKeyboardAction
import com.syvonix.mop.plugins.maps.location.chooseopen.sheet.ListenerSetup
import com.syvonix.mop.plugins.maps.location.chooseopen.sheet.LocationInfoPage
import com.syvonix.mop.plugins.maps.location.chooseopen.sheet.CurrentLocationSearchHandler
import com.syvonix.mop.plugins.maps.location.chooseopen.sheet.ScrollToPositionAction
import com.syvonix.mop.plugins.maps.location.chooseopen.sheet.ScrollToTop
import com.syvonix.mop.plugins.maps.location.chooseopen.sheet.SearchVisibleCheck
import com.syvonix.mop.plugins.maps.location.chooseopen.sheet.UpdateCompleteButton
import com.syvonix.mop.plugins.maps.location.model.LocationInfo
import com.syvonix.mop.plugins.maps.map.MapSDKInitializer
import com.syvonix.mop.plugins.maps.map.util.CoordTypeUtils
import kotlinx.android.synthetic.main.fin_mop_plugins_activity_location_choose.*

/**
 * Shows a location (extra "location_info") or lets the user choose one (optional extras "latitude",
 * "longitude"); the pick, or null when cancelled, goes to the extra "receiver" when the screen finishes.
 */
class LocationActivity : FragmentActivity() {
    val CENTER_ANIMATOR_DOWN_UP_DURATION = 400L
    val CENTER_ANIMATOR_UP_DOWN_DURATION = 200L

    private lateinit var controller: Controller
    private var picked: LocationInfo? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val appId = intent.getStringExtra("appId").orEmpty()
        // Tells the controller which map SDK the host uses: AMAP gives "amap", BAIDU gives
        // "baidu", and any other map gives "default".
        val sdk = when (CoordTypeUtils.getUsingMap(this)) {
            MapSDKInitializer.UsingMap.AMAP -> "amap"
            MapSDKInitializer.UsingMap.BAIDU -> "baidu"
            else -> "default"
        }
        // A location_info extra, sent by openLocation, means show-only; without it the screen lets
        // the user choose.
        controller = if (intent.hasExtra("location_info")) LocationInfoPage(appId, sdk) else ChooseController(appId, sdk)
        // The layout comes from the controller and is set before its onCreate; the map is bound
        // last.
        setContentView(controller.getLayoutId())
        controller.onCreate(this, savedInstanceState)
        // Reuses a panel already in mapLayout, as after recreation, instead of adding a second
        // one; commitNow attaches a new one before bindMapFragment uses it.
        val panel = supportFragmentManager.findFragmentById(R.id.mapLayout) as? SdkLocationPanel
            ?: SdkLocationPanel().also { supportFragmentManager.beginTransaction().add(R.id.mapLayout, it).commitNow() }
        controller.bindMapFragment(panel)
    }

    override fun onResume() {
        super.onResume()
        controller.onResume()
    }

    override fun onBackPressed() {
        // The controller returns true when it handled back itself; otherwise the screen closes.
        if (!controller.onBackPressed()) finish()
    }

    override fun finish() {
        // Sends RESULT_OK only with a pick; the bundle carries location_info either way, null when
        // cancelled, which LocationApi reports as fail cancel.
        intent.getParcelableExtra<ResultReceiver>("receiver")
            ?.send(if (picked == null) RESULT_CANCELED else RESULT_OK, Bundle().apply { putParcelable("location_info", picked) })
        // Removing the receiver makes a second finish call send nothing, so the caller hears at
        // most once.
        intent.removeExtra("receiver")
        super.finish()
    }

    override fun onDestroy() {
        controller.onDestroy()
        super.onDestroy()
    }

    // The returned action reads the selected row of the search list; no selection, or a row that
    // is not a LocationSearchItem, leaves picked null and finishes as cancelled.
    fun finishWithSelection() = {
        picked = ((searchRv.adapter as FooterAdapter).listAdapter.selection.item as? LocationSearchItem)?.data
        finish()
    }

    fun hideKeyboardOnCameraMove() = { HideKeyboardOnCameraMove.hideKeyboard(this) }

    fun hideKeyboardOnMapClick() = { HideKeyboardOnMapClick.hideKeyboard(this) }

    fun hideSearchKeyboardAction() = { HideSearchKeyboardAction.hideSearchKeyboard(this) }

    fun getSearchVisibleCheck() = { SearchVisibleCheck.isSearchVisible(this) }

    // Checks for a start point passed by chooseLocation; both coordinates must be present.
    fun hasLocationExtras() = { intent.hasExtra("latitude") && intent.hasExtra("longitude") }

    fun updateCompleteButton() = UpdateCompleteButton.updateCompleteButton(this)

    // The returned action hides the keyboard only when the search list has no data rows.
    fun hideKeyboardIfNoResults() = {
        if ((searchRv.adapter as FooterAdapter).listAdapter.dataCount == 0) HideKeyboardOnEmptyResults.hideKeyboard(this)
    }

    fun scrollNearbyToTop() = { ScrollToTop.scrollToTop(this) }

    fun scrollToTop() = { ScrollToTop.scrollToTop(this) }

    // The returned action scrolls the result list to position when run.
    fun scrollToPositionAction(position: Int) = { ScrollToPositionAction(position).scrollToPosition(this) }

    // Runs at once, unlike most helpers here, wiring the search views through a ListenerSetup
    // built from the handler's controller.
    fun setListenerAction(searchHandler: CurrentLocationSearchHandler) = ListenerSetup(searchHandler.controller, searchHandler).setupListeners(this)
}
