package com.syvonix.lib.applet.page.components.canvas._2d

import com.syvonix.lib.applet.page.components.canvas._2d.step.OnDrawActionFactory

/**
 * Maps each paint setter method name to the factory that builds its draw step.
 */
internal class PaintFactoryMapInitializer(
        val context: Canvas2DContext
) : () -> Map<String, OnDrawActionFactory> {
    /**
     * Keys must match incoming method names exactly. Each factory receives this initializer, so
     * every step shares one context. A repeated key would keep only its last entry.
     */
    override fun invoke(): Map<String, OnDrawActionFactory> {
        return mapOf(
                "setStrokeStyle" to context.factory(SetStrokeStyleFactory(this)),
                "setFillStyle" to context.factory(SetFillStyleFactory(this)),
                "setLineWidth" to context.factory(SetLineWidthFactory(this)),
                "setFont" to context.factory(SetFontFactory(this)),
                "setFontSize" to context.factory(SetFontSizeFactory(this)),
                "setFontStyle" to context.factory(SetFontStyleFactory(this)),
                "setFontFamily" to context.factory(SetFontFamilyFactory(this)),
                "setFontWeight" to context.factory(SetFontWeightFactory(this)),
                "setLineCap" to context.factory(SetLineCapFactory(this)),
                "setLineDash" to context.factory(SetLineDashFactory(this)),
                "setLineJoin" to context.factory(SetLineJoinFactory(this)),
                "setMiterLimit" to context.factory(SetMiterLimitFactory(this)),
                "setShadow" to context.factory(SetShadowFactory(this)),
                "setTextAlign" to context.factory(SetTextAlignFactory(this)),
                "setTextBaseline" to context.factory(SetTextBaselineFactory(this)),
                "setGlobalAlpha" to context.factory(SetGlobalAlphaFactory(this)),
                "setGlobalCompositeOperation" to context.factory(SetGlobalCompositeOperationFactory(this)),
                "setLineDashOffset" to context.factory(SetLineDashOffsetFactory(this)),
        )
    }
}
