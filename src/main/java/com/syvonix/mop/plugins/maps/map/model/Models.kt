/*
 * Parses the page's map configuration from JSON into read-only models: markers, callouts, shapes,
 * settings and layout. Each model reads its fields in its constructor, so bad or missing values
 * come out as nulls, defaults or NaN rather than exceptions. Marker and MapParams keep their
 * source JSON, are parcelled as that string and are rebuilt by parsing it again.
 */
package com.syvonix.mop.plugins.maps.map.model

import android.os.Parcel
import android.os.Parcelable
import org.json.JSONArray
import org.json.JSONObject

typealias TencentLatLng = com.tencent.tencentmap.mapsdk.maps.model.LatLng

data class LatLng(val latitude: Double, val longitude: Double)

/**
 * These helpers return null when the key is absent or holds JSON null, so callers can tell an
 * unset option from one set to zero or false.
 */
private fun JSONObject.float(key: String) = if (has(key) && !isNull(key)) optDouble(key).toFloat() else null
private fun JSONObject.bool(key: String) = if (has(key) && !isNull(key)) optBoolean(key) else null
private fun JSONObject.str(key: String) = if (has(key) && !isNull(key)) optString(key) else null
/**
 * Keeps one slot per array entry: an entry that isn't a JSON object becomes null, so indexes still
 * line up with the source array. A missing array gives null.
 */
private fun <T> JSONArray?.items(parse: (JSONObject) -> T) = this?.let { a -> (0 until a.length()).map { a.optJSONObject(it)?.let(parse) } }
/**
 * Unlike items, this drops the null slots. A point missing a coordinate keeps NaN there, because
 * optDouble has no default.
 */
private fun points(a: JSONArray?) = a.items { LatLng(it.optDouble("latitude"), it.optDouble("longitude")) }?.filterNotNull()

/** Written to a parcel as the page's JSON it was read from. */
abstract class JsonParcelable(val json: JSONObject) : Parcelable {
    override fun describeContents() = 0
    // Only the JSON is written, so state set after parsing, such as isInfoWindowShown or a
    // reassigned markers list, is lost in a parcelled copy.
    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeString(json.toString())
}

class Anchor(val x: Float, val y: Float)

class Callout(j: JSONObject) {
    val content: String? = j.str("content")
    val color: String? = j.str("color")
    /**
     * fontSize and padding are read as numbers and cut to whole values, so 14.9 becomes 14.
     */
    val fontSize: Int? = j.float("fontSize")?.toInt()
    val textAlign: String? = j.str("textAlign")
    val bgColor: String? = j.str("bgColor")
    val borderWidth: Float = j.optDouble("borderWidth", 0.0).toFloat()
    val borderColor: String? = j.str("borderColor")
    val borderRadius: Float = j.optDouble("borderRadius", 0.0).toFloat()
    val padding: Int? = j.float("padding")?.toInt()
    val display: String? = j.str("display")
    val anchorX: Float = j.optDouble("anchorX", 0.0).toFloat()
    val anchorY: Float = j.optDouble("anchorY", 0.0).toFloat()
}

class CustomCallout(j: JSONObject) {
    val display: String? = j.str("display")
    val anchorX: Float = j.optDouble("anchorX", 0.0).toFloat()
    val anchorY: Float = j.optDouble("anchorY", 0.0).toFloat()
}

class Marker(j: JSONObject) : JsonParcelable(j) {
    /**
     * Null only when the key is missing.
     */
    val id: Long? = if (j.has("id")) j.optLong("id") else null
    val latitude = j.optDouble("latitude")
    val longitude = j.optDouble("longitude")
    val alpha = j.float("alpha")
    val rotate = j.optDouble("rotate", 0.0).toFloat()
    val zIndex = j.float("zIndex")
    /**
     * The 0.5 and 1.0 defaults fill in a missing x or y, but only when an anchor object is given.
     * Without an anchor object, anchor stays null.
     */
    val anchor = j.optJSONObject("anchor")?.let { Anchor(it.optDouble("x", 0.5).toFloat(), it.optDouble("y", 1.0).toFloat()) }
    val iconPath = j.str("iconPath")
    val width = j.float("width")
    val height = j.float("height")
    val title = j.str("title")
    val callout = j.optJSONObject("callout")?.let(::Callout)
    val customCallout = j.optJSONObject("customCallout")?.let(::CustomCallout)
    /**
     * Both flags default to false when absent.
     */
    val displayWithCallout = j.optBoolean("displayWithCallout")
    val joinCluster = j.optBoolean("joinCluster")
    var isInfoWindowShown = false

