/*
 * Each public reporter builds a JSON payload and passes it to send, which adds mapId and forwards
 * it through the host's current page bridge. A null host, page or page core drops the event
 * silently. Coordinates are sent as longitude/latitude objects.
 */
package com.syvonix.mop.plugins.maps.map.event

import com.syvonix.lib.applet.main.host.Host
import com.syvonix.mop.plugins.maps.map.model.LatLng
import org.json.JSONArray
import org.json.JSONObject

/** Sends the map component's events to the page that shows it, as `custom_event_<name>`. */
object MapEventReporter {
    private fun send(host: Host?, mapId: String, name: String, data: JSONObject = JSONObject()) {
        // put modifies the payload and replaces any mapId key already present.
        host?.currentPage()?.pageCore?.sendToPageBridge("custom_event_$name", data.put("mapId", mapId).toString())
    }

    /**
     * Takes longitude first, unlike the LatLng order used elsewhere.
     */
    private fun point(lng: Double, lat: Double) = JSONObject().put("longitude", lng).put("latitude", lat)

    fun reportMapLoaded(host: Host?, mapId: String) = send(host, mapId, "onMapLoaded")

    fun reportMapClick(host: Host?, mapId: String, lng: Double, lat: Double) = send(host, mapId, "onMapTap", point(lng, lat))

    fun reportRegionChange(
        host: Host?, mapId: String, begin: Boolean, causedBy: String? = null, rotate: Float = 0F, skew: Float = 0F, scale: Float = 0F,
        lng: Double = 0.0, lat: Double = 0.0, swLng: Double = 0.0, swLat: Double = 0.0, neLng: Double = 0.0, neLat: Double = 0.0
    ) {
        val data = JSONObject().put("type", if (begin) "begin" else "end")
        // Begin events carry only the type. End events also carry the camera state, the centre and
        // the visible region corners.
        if (!begin) {
            // A missing cause is reported as "update".
            data.put("causedBy", causedBy ?: "update").put("rotate", rotate.toDouble()).put("skew", skew.toDouble()).put("scale", scale.toDouble())
                .put("centerLocation", point(lng, lat))
                .put("region", JSONObject().put("southwest", point(swLng, swLat)).put("northeast", point(neLng, neLat)))
        }
        send(host, mapId, "onMapRegionChange", data)
    }

    /**
     * In org.json, putting a null markerId removes the key, so the payload then holds only mapId.
     */
    fun reportMarkerTapped(host: Host?, mapId: String, markerId: Long?) = send(host, mapId, "onMapMarkerTap", JSONObject().put("markerId", markerId))

    fun reportCalloutTap(host: Host?, mapId: String, markerId: Long?) = send(host, mapId, "onMapCalloutTap", JSONObject().put("markerId", markerId))

    fun reportClusterClick(host: Host?, mapId: String, clusterId: Long, center: LatLng, markerIds: List<Long?>) =
        send(host, mapId, "onMapClusterTap", JSONObject().put("clusterId", clusterId).put("center", point(center.longitude, center.latitude)).put("markerIds", JSONArray(markerIds)))

    fun reportLocationClick(host: Host?, mapId: String, lng: Double, lat: Double) = send(host, mapId, "onMapLocationTap", point(lng, lat))

    fun reportPoiClick(host: Host?, mapId: String, name: String, lng: Double, lat: Double) = send(host, mapId, "onMapPoiTap", point(lng, lat).put("name", name))
}
