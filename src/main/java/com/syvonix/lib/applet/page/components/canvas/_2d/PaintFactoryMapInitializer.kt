/*
 * Builds the lookup from paint-setter method names to draw-step factories, each wrapped through
 * the context's factory call. Some factories receive the context directly; others receive this
 * initializer and read the context back through its public context property, as the font and
 * line-cap factories do. The map is built anew on every call, so a caller that wants one shared
 * table must keep the result.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import com.syvonix.lib.applet.page.components.canvas._2d.step.OnDrawActionFactory

internal class PaintFactoryMapInitializer(
        val context: Canvas2DContext
) : () -> Map<String, OnDrawActionFactory> {

    override fun invoke(): Map<String, OnDrawActionFactory> {
        // Keys are the exact method names the caller sends, so a setter with no pair here has no
        // entry in the map.
        return mapOf(
                "setStrokeStyle" to context.factory(StrokeStyleFactory(context)),
                "setFillStyle" to context.factory(FillStyleFactory(this)),
                "setLineWidth" to context.factory(LineWidthFactory(this)),
                "setFont" to context.factory(FontFactory(this)),
                "setFontSize" to context.factory(FontSizeFactory(this)),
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
                "setGlobalAlpha" to context.factory(GlobalAlphaFactory(this)),
                "setGlobalCompositeOperation" to context.factory(GlobalCompositeOperationFactory(this)),
                "setLineDashOffset" to context.factory(UnsupportedPaintFactory(this)),
        )
    }
}
