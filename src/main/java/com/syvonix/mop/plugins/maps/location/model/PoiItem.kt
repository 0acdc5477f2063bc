/*
 * One point-of-interest result; name and address may be null.
 */
package com.syvonix.mop.plugins.maps.location.model

data class PoiItem(val name: String?, val address: String?, val latitude: Double, val longitude: Double)
