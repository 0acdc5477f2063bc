/*
 * Parses page color strings into ARGB ints for the map.
 */
package com.syvonix.mop.plugins.maps.map.util

import android.graphics.Color

object ColorUtils {
    /** `#RRGGBB` or `#RRGGBBAA` to an ARGB int; anything else gives the default. */
    fun toColor(color: String?, default: Long): Int {
        val hex = color?.removePrefix("#") ?: return default.toInt()
        return runCatching {
            when (hex.length) {
                6 -> Color.parseColor("#$hex")
                // Moves the trailing alpha pair to the front, so "#FF000080" becomes "#80FF0000"
                // for parseColor. Bad hex digits also fall back to the default.
                8 -> Color.parseColor("#" + hex.substring(6) + hex.substring(0, 6))
                else -> default.toInt()
            }
        }.getOrDefault(default.toInt())
    }

    fun parseColor(color: String, default: Long) = toColor(color, default)
}
