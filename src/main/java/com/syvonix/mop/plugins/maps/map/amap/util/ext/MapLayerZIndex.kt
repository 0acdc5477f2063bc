/*
 * Sets the z-index on AMap polyline, polygon and circle options from an optional numeric index and
 * an optional layer name, then returns the same options for chaining; all three functions apply
 * identical rules.
 */
package com.syvonix.mop.plugins.maps.map.amap.util.ext

import com.amap.api.maps.model.CircleOptions
import com.amap.api.maps.model.PolygonOptions
import com.amap.api.maps.model.PolylineOptions

// A named layer overrides the given index; without either the index defaults to 1
fun PolylineOptions.applyZIndex(index: Float?, layer: String?): PolylineOptions {
    val tmpIndex = (if (layer != null) {
        // Layer names are matched exactly, so an unknown or differently cased name falls back to
        // index: "roads" with index 3f gives 3f, and with a null index it gives 1f.
        when (layer) {
            "abovebuildings" -> 0f
            "abovelabels" -> 1f
            "aboveroads" -> 0f
            else -> index
        }
    } else {
        index
    }) ?: 1f
    return zIndex(tmpIndex)
}

fun PolygonOptions.applyZIndex(index: Float?, layer: String?): PolygonOptions {
    val tmpIndex = (if (layer != null) {
        when (layer) {
            "abovebuildings" -> 0f
            "abovelabels" -> 1f
            "aboveroads" -> 0f
            else -> index
        }
    } else {
        index
    }) ?: 1f
    return zIndex(tmpIndex)
}

fun CircleOptions.applyZIndex(index: Float?, layer: String?): CircleOptions {
    val tmpIndex = (if (layer != null) {
        when (layer) {
            "abovebuildings" -> 0f
            "abovelabels" -> 1f
            "aboveroads" -> 0f
            else -> index
        }
    } else {
        index
    }) ?: 1f
    return zIndex(tmpIndex)
}
