/*
 * Shows a read-only map page for one location that arrives in the activity intent. It fills the
 * name and address labels, places a marker, centres the map and lets the navigation icon open a
 * map-app chooser. All view lookups and the intent read run inside invokeOnActivity. Picking a
 * location is turned off, so onLocationSelected does nothing.
 */
package com.syvonix.mop.plugins.maps.location.chooseopen.sheet

import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.syvonix.mop.plugins.maps.R
import com.syvonix.mop.plugins.maps.location.model.LocationInfo
import com.syvonix.mop.plugins.maps.location.chooseopen.LocationPanel
import com.syvonix.mop.plugins.maps.location.chooseopen.sdk.SdkLocationPanel
import com.syvonix.mop.plugins.maps.map.model.LatLng
import com.syvonix.mop.plugins.maps.map.util.CoordTypeUtils
import com.syvonix.mop.plugins.maps.map.util.MapNavigator

class LocationInfoPage(appId: String, sdk: String) : AbsController(appId, sdk) {

    /**
     * Lazy, so the intent is read on first use; the !! throws if the block yields null, such as
     * when the extra is missing.
     */
    private val locationInfo: LocationInfo by lazy {
        invokeOnActivity {
            intent.getParcelableExtra<LocationInfo>("location_info")
        }!!
    }

    override fun onLocationSelected(location: LatLng) {

    }

    override fun isSelectable(): Boolean = false

    override fun bindMapFragment(mapFragment: LocationPanel<*>) {
        super.bindMapFragment(mapFragment)

        val locationInfo = this.locationInfo
        invokeOnActivity {
            // Waits for layout so bottomBar has a measured height. For example, a 200px bar shifts
            // the map up 100px and sets 100px of bottom map padding. The listener then removes
            // itself, so this runs only once.
            findViewById<FrameLayout>(R.id.mapLayout).viewTreeObserver.addOnGlobalLayoutListener(
                object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        findViewById<FrameLayout>(R.id.mapLayout).translationY =
                            -findViewById<LinearLayout>(R.id.bottomBar).height / 2f
                        findViewById<FrameLayout>(R.id.mapLayout)
                            .viewTreeObserver.removeOnGlobalLayoutListener(this)
                        mapFragment.setMapPaddingBottom(
                            findViewById<LinearLayout>(R.id.bottomBar).height / 2
                        )
                    }
                }
            )

            // An empty or null name falls back to a string resource.
            if (locationInfo.name.isNullOrEmpty()) {
                findViewById<TextView>(R.id.nameTv).setText(R.string.fin_mop_plugins_location2)
            } else {
                findViewById<TextView>(R.id.nameTv).text = locationInfo.name
            }
            // The address label is hidden rather than shown blank.
            if (locationInfo.address.isNullOrEmpty()) {
                findViewById<TextView>(R.id.addressTv).visibility = View.GONE
            } else {
                findViewById<TextView>(R.id.addressTv).text = locationInfo.address
            }
            mapFragment.showLocationMarker(locationInfo.latitude, locationInfo.longitude)

            // The default gcj02 is kept for other panel types, or when the SDK classes fail to
            // load.
            var coordType = "gcj02"
            // The SDK-backed panel's classes may be missing at runtime
            try {
                if (mapFragment is SdkLocationPanel) {
                    coordType = CoordTypeUtils.getCoordType(this)
                }
            } catch (e: NoClassDefFoundError) {
            }

            findViewById<ImageView>(R.id.navigationIv).setOnClickListener {
                // Prefers the name, falls back to the address, and uses an empty string if both
                // are null.
                val address = if (locationInfo.name.isNullOrEmpty()
                ) locationInfo.address ?: "" else locationInfo.name ?: ""
                // Longitude goes before latitude here, while the map calls in this method take
                // latitude first.
                MapNavigator.showMapChooser(
                    this,
                    coordType,
                    locationInfo.longitude,
                    locationInfo.latitude,
                    address
                )
            }

            // Zoom defaults to 16 when scale is null.
            mapFragment.moveToLocation(
                locationInfo.latitude,
                locationInfo.longitude,
                locationInfo.scale ?: 16f
            )
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.fin_mop_plugins_activity_location_view
    }

    override fun onResume() {
        super.onResume()
    }
}
