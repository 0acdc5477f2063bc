/*
 * Drives a map screen for picking a location: a marker pinned to the map centre and a bottom sheet
 * whose list shows either POIs near that centre or keyword search results. Camera moves and drag
 * ends feed searchNearby, which pages through centerSearchState and fills nearbyAdapter. The
 * search field path runs through searchKeyword, searchState and searchAdapter. The scroll listener
 * advances the page of whichever state matches the current mode. One PoiSearcher, built on first
 * use from the sdk string, serves both paths through separate callbacks. bindMapFragment must run
 * before anything touches centerMarker, since that is where it is assigned.
 */
package com.syvonix.mop.plugins.maps.location.chooseopen.sheet

import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.os.Bundle
import android.support.design.widget.BottomSheetBehavior
import android.support.design.widget.CoordinatorLayout
import android.support.v7.widget.LinearLayoutManager
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout

import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.mop.plugins.maps.R
import com.syvonix.mop.plugins.maps.list.FooterAdapter
import com.syvonix.mop.plugins.maps.list.LoadMoreScrollListener
import com.syvonix.mop.plugins.maps.list.item.LocationSearchItem
import com.syvonix.mop.plugins.maps.util.keyboard.KeyboardUtils
import com.syvonix.mop.plugins.maps.location.chooseopen.LocationActivity
import com.syvonix.mop.plugins.maps.location.chooseopen.LocationPanel
import com.syvonix.mop.plugins.maps.location.model.LocationInfo
import com.syvonix.mop.plugins.maps.location.model.PoiItem
import com.syvonix.mop.plugins.maps.location.poi.search.AmapPoiSearcher
import com.syvonix.mop.plugins.maps.location.poi.search.BaiduPoiSearcher
import com.syvonix.mop.plugins.maps.location.poi.search.DefaultPoiSearcher
import com.syvonix.mop.plugins.maps.location.poi.search.PoiSearchCallback
import com.syvonix.mop.plugins.maps.location.poi.search.PoiSearcher
import com.syvonix.mop.plugins.maps.map.model.LatLng
import kotlinx.android.synthetic.main.fin_mop_plugins_activity_location_choose.*

class ChooseController(appId: String, sdk: String) : AbsController(appId, sdk) {

    // Starts the looping bounce while a nearby search is in flight, and is called at the end of
    // searchNearby. A zero height means the marker has not been laid out yet, so every offset
    // derived from it would be zero. Both animators are cancelled first so that only one of them
    // drives translationY.
    private fun startMarkerBounce() {
        if (centerMarker.height == 0)
            return

        centerUpAnimator?.cancel()
        centerUpAnimator = null
        centerDownAnimator?.cancel()
        centerDownAnimator = null

        // Starting from the current offset rather than the resting one keeps the marker from
        // jumping when a bounce restarts mid-swing.
        val markerY = centerMarker.translationY
        // The marker swings forever between its current offset and a quarter of its height above
        // its resting offset, for example -40 to -60 for an 80 px marker.
        val targetY = centerMarker.height * -0.75f
        centerUpAnimator = ObjectAnimator.ofFloat(centerMarker, "translationY", markerY, targetY).apply {
            repeatCount = ObjectAnimator.INFINITE
            repeatMode = ObjectAnimator.REVERSE
            // If invokeOnActivity yields null, the animator runs with zero duration.
            duration = invokeOnActivity { CENTER_ANIMATOR_DOWN_UP_DURATION } ?: 0L
            start()
        }
    }

    // Settles the marker with one animation back to half its height above centre, for example -40
    // for an 80 px marker. This is the same offset the layout listener in bindMapFragment sets.
    // Both nearby callbacks call it.
    private fun liftCenterMarker() {
        if (centerMarker.height == 0)
            return

        // With no bounce running there is nothing to settle, so a second result arriving after the
        // first does not replay the animation.
        if (centerUpAnimator == null)
            return

        centerUpAnimator?.cancel()
        centerUpAnimator = null
        centerDownAnimator?.cancel()
        centerDownAnimator = null

        val markerY = centerMarker.translationY
        val targetY = centerMarker.height * -0.5f
        centerDownAnimator = ObjectAnimator.ofFloat(centerMarker, "translationY", markerY, targetY).apply {
            duration = invokeOnActivity { CENTER_ANIMATOR_UP_DOWN_DURATION } ?: 0L
            start()
        }
    }

