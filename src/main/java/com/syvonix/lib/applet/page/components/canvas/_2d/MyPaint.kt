/*
 * Extends Paint with the canvas state that Paint lacks: global alpha, text baseline, separate fill
 * and stroke colour or shader, and font family, style and weight. The font setters rebuild the
 * typeface from all three parts, and set copies every extra field. toFillPaint, toStrokePaint and
 * toImagePaint each return a new Paint, leaving this one unchanged.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import android.graphics.Color
import android.graphics.Paint
import android.graphics.Shader
import android.graphics.Typeface

/**
 * The drawing state of a 2D context kept on one Paint; fill and stroke styles are applied by
 * [toFillPaint] and [toStrokePaint] with [globalAlpha] (0-255) folded in.
 */
class MyPaint : Paint(ANTI_ALIAS_FLAG) {

    var globalAlpha = 255
    var textBaseline = "alphabetic"
    var fillColor = Color.BLACK
    var fillShader: Shader? = null
    var strokeColor = Color.BLACK
    var strokeShader: Shader? = null
    private var fontFamily = "sans-serif"
    private var italic = false
    private var bold = false

    init {
        // The starting font size is 10 canvas units.
        textSize = 10F
    }

    /**
     * Paint.set copies only the base Paint fields; a plain Paint source leaves the extra fields as
     * they were.
     */
    override fun set(src: Paint) {
        super.set(src)
        if (src is MyPaint) {
            globalAlpha = src.globalAlpha
            textBaseline = src.textBaseline
            fillColor = src.fillColor
            fillShader = src.fillShader
            strokeColor = src.strokeColor
            strokeShader = src.strokeShader
            fontFamily = src.fontFamily
            italic = src.italic
            bold = src.bold
        }
    }

    fun setFontFamily(family: String) {
        fontFamily = family
        updateTypeface()
    }

    fun setFontStyle(style: String) {
        italic = style == "italic" || style == "oblique"
        updateTypeface()
    }

    fun setFontWeight(weight: String) {
        // Example: "700" is bold, "500" is not, and any other word but bold or bolder counts as 0.
        bold = weight == "bold" || weight == "bolder" || (weight.toIntOrNull() ?: 0) >= 600
        updateTypeface()
    }

    private fun updateTypeface() {
        typeface = Typeface.create(fontFamily, (if (bold) Typeface.BOLD else 0) or (if (italic) Typeface.ITALIC else 0))
    }

    /**
     * Moves y so the named edge of the text lands at y; metrics above the baseline are negative.
     * Example: ascent -8 with "top" returns y + 8; "alphabetic" and unknown values return y.
     */
    fun getTextBaselineYOf(y: Float): Float {
        val metrics = fontMetrics
        return y - when (textBaseline) {
            "bottom" -> metrics.descent
            "hanging" -> metrics.top
            "middle" -> (metrics.ascent + metrics.descent) / 2
            "top" -> metrics.ascent
            "ideographic" -> metrics.bottom
            else -> 0F
        }
    }

    /**
     * Dash effects are removed for fills only.
     */
    fun toFillPaint(): Paint = styled(Style.FILL, fillColor, fillShader).apply { pathEffect = null }

    fun toStrokePaint(): Paint = styled(Style.STROKE, strokeColor, strokeShader)

    /**
     * Alpha is set straight to globalAlpha, ignoring any colour alpha, and the shader is cleared
     * so the bitmap is drawn as it is.
     */
    fun toImagePaint(): Paint = Paint(this).apply {
        shader = null
        alpha = globalAlpha
        isFilterBitmap = true
    }

    /**
     * With a shader the colour is set to opaque black so only globalAlpha scales it. Example:
     * colour alpha 128 and globalAlpha 128 give 128 * 128 / 255 = 64.
     */
    private fun styled(style: Style, color: Int, shader: Shader?) = Paint(this).also {
        it.style = style
        it.color = if (shader != null) Color.BLACK else color
        it.shader = shader
        it.alpha = it.alpha * globalAlpha / 255
    }
}
