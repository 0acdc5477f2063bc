/*
 * Base controller for a location-picking screen that holds weak references to the hosting activity
 * and the map panel, so its callbacks run only while those are still reachable. onCreate stores
 * the activity and wires the back button, bindMapFragment stores the panel, starts the map and
 * wires the my-location button, and onResume reapplies night mode. After onDestroy clears both
 * references, the invoke helpers do nothing.
 */
package com.syvonix.mop.plugins.maps.location.chooseopen.sheet

import android.app.Activity
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.mop.plugins.maps.R
import com.syvonix.mop.plugins.maps.location.chooseopen.LocationActivity
import com.syvonix.mop.plugins.maps.location.chooseopen.LocationPanel
import com.syvonix.mop.plugins.maps.map.model.LatLng
import java.lang.ref.WeakReference

abstract class AbsController(appId: String, val sdk: String) : Controller {

    private var activityRef: WeakReference<LocationActivity>? = null
    private var mapFragmentRef: WeakReference<LocationPanel<*>>? = null

    /**
     * Set by moveToLocation after a camera move and read back through isCameraMovedByCode.
     */
    private var cameraMovedByCode = false

    abstract fun onLocationSelected(loc: LatLng)

    fun setCameraMovedByCode(moved: Boolean) {
        this.cameraMovedByCode = moved
    }

    fun isCameraMovedByCode() = cameraMovedByCode

    override fun onCreate(activity: LocationActivity, savedInstanceState: Bundle?) {
        activityRef = WeakReference(activity)

        // If bindMapFragment has not run yet, no panel is reachable and the map gets no night mode
        // here; onResume applies it again.
        updateNightMode(activity)

        activity.findViewById<View>(R.id.backBtn).setOnClickListener {
            activity.onBackPressed()
        }
    }

    override fun bindMapFragment(mapFragment: LocationPanel<*>) {
        mapFragmentRef = WeakReference(mapFragment)

        mapFragment.initMap()
        mapFragment.setMyLocationEnabled(true)

        invokeOnActivity {
            findViewById<View>(R.id.locationIv).setOnClickListener {
                // Does nothing when no current location is known; otherwise centres on it at zoom
                // 16 and reports it as selected.
                mapFragment.currentLocation()?.let { loc ->
                    mapFragment.moveTo(loc.latitude, loc.longitude, 16f)
                    onLocationSelected(loc)
                }
            }
        }
    }

    override fun onDestroy() {
        activityRef?.clear()
        activityRef = null

        mapFragmentRef?.clear()
        mapFragmentRef = null
    }

    override fun onResume() {
        invokeOnActivity {
            updateNightMode(this)
        }
    }

    /**
     * Returns null when the activity is unset, cleared by onDestroy or collected; otherwise the
     * callback's result.
     */
    fun <R> invokeOnActivity(callback: LocationActivity.() -> R): R? {
        return activityRef?.get()?.let(callback)
    }

    fun invokeOnMapFragment(callback: LocationPanel<*>.() -> Unit) {
        mapFragmentRef?.get()?.let(callback)
    }

    fun moveToLocation(latitude: Double, longitude: Double, zoomLevel: Float?, movedByCode: Boolean) {
        invokeOnMapFragment {
            moveTo(latitude, longitude, zoomLevel)
            // Set only when the panel is still reachable, because it runs inside the same callback
            // as the move.
            this@AbsController.setCameraMovedByCode(movedByCode)
        }
    }

    private fun updateNightMode(activity: Activity) {
        // Masking keeps only the night bits of uiMode, so the other mode bits do not affect the
        // comparison.
        val isNightMode = activity.resources.configuration.uiMode and
                Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
        FLog.d(TAG, "onResume isNightMode=$isNightMode")
        invokeOnMapFragment { setNightMode(isNightMode) }
    }

    companion object {
        private const val TAG = "AbsController"
    }

}
