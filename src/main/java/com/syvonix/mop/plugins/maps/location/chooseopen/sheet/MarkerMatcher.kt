/*
 * Matches list items that are location search results at exactly the given coordinates. Latitude
 * and longitude are compared with ==, so values that differ even slightly through rounding do not
 * match.
 */
package com.syvonix.mop.plugins.maps.location.chooseopen.sheet

import com.syvonix.mop.plugins.maps.list.ListAdapter
import com.syvonix.mop.plugins.maps.list.ListItem
import com.syvonix.mop.plugins.maps.list.item.LocationSearchItem
import com.syvonix.mop.plugins.maps.map.model.LatLng

internal class MarkerMatcher(
    private val latLng: LatLng
) : ListAdapter.ItemFilter {
    override fun matches(item: ListItem<*>): Boolean =
        item is LocationSearchItem &&
                item.data.latitude == latLng.latitude &&
                item.data.longitude == latLng.longitude
}