    companion object CREATOR : Parcelable.Creator<Marker> {
        /**
         * Rebuilds the marker by parsing the stored JSON, so every derived field is computed
         * again.
         */
        override fun createFromParcel(p: Parcel) = Marker(JSONObject(p.readString()!!))
        override fun newArray(size: Int) = arrayOfNulls<Marker>(size)
    }
}

class Polyline(j: JSONObject) {
    val points = points(j.optJSONArray("points"))
    val width = j.float("width")
    val color = j.str("color")
    val zIndex = j.float("zIndex")
}

class Circle(j: JSONObject) {
    val latitude = j.optDouble("latitude")
    val longitude = j.optDouble("longitude")
    val radius = j.optDouble("radius", 0.0)
    val strokeWidth = j.float("strokeWidth")
    val color = j.str("color")
    val fillColor = j.str("fillColor")
    val zIndex = j.float("zIndex")
}

class Polygon(j: JSONObject) {
    val points = points(j.optJSONArray("points"))
    val strokeWidth = j.float("strokeWidth")
    val strokeColor = j.str("strokeColor")
    val fillColor = j.str("fillColor")
    val zIndex = j.float("zIndex")
}

class Setting(j: JSONObject) {
    val rotate = j.float("rotate")
    val skew = j.float("skew")
    val enableOverlooking = j.bool("enableOverlooking")
    val enableZoom = j.bool("enableZoom")
    val enableScroll = j.bool("enableScroll")
    val enableRotate = j.bool("enableRotate")
    val enableTraffic = j.bool("enableTraffic")
    val enableSatellite = j.bool("enableSatellite")
    val showCompass = j.bool("showCompass")
    val showLocation = j.bool("showLocation")
}

class Style(j: JSONObject) {
    val left = j.optDouble("left", 0.0).toFloat()
    val top = j.optDouble("top", 0.0).toFloat()
    val width = j.float("width")
    val height = j.float("height")
}

class MapParams(j: JSONObject) : JsonParcelable(j) {
    val mapId: String = j.optString("mapId")
    val map = j.str("map")
    /**
     * Null only when the key is missing, unlike scale and the flags, which also treat JSON null as
     * unset.
     */
    val latitude = if (j.has("latitude")) j.optDouble("latitude") else null
    val longitude = if (j.has("longitude")) j.optDouble("longitude") else null
    val scale = j.float("scale")
    val minScale = j.float("minScale")
    val maxScale = j.float("maxScale")
    val rotate = j.float("rotate")
    val skew = j.float("skew")
    val enableOverlooking = j.bool("enableOverlooking")
    val enableZoom = j.bool("enableZoom")
    val enableScroll = j.bool("enableScroll")
    val enableRotate = j.bool("enableRotate")
    val enableTraffic = j.bool("enableTraffic")
    val enableSatellite = j.bool("enableSatellite")
    val enableBuilding = j.bool("enableBuilding")
    val enablePoi = j.bool("enablePoi")
    val showCompass = j.bool("showCompass")
    val showLocation = j.bool("showLocation")
    val setting = j.optJSONObject("setting")?.let(::Setting)
    /**
     * Mutable because the map fragment's setMarkers sets it to null on reset. Entries that aren't
     * objects stay as nulls.
     */
    var markers: List<Marker?>? = j.optJSONArray("markers").items(::Marker)
    val polyline = j.optJSONArray("polyline").items(::Polyline)
    val circles = j.optJSONArray("circles").items(::Circle)
    val polygons = j.optJSONArray("polygons").items(::Polygon)
    /**
     * Copied into a mutable list of nullable points, which is the parameter type fitPoints takes.
     */
    val includePoints = points(j.optJSONArray("includePoints"))?.toMutableList<LatLng?>()
    val style = j.optJSONObject("style")?.let(::Style)

    companion object CREATOR : Parcelable.Creator<MapParams> {
        override fun createFromParcel(p: Parcel) = MapParams(JSONObject(p.readString()!!))
        override fun newArray(size: Int) = arrayOfNulls<MapParams>(size)
    }
}

class MyClusterItem(val model: Marker) {
    /**
     * Computed once from the model's coordinates when the item is created.
     */
    val position = LatLng(model.latitude, model.longitude)
}