    // Only an expanded sheet is collapsed; dragging, settling or other states are left as they
    // are.
    private fun collapseBottomSheet() {
        if (bottomSheetBehavior.state == BottomSheetBehavior.STATE_EXPANDED)
            bottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
    }

    // Wired to completeBtn in onCreate; the work is done by the function the activity returns.
    private fun completeSelection() {
        invokeOnActivity {
            finishWithSelection().invoke()
        }
    }

    // A sdk of "baidu" or "amap" picks that searcher, and any other value picks the default one.
    // The Amap and default searchers receive the activity as this. The !! throws if
    // invokeOnActivity yields null.
    private fun createPoiSearcher(): PoiSearcher = invokeOnActivity {
        when (sdk) {
            "baidu" -> BaiduPoiSearcher()
            "amap" -> AmapPoiSearcher(this)
            else -> DefaultPoiSearcher(this)
        }
    }!! as PoiSearcher

    // Resetting centerSearchState clears its location, so the next nearby search starts again at
    // page 1. The map centre is saved in selectedLocation so that exitSearchMode can return the
    // map there.
    private fun enterSearchMode() {
        if (isSearchMode())
            return

        invokeOnActivity {
            centerSearchState.reset()
            centerMarker.visibility = View.GONE
            KeyboardUtils.showKeyboard(searchEdt)
            searchEntrance.visibility = View.GONE
            searchLayout.visibility = View.VISIBLE
            searchRv.adapter = searchAdapter
            searchAdapter.clear()
            // With an empty field the button leaves search mode. With text it only collapses the
            // sheet and hides the keyboard, so the results stay.
            collapseBtn.setOnClickListener {
                if (searchEdt.text.isNullOrEmpty()) {
                    exitSearchMode()
                } else {
                    collapseBottomSheet()
                    KeyboardUtils.hideKeyboard(this)
                }
            }
            showSearchResults()
            selectedLocation = mapCenter
        }
    }

    // Undoes enterSearchMode and moves the map back to the centre saved on entry. It also clears
    // result markers, recent picks, keyword and searchState, so the next searchKeyword call takes
    // its page-1 branch.
    private fun exitSearchMode() {
        if (!isSearchMode())
            return

        invokeOnActivity {
            KeyboardUtils.hideKeyboard(this)
            collapseBottomSheet()
            searchEdt.setText(null)
            centerMarker.visibility = View.VISIBLE
            searchEntrance.visibility = View.VISIBLE
            searchLayout.visibility = View.GONE
            searchRv.adapter = nearbyAdapter
            searchAdapter.clear()
            showSearchResults()
            invokeOnMapFragment { clearMarkers().invoke() }
            selectedLocation?.let {
                moveToLocation(it.latitude, it.longitude, null, true)
            }
            recentLocations.clear()
            keyword = ""
            searchState.reset()
        }
    }

    // Search mode is read from the activity's visibility check rather than a field here; it is
    // false when invokeOnActivity yields null.
    private fun isSearchMode(): Boolean = invokeOnActivity {
        getSearchVisibleCheck().invoke()
    } ?: false

    // Only refreshes the complete button through the activity; it runs after every list or
    // selection change.
    private fun showSearchResults() {
        invokeOnActivity {
            updateCompleteButton()
        }
    }

    // Only a collapsed sheet is expanded.
    private fun expandBottomSheet() {
        if (bottomSheetBehavior.state == BottomSheetBehavior.STATE_COLLAPSED)
            bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
    }

