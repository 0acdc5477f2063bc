package com.syvonix.lib.applet.page.components.canvas._2d

import com.syvonix.lib.applet.page.components.canvas._2d.step.OnDrawActionFactory

/**
 * Maps each paint setter method name to the factory that builds its draw step.
 */
internal class PaintFactoryMapInitializer(
        val context: Canvas2DContext
) : () -> Map<String, OnDrawActionFactory> {

    val outer get() = context
    /**
     * Keys must match incoming method names exactly. Each factory receives this initializer, so
     * every step shares one context. A repeated key would keep only its last entry.
     */
    override fun invoke(): Map<String, OnDrawActionFactory> {
        return mapOf(
                "setStrokeStyle" to context.factory(StrokeStyleFactory(context)),
                "setFillStyle" to context.factory(PaintFactoryMap2_2(this)),
                "setLineWidth" to context.factory(PaintFactoryMap2_3(this)),
                "setFont" to context.factory(PaintFactoryMap2_4(this)),
                "setFontSize" to context.factory(PaintFactoryMap2_5(this)),
                "setFontStyle" to context.factory(SetFontStyleFactory(this)),
                "setFontFamily" to context.factory(SetFontFamilyFactory(this)),
                "setFontWeight" to context.factory(SetFontWeightFactory(this)),
                "setLineCap" to context.factory(SetLineCapFactory(this)),
                "setLineDash" to context.factory(LineDashFactory(context)),
                "setLineJoin" to context.factory(LineJoinFactory(context)),
                "setMiterLimit" to context.factory(MiterLimitFactory(context)),
                "setShadow" to context.factory(ShadowFactory(context)),
                "setTextAlign" to context.factory(TextAlignFactory(context)),
                "setTextBaseline" to context.factory(TextBaselineFactory(context)),
                "setGlobalAlpha" to context.factory(PaintFactoryMap2_16(this)),
                "setGlobalCompositeOperation" to context.factory(PaintFactoryMap2_17(this)),
                "setLineDashOffset" to context.factory(PaintFactoryMap2_18(this)),
        )
    }
}
