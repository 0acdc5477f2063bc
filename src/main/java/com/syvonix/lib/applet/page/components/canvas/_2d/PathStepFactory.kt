/*
 * Turns parsed path commands into one named step group that strokes a path. Unless the first step
 * is beginPath, a path reset is put in front. When a "state" action is present, a step that resets
 * the canvas matrix to the context scale goes before everything else. The last step applies any
 * saved state and strokes the path.
 */
package com.syvonix.lib.applet.page.components.canvas._2d

import android.graphics.Matrix

import com.syvonix.lib.applet.page.components.canvas._2d.Canvas2DContext.CreateExtraAction
import com.syvonix.lib.applet.page.components.canvas._2d.step.DrawStepGroup

import org.json.JSONArray

internal class PathStepFactory(
        private val initializer: PathFactoryMapInitializer
) : (String, JSONArray) -> DrawStepGroup {
    override fun invoke(method: String, data: JSONArray): DrawStepGroup {
        val steps = ArrayList(initializer.context.parse(data))
        // An empty parse yields an empty group with no reset or stroke steps.
        if (steps.isNotEmpty()) {
            if (steps[0].name != "beginPath") {
                steps.add(0, initializer.context.thePath { canvas, paint, path ->
                    path.reset()
                })
            }
            if (initializer.context.hasAction(steps, "state")) {
                // This is added at index 0 after the reset was, so it ends up running first.
                steps.add(0, CreateExtraAction.builder { Matrix() }
                        .onDraw { canvas, paint, arg ->
                            canvas.getMatrix(arg)
                            arg.reset()
                            arg.postScale(initializer.context.xScale, initializer.context.yScale)
                            canvas.setMatrix(arg)
                        }
                        .createStep(initializer.context))
            }
            // The last step applies the saved state's transform, scaled by the context, then
            // strokes the path and clears the state.
            steps.add(initializer.context.thePath { canvas, paint, arg ->
                initializer.context.onDrawStates.lastState?.let { state ->
                    canvas.setMatrix(state.toMatrix().apply { postScale(initializer.context.xScale, initializer.context.yScale) })
                }
                canvas.drawPath(arg, paint.toStrokePaint())
                // Cleared so that a later stroke gets no stale transform unless a state is saved
                // again.
                initializer.context.onDrawStates.lastState = null
            })
        }
        return DrawStepGroup(steps).apply { name = method }
    }
}
