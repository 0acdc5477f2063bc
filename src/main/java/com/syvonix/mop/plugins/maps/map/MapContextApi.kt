/*
 * Registers one plug-in per host in a static weak map at construction and removes it in onDestroy,
 * so a map component can find it through of(host). invoke reads mapId, asks the fragment manager
 * for that map's context and converts the JSON arguments into the typed values the MapApi methods
 * take. It also wraps the callback so failure messages name the event.
 */
package com.syvonix.mop.plugins.maps.map

import com.syvonix.lib.applet.api.AppletApi
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.mop.plugins.maps.map.model.LatLng
import com.syvonix.mop.plugins.maps.map.model.Marker
import org.json.JSONArray
import org.json.JSONObject
import java.util.WeakHashMap

/**
 * The map plug-in the embedding app registers (`FinAppClient.registerPlugin { MapContextApi(it) }`):
 * it owns the host's [MapFragmentManager], which the page's map component reaches through [of], and
 * answers the map-context calls, named as the [MapApi] methods, on the map given by `mapId`.
 */
class MapContextApi(private val host: Host) : AppletApi(host.activity) {
    val manager = MapFragmentManager()

    init {
        // The registry is a WeakHashMap, so an entry also goes away once its host is garbage
        // collected.
        plugins[host] = this
    }

    override fun apis() = arrayOf(
        "getCenterLatLng", "getVisibleBounds", "getZoom", "getMapCenter", "getTilt", "getOriginLatLng", "getNorthEastPoint", "moveCamera",
        "fitPoints", "addMarkers", "removeMarkers", "moveMarker", "moveMarkerAlongPath", "setMarkerAnchor", "setLocationMarkerIcon", "updateMapSettings", "openMapNavigation"
    )

    override fun invoke(appId: String, event: String, param: JSONObject, callback: ICallback) {
        val mapId = param.optString("mapId")
        // An unknown id fails at once through apiFail, before any argument is parsed.
        val map = manager.getMapFragment(mapId)?.mapContext ?: return callback.onFail(apiFail(event, "map with mapId($mapId) not found"))
        val cb = object : ICallback by callback {
            // Rewrites an errMsg such as "null:fail" into "moveCamera:fail" for the moveCamera
            // event, so bridge failures carry the event name. A null result is passed on as null.
            override fun onFail(result: JSONObject?) = callback.onFail(result?.put("errMsg", result.optString("errMsg").replace("null:", "$event:")))
        }
        // A null object gives 0.0 for both values. A present object lacking a key gives
        // optDouble's default, NaN.
        fun point(j: JSONObject?) = LatLng(j?.optDouble("latitude") ?: 0.0, j?.optDouble("longitude") ?: 0.0)
        // A null array yields an empty list. A non-object entry goes through point(null) and
        // becomes 0.0, 0.0.
        fun points(a: JSONArray?) = (0 until (a?.length() ?: 0)).map { point(a!!.optJSONObject(it)) }
        // Absent keys stay null here, unlike in point, so moveCamera receives null instead of a
        // number for a coordinate the applet left out.
        fun coord(key: String) = if (param.has(key)) param.optDouble(key) else null
        // Argument defaults: fitPoints padding is null when absent, otherwise each entry is an
        // int. markerId comes from optLong. Both marker moves default duration to 1000, and
        // moveMarker defaults rotate to 0.0 and feeds the moveWithRotate key into aboveMovement.
        // setMarkerAnchor always passes two values, using 0.5 for a missing array or entry. An
        // event with no branch here returns without calling the callback.
        when (event) {
            "getCenterLatLng" -> map.getCenterLatLng(mapId, cb)
            "getVisibleBounds" -> map.getVisibleBounds(cb)
            "getZoom" -> map.getZoom(cb)
            "getMapCenter" -> map.getMapCenter(cb)
            "getTilt" -> map.getTilt(cb)
            "getOriginLatLng" -> map.getOriginLatLng(cb)
            "getNorthEastPoint" -> map.getNorthEastPoint(cb)
            "moveCamera" -> map.moveCamera(coord("longitude"), coord("latitude"), cb)
            "fitPoints" -> map.fitPoints(points(param.optJSONArray("points")).toMutableList(),
                param.optJSONArray("padding")?.let { a -> Array(a.length()) { a.optInt(it) } }, cb)
            "addMarkers" -> param.optJSONArray("markers").let { a -> map.addMarkers((0 until (a?.length() ?: 0)).map { Marker(a!!.optJSONObject(it)) }, param.optBoolean("clear"), cb) }
            "removeMarkers" -> param.optJSONArray("markerIds").let { a -> map.removeMarkers(Array(a?.length() ?: 0) { a!!.optLong(it) }, cb) }
            "moveMarker" -> map.moveMarker(param.optLong("markerId"), point(param.optJSONObject("destination")), param.optBoolean("autoRotate"),
                param.optDouble("rotate", 0.0), param.optBoolean("moveWithRotate"), param.optInt("duration", 1000), cb)
            "moveMarkerAlongPath" -> map.moveMarkerAlongPath(param.optLong("markerId"), points(param.optJSONArray("path")), param.optBoolean("autoRotate"), param.optInt("duration", 1000), cb)
            "setMarkerAnchor" -> param.optJSONArray("offset").let { a -> map.setMarkerAnchor(Array(2) { a?.optDouble(it, 0.5) ?: 0.5 }, cb) }
            "setLocationMarkerIcon" -> map.setLocationMarkerIcon(host, param.optString("iconPath"), cb)
            "updateMapSettings" -> map.updateMapSettings(param.optBoolean("showLocation"), param.optBoolean("scaleControl"), param.optInt("logoPosition"), cb)
            "openMapNavigation" -> map.openMapNavigation(param.optDouble("longitude"), param.optDouble("latitude"), param.optString("destination"), cb)
        }
    }

    override fun onDestroy() {
        plugins.remove(host)
    }

    companion object {
        private val plugins = WeakHashMap<Host, MapContextApi>()

        fun of(host: Host): MapContextApi? = plugins[host]
    }
}