    override fun getLayoutId(): Int {
        return R.layout.fin_mop_plugins_activity_location_choose
    }

    @SuppressLint("CheckResult")
    private fun listenToMapFragment(mapFragment: LocationPanel<*>) {
        // The handler gets both this controller and the fragment, and the activity stores it
        // through setListenerAction.
        val searchHandler = CurrentLocationSearchHandler(this@ChooseController, mapFragment)
        invokeOnActivity {
            setListenerAction(searchHandler)
        }
    }

    override fun onCreate(activity: LocationActivity, savedInstanceState: Bundle?) {
        super.onCreate(activity, savedInstanceState)
        // The selection is only finished from this button; list taps merely select an item.
        activity.findViewById<View>(R.id.completeBtn).setOnClickListener { completeSelection() }
    }

    override fun bindMapFragment(mapFragment: LocationPanel<*>) {
        // The base binding runs first so that the fragment is available to invokeOnMapFragment
        // calls made by the listeners below.
        super.bindMapFragment(mapFragment)
        listenToMapFragment(mapFragment)
        invokeOnActivity {
            centerMarker = ImageView(this).apply {
                setImageResource(R.drawable.fin_mop_plugins_map_marker)
            }
            mapLayout.addView(centerMarker, FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.CENTER))

            // The marker has no height until it is laid out. Its resting offset is therefore set
            // on the first global layout, and the listener removes itself so later layouts cannot
            // overwrite an offset being animated.
            mapLayout.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    centerMarker.translationY = centerMarker.height * -0.5f
                    mapLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                }
            })

            bottomSheet.run {
                // The sheet is the screen height minus 170 dp; for example 1920 - 170 * 3 = 1410
                // px on a 1920 px screen at density 3.
                layoutParams.height = (resources.displayMetrics.heightPixels -
                        170 * resources.displayMetrics.density).toInt()
                requestLayout()
            }

            setAnchor(locationLayout, bottomSheet.id)

            searchRv.apply {
                addItemDecoration(DividerDecoration(this))
                layoutManager = LinearLayoutManager(context)
                setHasFixedSize(true)
                adapter = nearbyAdapter
                addOnScrollListener(scrollListener)
            }

            // When launched with coordinates, the map opens there at DEFAULT_ZOOM and loads nearby
            // POIs. An extra that is missing reads as 0.0.
            if (selectModelHasLocationParam) {
                val latitude = intent.getDoubleExtra(LATITUDE_PARAM_NAME, 0.0)
                val longitude = intent.getDoubleExtra(LONGITUDE_PARAM_NAME, 0.0)
                moveToLocation(latitude, longitude, DEFAULT_ZOOM, true)
                searchNearby(LatLng(latitude, longitude))
            }

            searchEntrance.setOnClickListener {
                expandBottomSheet()
                enterSearchMode()
            }

            // Shifts the map up by half the peek height, for example -200 px for a 400 px peek, so
            // the centred marker sits higher on the screen.
            mapLayout.translationY = bottomSheetBehavior.peekHeight * -0.5f
        }

        // Outside search mode, each camera move recentres and starts a nearby search. In search
        // mode, only the keyboard hook runs.
        mapFragment.setOnCameraMoveListener { lat, lng ->
            invokeOnActivity { hideKeyboardOnCameraMove().invoke() }
            if (!isSearchMode()) {
                moveToLocation(lat, lng, null, true)
                searchNearby(LatLng(lat, lng))
            }
        }
        // pendingCameraMove is true only until the first idle. That idle recentres at DEFAULT_ZOOM
        // unless location extras already placed the camera.
        mapFragment.setOnCameraIdleListener { lat, lng ->
            if (pendingCameraMove && !selectModelHasLocationParam) {
                mapFragment.moveCamera(lat, lng, DEFAULT_ZOOM)
            }
            pendingCameraMove = false
        }
        mapFragment.setOnMapClickListener {
            invokeOnActivity {
                hideKeyboardOnMapClick().invoke()
            }
            collapseBottomSheet()
        }
        // Drag moves only track mapCenter; the nearby search waits for the drag to end.
        mapFragment.setOnPositionListener(object : LocationPanel.PositionListener {
            override fun onDragStart() {
            }

            override fun onDragMove(position: LatLng) {
                mapCenter = position
            }

            override fun onDragEnd(position: LatLng) {
                mapCenter = position
                // When cameraMovedByCode is set, the next drag end only clears it and starts no nearby
                // search.
                if (isCameraMovedByCode()) {
                    setCameraMovedByCode(false)
                } else {
                    // In search mode a drag only updates mapCenter. Outside it, the reset clears
                    // the stored location, so searchNearby starts at page 1 even at an unchanged
                    // position.
                    if (!isSearchMode()) {
                        centerSearchState.reset()
                        searchNearby(position)
                    }
                }
            }
        })

        // The padding equals the map's upward shift: half the peek height.
        mapFragment.setMapPadding(bottomSheetBehavior.peekHeight / 2)

        // Only a user-moved marker in search mode recentres the map and scrolls the result list to
        // the entry that MarkerMatcher finds equal to that marker.
        mapFragment.setOnMarkerMovedListener { marker, fromUser ->
            if (isSearchMode() && fromUser) {
                invokeOnMapFragment {
                    this@ChooseController.moveToLocation(marker.latitude, marker.longitude, null, true)
                    animateCamera(marker.latitude, marker.longitude)
                }
                val index = searchAdapter.listAdapter.indexOf(MarkerMatcher(marker))
                invokeOnActivity {
                    scrollToPositionAction(index).invoke()
                }
                showSearchResults()
            }
        }

        // The sheet callback gets both this controller and the fragment.
        bottomSheetBehavior.setBottomSheetCallback(ChooseBottomSheetCallback(this, mapFragment))
    }

    // The location is not used; any selection scrolls the list back to the top.
    override fun onLocationSelected(location: LatLng) {
        invokeOnActivity {
            scrollToTop().invoke()
        }
    }

    // Back is consumed only to leave search mode; otherwise the caller handles it.
    override fun onBackPressed(): Boolean {
        return if (isSearchMode()) {
            exitSearchMode()
            true
        } else {
            false
        }
    }

    // The cast throws ClassCastException unless v is a direct child of a CoordinatorLayout. The
    // params are reassigned so the new anchor takes effect.
    private fun setAnchor(v: ViewGroup, anchor: Int) {
        (v.layoutParams as CoordinatorLayout.LayoutParams)
            .apply {
                anchorId = anchor
                anchorGravity = Gravity.END
            }
            .also {
                v.layoutParams = it
            }
    }

    // Runs a keyword search, either new or continued. A different keyword or location, or no
    // earlier search, starts at page 1 with a cleared adapter and no markers. The same keyword at
    // the same location requests the stored page, which the scroll listener has already advanced,
    // for example to 2.
    fun searchKeyword(keyword: String, location: LatLng, onDone: (() -> Unit)? = null) {
        poiSearcher?.clear()
        if (poiSearcher == null) {
            poiSearcher = createPoiSearcher()
        }

        // The callback is replaced on every call so that onDone belongs to this request.
        poiSearcher!!.searchCallback = object : PoiSearchCallback {
            override fun onFailure(error: String?) {
                searchAdapter.showError()
            }

            override fun onSuccess(poiItems: List<PoiItem>?, keyword: String?) {
                val items = poiItems?.map { poi ->
                    LocationInfo(poi.name, poi.address, null, poi.latitude, poi.longitude)
                }

                searchAdapter.setItems<LocationInfo>(items ?: emptyList()) { item ->
                    LocationSearchItem(item, this@ChooseController.keyword)
                }
                searchAdapter.notifyChanged()

                // The activity's no-result keyboard hook runs only for page 1, not for later
                // pages.
                if (searchState.page == 1) {
                    invokeOnActivity {
                        hideKeyboardIfNoResults().invoke()
                    }
                }

                onDone?.invoke()
                onSearchDone?.invoke()
                onSearchDone = null
            }
        }

        // recentLocations belongs to one keyword; a new keyword starts the list empty.
        if (keyword != this.keyword) {
            recentLocations.clear()
        }
        if (searchState.location == null || location != searchState.location || keyword != searchState.keyword) {
            searchState.location = location
            searchState.page = 1
            searchState.keyword = keyword
            searchAdapter.reset()
            invokeOnMapFragment {
                clearMarkers().invoke()
            }
        }
        // The location is non-null here because the branch above sets it whenever it was null.
        poiSearcher!!.searchByKeyword(searchState.keyword, searchState.location!!, searchState.page)
        searchAdapter.refresh()

        this.keyword = keyword
    }

    // Clears the keyword state, so the next searchKeyword call starts at page 1.
    fun resetSearch() = searchState.reset()

    private var onSearchDone: (() -> Unit)? = null

    // Cancels any nearby request in flight before starting the next one. A new location starts at
    // page 1 and empties nearbyAdapter. The same location asks for the stored page, which the
    // scroll listener has already advanced. The bounce started at the end is settled by either
    // callback.
    private fun searchNearby(location: LatLng) {
        poiSearcher?.cancel()

        if (poiSearcher == null) {
            poiSearcher = createPoiSearcher()
        }
        // Unlike the keyword callback, this one is installed once and then reused for every nearby
        // search.
        if (poiSearcher!!.nearbyCallback == null) {
            poiSearcher!!.nearbyCallback = object : PoiSearchCallback {
                override fun onSuccess(poiItems: List<PoiItem>?, keyword: String?) {
                    liftCenterMarker()
                    val items = poiItems?.map { poi ->
                        LocationInfo(poi.name, poi.address, null, poi.latitude, poi.longitude)
                    }
                    nearbyAdapter.setItems<LocationInfo>(items ?: emptyList()) { item ->
                        LocationSearchItem(item, "")
                    }
                    nearbyAdapter.notifyChanged()

                    // Only a first page scrolls to the top and preselects entry 0; later pages
                    // append without moving the list.
                    if (centerSearchState.page == 1) {
                        invokeOnActivity {
                            scrollNearbyToTop().invoke()
                        }
                        nearbyAdapter.listAdapter.selectPosition(0)
                    }

                    showSearchResults()
                }

                override fun onFailure(error: String?) {
                    liftCenterMarker()
                    nearbyAdapter.showError()
                    FLog.d(TAG, "getLocationPoi failed error $error")
                }
            }
        }

        // 位置变化时从第一页重新搜索
        if (centerSearchState.location == null || location != centerSearchState.location) {
            centerSearchState.location = location
            centerSearchState.page = 1
        }

        if (centerSearchState.page == 1) {
            nearbyAdapter.reset()
        }

        // The location is non-null because the branch above sets it whenever it was null.
        poiSearcher!!.searchNearby(centerSearchState.location!!, centerSearchState.page)
        nearbyAdapter.refresh()
        startMarkerBounce()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the shared searcher and stops both animators.
        poiSearcher?.release()
        centerUpAnimator?.cancel()
        centerDownAnimator?.cancel()
    }

    override fun onResume() {
        super.onResume()
        // Returning in search mode reopens the expanded sheet and the keyboard.
        if (isSearchMode()) {
            expandBottomSheet()
            invokeOnActivity {
                KeyboardUtils.showKeyboard(searchEdt)
            }
        }
    }

    // 中心Marker上下跳动的动画
    private var centerUpAnimator: ObjectAnimator? = null

    // 中心Marker落回原位的动画
    private var centerDownAnimator: ObjectAnimator? = null

    // Shared by the nearby and keyword paths, and created by whichever runs first.
    var poiSearcher: PoiSearcher? = null

    // Assigned in bindMapFragment. Reading it earlier throws UninitializedPropertyAccessException.
    private lateinit var centerMarker: ImageView

    // Paging state for nearby results (centerSearchState) and for keyword results (searchState).
    // Each holds page, keyword and location.
    private val centerSearchState = SearchState()
    private val searchState = SearchState()

    // Tapping a nearby entry selects it and moves the map there.
    private val nearbyAdapter = FooterAdapter().apply {
        register<LocationSearchItem>(LocationSearchItem::class.java)
        { adapter, _, item, _ ->
            adapter.listAdapter.select(item)
            val info = item.data
            moveToLocation(info.latitude, info.longitude, null, true)
            showSearchResults()
        }
    }
    // Tapping a result selects it, moves the map, marks it on the fragment and hides the keyboard,
    // then records it in recentLocations with no duplicates.
    val searchAdapter = FooterAdapter().apply {
        register<LocationSearchItem>(LocationSearchItem::class.java)
        { adapter, _, item, _ ->
            adapter.listAdapter.select(item)
            showSearchResults()
            val location = item.data
            moveToLocation(location.latitude, location.longitude, null, true)
            invokeOnMapFragment {
                selectLocation(location)
            }
            // Only the first pick for the current keyword collapses the sheet, because
            // recentLocations is emptied when the keyword changes or search mode ends.
            if (recentLocations.isEmpty()) {
                collapseBottomSheet()
            }
            invokeOnActivity {
                hideSearchKeyboardAction().invoke()
            }
            if (!recentLocations.contains(location)) {
                recentLocations.add(location)
            }
        }
    }

    // mapCenter follows drags. selectedLocation is the centre saved on entering search mode.
    private var mapCenter: LatLng? = null
    private var selectedLocation: LatLng? = null

    private val recentLocations = arrayListOf<LocationInfo>()

    // The keyword from the last searchKeyword call; result items read it when they are built.
    private var keyword: String = ""

    // page starts at 0, but both search paths set page 1 before their first request, and reset
    // does the same.
    private data class SearchState(
        var page: Int = 0,
        var keyword: String = "",
        var location: LatLng? = null
    ) {
        fun reset() {
            page = 1
            keyword = ""
            location = null
        }

        fun incrementPage() {
            ++page
        }
    }

    // Cleared by the first camera idle and never set again.
    private var pendingCameraMove = true

    // Evaluated once. If invokeOnActivity yields null at that moment, the flag stays false for the
    // controller's lifetime.
    private val selectModelHasLocationParam: Boolean by lazy {
        invokeOnActivity {
            hasLocationExtras().invoke()
        } ?: false
    }

    // Loads the next page for the current mode. It skips when nothing has been searched yet or the
    // adapter is still loading, so one scroll cannot queue the same page twice.
    private val scrollListener = object : LoadMoreScrollListener() {
        override fun onLoadMore() {
            invokeOnActivity {
                if (isSearchMode()) {
                    if (searchState.location == null || searchAdapter.isLoading())
                        return@invokeOnActivity

                    searchState.incrementPage()
                    searchKeyword(searchState.keyword, searchState.location!!)
                } else {
                    if (centerSearchState.location == null || nearbyAdapter.isLoading())
                        return@invokeOnActivity

                    centerSearchState.incrementPage()
                    searchNearby(centerSearchState.location!!)
                }
            }
        }
    }

    // Looked up once on first use; the !! throws if the activity is unavailable then.
    val bottomSheetBehavior: BottomSheetBehavior<LinearLayout> by lazy {
        invokeOnActivity {
            BottomSheetBehavior.from(findViewById<LinearLayout>(R.id.bottomSheet))
        }!!
    }

    companion object {
        /**
         * Intent extra keys read in bindMapFragment when the screen is launched with coordinates.
         */
        private const val LATITUDE_PARAM_NAME = "latitude"
        private const val LONGITUDE_PARAM_NAME = "longitude"

        private const val DEFAULT_ZOOM = 16f

        private const val TAG = "ChooseController"
    }
}
