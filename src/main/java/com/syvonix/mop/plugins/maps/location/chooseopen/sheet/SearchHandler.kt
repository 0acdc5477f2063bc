package com.syvonix.mop.plugins.maps.location.chooseopen.sheet

import com.syvonix.mop.plugins.maps.location.chooseopen.LocationPanel
import com.syvonix.mop.plugins.maps.map.model.LatLng

interface SearchHandler {
    fun search(key: String, loadMore: Boolean)
}

/** Searches the keyword typed into the chooser around the device's position. */
class CurrentLocationSearchHandler(val controller: ChooseController, private val panel: LocationPanel<*>) : SearchHandler {
    override fun search(key: String, loadMore: Boolean) = controller.searchKeyword(key, panel.currentLocation() ?: LatLng(0.0, 0.0))
}
