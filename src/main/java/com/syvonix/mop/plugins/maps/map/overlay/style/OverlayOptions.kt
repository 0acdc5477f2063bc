/*
 * Applies the same layering rules to polyline, polygon and circle options: a style string picks
 * the draw level, an optional index sets the z-index, and each function returns the same options
 * object for chaining.
 */
package com.syvonix.mop.plugins.maps.map.overlay.style

import com.tencent.tencentmap.mapsdk.maps.model.CircleOptions
import com.tencent.tencentmap.mapsdk.maps.model.PolygonOptions
import com.tencent.tencentmap.mapsdk.maps.model.PolylineOptions

internal fun PolylineOptions.applyStyle(
        index: Int?, style: String?
): PolylineOptions {
        // Only exact lowercase strings match; for example "aboveroads" gives level 0, while null
        // or "AboveRoads" falls through to level 2.
        level(
                when (style) {
                        "abovebuildings" -> 1
                        "aboveroads" -> 0
                        else -> 2
                }
        )
        // A null index gives z-index 0.
        zIndex(index ?: 0)
        return this
}

internal fun PolygonOptions.applyStyle(
        index: Int?, style: String?
): PolygonOptions {
        level(
                when (style) {
                        "abovebuildings" -> 1
                        "aboveroads" -> 0
                        else -> 2
                }
        )
        zIndex(index ?: 0)
        return this
}

internal fun CircleOptions.applyStyle(
        index: Int?, style: String?
): CircleOptions {
        level(
                when (style) {
                        "abovebuildings" -> 1
                        "aboveroads" -> 0
                        else -> 2
                }
        )
        zIndex(index ?: 0)
        return this
}
