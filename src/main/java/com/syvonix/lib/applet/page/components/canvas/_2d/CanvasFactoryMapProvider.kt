/*
 * Builds the table that maps each 2D canvas method name to the factory that turns its JSON
 * arguments into a draw step. Larger steps come from factory classes that are given this provider,
 * while small ones are inline lambdas. Save and restore share two stacks on the context, one of
 * paints and one of canvas save counts, and these must stay the same depth. Transform entries read
 * their arguments in onCreateExtra and apply them to the canvas in onDraw.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.PointF
import com.syvonix.lib.applet.modules.ext.orDefault
import com.syvonix.lib.applet.page.components.canvas._2d.Canvas2DContext.CreateExtraAction
import com.syvonix.lib.applet.page.components.canvas._2d.Canvas2DContext.Transform
import com.syvonix.lib.applet.page.components.canvas._2d.step.OnDrawActionFactory

internal class CanvasFactoryMapProvider(
    private val context: Canvas2DContext
) : () -> Map<String, OnDrawActionFactory> {

    /**
     * Exposes the context to the step factory classes that receive this provider.
     */
    val canvas2D get() = context

    override fun invoke(): Map<String, OnDrawActionFactory> {
        return mapOf(
            "setSize" to context.factory(ScaleStepFactory(this)),
            "clearRect" to context.factory(ClipRectStepFactory(this)),
            "fillText" to context.factory(FillTextStepFactory(this)),
            "strokeText" to context.factory(StrokeTextStepFactory(this)),
            "save" to context.factory { _, _ ->
                CreateExtraAction.builder(MyPaintProvider)
                    .onDraw { canvas, paint, extra ->
                        extra.set(paint)
                        // The paint snapshot and the canvas save count are pushed as a pair, so
                        // restore can pop one of each.
                        context.savedPaints.push(extra)
                        context.onDrawStates.saveCountStack.push(canvas.save())
                    }.createStep(context)
            },
            "restore" to context.factory { _, _ ->
                context.onDrawOnly { canvas, paint ->
                    if (context.savedPaints.isEmpty()) {
                        // A restore with no matching save does nothing, so the paint and canvas
                        // stay unchanged.
                        return@onDrawOnly
                    }
                    paint.set(context.savedPaints.pop())
                    val saveCount = context.onDrawStates.saveCountStack.pop()
                    // restoreToCount also undoes any nested saves made above this one.
                    canvas.restoreToCount(saveCount)
                }
            },
            "rotate" to context.factory { _, data ->
                context.newStep(object : CreateExtraAction<Float>() {
                    override fun onCreateExtra(): Float {
                        // Converts the radian argument to the degrees that Canvas.rotate expects,
                        // so 1.5708 gives about 90; a missing argument yields NaN from optDouble,
                        // which goes through orDefault with 0.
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
                    // Only the two scale values are used; the offsets and skews stay zero, and
                    // onDraw does not read the Matrix.
                    Transform(scaleX, scaleY, 0f, 0f, 0f, 0f, Matrix())
                }.onDraw { canvas, _, extra ->
                    // Multiplies onto the current transform, so a scale after a translate leaves the offset.
                    canvas.scale(extra.scaleX, extra.scaleY)
                }.createStep(context)
            },
            "translate" to context.factory { _, data ->
                context.newStep(object : CreateExtraAction<PointF>() {
                    override fun onCreateExtra(): PointF {
                        val x = data.optDouble(0).toFloat()
                        val y = data.optDouble(1).toFloat()
                        return PointF(x, y)
                    }

                    override fun onDraw(canvas: Canvas, paint: MyPaint, extra: PointF) {
                        canvas.translate(extra.x, extra.y)
                    }
                })
            },
            "setTransform" to context.factory(SetTransformStepFactory(this)),
            "transform" to context.factory(ApplyTransformStepFactory(this)),
            "drawImage" to context.factory(DrawImageStepFactory(this)),
            "preloadImage" to context.factory(PreloadImageAction(context)),
        )
    }

}
