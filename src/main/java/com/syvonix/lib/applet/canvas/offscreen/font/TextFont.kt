/*
 * Parses a CSS-like font string into style flags, a px size and a family, then builds an Android
 * Typeface from them. Tokens before the first one ending in px set italic and bold, that token
 * gives the size, and everything after it is the family.
 */
package com.syvonix.lib.applet.canvas.offscreen.font

import android.content.Context
import android.graphics.Typeface

/**
 * A CSS font shorthand such as "italic bold 16px serif"; sizes are in canvas units.
 */
class TextFont(private val italic: Boolean, private val bold: Boolean, private val size: Float, private val family: String) {

    class FontInfo(val typeface: Typeface, val textSize: Float)

    fun getFontInfo(context: Context) = FontInfo(Typeface.create(family, (if (bold) Typeface.BOLD else 0) or (if (italic) Typeface.ITALIC else 0)), size)

    companion object {
        /**
         * For example, "italic 600 14px 'My Font'" gives italic, bold, 14 and My Font. Without a
         * px token, the style words still count, but the size is 10 and the family is sans-serif.
         */
        fun parse(font: String): TextFont {
            val parts = font.trim().split(Regex("\\s+"))
            val sizeAt = parts.indexOfFirst { it.endsWith("px") }
            val before = if (sizeAt < 0) parts else parts.subList(0, sizeAt)
            return TextFont(
                before.any { it == "italic" || it == "oblique" },
                before.any { it == "bold" || it == "bolder" || (it.toIntOrNull() ?: 0) >= 600 },
                parts.getOrNull(sizeAt)?.removeSuffix("px")?.toFloatOrNull() ?: 10F,
                if (sizeAt < 0) "sans-serif" else parts.drop(sizeAt + 1).joinToString(" ").trim('"', '\'').ifEmpty { "sans-serif" }
            )
        }
    }
}
