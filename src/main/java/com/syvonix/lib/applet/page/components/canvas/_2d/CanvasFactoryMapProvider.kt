package com.syvonix.lib.applet.page.components.canvas._2d

import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.PointF
import com.syvonix.lib.applet.modules.ext.orDefault
import com.syvonix.lib.applet.page.components.canvas._2d.Canvas2DContext.CreateExtraAction
import com.syvonix.lib.applet.page.components.canvas._2d.Canvas2DContext.Transform
import com.syvonix.lib.applet.page.components.canvas._2d.step.OnDrawActionFactory

/**
 * Maps each canvas method name to the factory that builds its draw step; names not listed here get
 * no factory.
 */
internal class CanvasFactoryMapProvider(
    private val context: Canvas2DContext
) : () -> Map<String, OnDrawActionFactory> {

    /**
     * A fresh map with new action instances is built on every call.
     */
    override fun invoke(): Map<String, OnDrawActionFactory> {
        return mapOf(
            "setSize" to context.factory(SetSizeAction(context)),
            "clearRect" to context.factory(ClearRectAction(context)),
            "fillText" to context.factory(FillTextAction(context)),
            "strokeText" to context.factory(StrokeTextAction(context)),
            "save" to context.factory { _, _ ->
                CreateExtraAction.builder(SaveExtra)
                    .onDraw { canvas, paint, extra ->
                        extra.set(paint)
                        // The paint copy and the canvas save count are pushed together, so restore
                        // can pop both in step.
                        context.savedPaints.push(extra)
                        context.onDrawStates.saveCountStack.push(canvas.save())
                    }.createStep(context)
            },
            "restore" to context.factory { _, _ ->
                context.onDrawOnly { canvas, paint ->
                    if (context.savedPaints.isEmpty()) {
                        // A restore with no matching save is ignored rather than popping empty
                        // stacks.
                        return@onDrawOnly
                    }
                    paint.set(context.savedPaints.pop())
                    val saveCount = context.onDrawStates.saveCountStack.pop()
                    canvas.restoreToCount(saveCount)
                }
            },
            "rotate" to context.factory { _, data ->
                context.newStep(object : CreateExtraAction<Float>() {
                    override fun onCreateExtra(): Float {
                        // The input angle is in radians and Canvas.rotate takes degrees, e.g. π/2
                        // becomes 90.
                        return Math.toDegrees(data.optDouble(0).orDefault(0)).toFloat()
                    }

                    override fun onDraw(canvas: Canvas, paint: MyPaint, extra: Float) {
                        canvas.rotate(extra)
                    }
                })
            },
            "scale" to context.factory { _, data ->
                CreateExtraAction.builder {
                    val scaleX = data.optDouble(0).toFloat()
                    val scaleY = data.optDouble(1).toFloat()
                    Transform(scaleX, scaleY, 0f, 0f, 0f, 0f, Matrix())
                }.onDraw { canvas, _, extra ->
                    // 1. 拿到原来的矩阵数据
                    canvas.getMatrix(extra.matrix)
                    // 2. 进行形变
                    val matrix = extra.matrix
                    // Scale is applied after the current canvas matrix; skew and translate are
                    // zero here, so they leave it unchanged.
                    matrix.postScale(extra.scaleX, extra.scaleY)
                    matrix.postSkew(extra.skewX, extra.skewY)
                    matrix.postTranslate(
                        extra.translateX * context.xScale,
                        extra.translateY * context.yScale
                    )
                    // 3. 应用修改后的矩阵
                    canvas.setMatrix(extra.matrix)
                }.createStep(context)
            },
            "translate" to context.factory { _, data ->
                context.newStep(object : CreateExtraAction<PointF>() {
                    override fun onCreateExtra(): PointF {
                        // Offsets go to Canvas.translate as given, without being multiplied by
                        // xScale or yScale.
                        val x = data.optDouble(0).toFloat()
                        val y = data.optDouble(1).toFloat()
                        return PointF(x, y)
                    }

                    override fun onDraw(canvas: Canvas, paint: MyPaint, extra: PointF) {
                        canvas.translate(extra.x, extra.y)
                    }
                })
            },
            "setTransform" to context.factory(SetTransformAction(context)),
            "transform" to context.factory(TransformAction(context)),
            "drawImage" to context.factory(DrawImageAction(context)),
            "preloadImage" to context.factory(PreloadImageAction(context)),
        )
    }

}
