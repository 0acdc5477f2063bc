/*
 * What LocationActivity asks of a screen: a layout, setup in onCreate, then the bound map,
 * lifecycle calls and back handling.
 */
package com.syvonix.mop.plugins.maps.location.chooseopen.sheet

import android.os.Bundle
import com.syvonix.mop.plugins.maps.location.chooseopen.LocationActivity
import com.syvonix.mop.plugins.maps.location.chooseopen.LocationPanel

/** One location screen run by [LocationActivity]. */
interface Controller {
    fun onCreate(activity: LocationActivity, savedInstanceState: Bundle?)
    fun bindMapFragment(mapFragment: LocationPanel<*>)
    fun onResume()
    fun onDestroy()
    fun isSelectable(): Boolean = true
    fun getLayoutId(): Int
    /**
     * True when the screen handled back; false lets the activity finish.
     */
    fun onBackPressed(): Boolean = false
}
