/*
 * Recorded drawing calls become DrawStep objects that hand their work to an optional OnDrawAction.
 * Create runs onCreate once, each draw runs onPrepare and then onDraw on the given canvas and
 * paint, and recycle runs onRecycle. OnDrawActionAdapter supplies empty bodies, so an action
 * overrides only what it needs. DrawStepGroup replays a list of steps in order as one step, and a
 * factory maps a method name and its JSON arguments to a step.
 */
package com.syvonix.lib.applet.page.components.canvas._2d.step

import android.graphics.Canvas
import com.syvonix.lib.applet.page.components.canvas._2d.MyPaint
import org.json.JSONArray

interface OnDrawAction {
    fun onCreate(paint: MyPaint)
    fun onPrepare(paint: MyPaint)
    fun onDraw(canvas: Canvas, paint: MyPaint)
    fun onRecycle()
}

open class OnDrawActionAdapter : OnDrawAction {
    override fun onCreate(paint: MyPaint) {}
    override fun onPrepare(paint: MyPaint) {}
    override fun onDraw(canvas: Canvas, paint: MyPaint) {}
    override fun onRecycle() {}
}

interface OnDrawActionFactory {
    fun create(method: String, data: JSONArray): DrawStep
}

/**
 * One recorded call: created once when parsed, prepared and drawn on every replay.
 */
open class DrawStep(private val action: OnDrawAction? = null) {

    var name = ""

    open fun create(paint: MyPaint) {
        action?.onCreate(paint)
    }

    /**
     * onPrepare runs before onDraw on every replay, so the action can set up the shared paint
     * before it draws.
     */
    open fun draw(canvas: Canvas, paint: MyPaint) {
        action?.onPrepare(paint)
        action?.onDraw(canvas, paint)
    }

    open fun recycle() {
        action?.onRecycle()
    }
}

/**
 * Only draw and recycle are passed on to the children, in list order; create is the base one,
 * which does nothing because a group has no action.
 */
class DrawStepGroup(private val steps: List<DrawStep>) : DrawStep() {

    override fun draw(canvas: Canvas, paint: MyPaint) = steps.forEach { it.draw(canvas, paint) }

    override fun recycle() = steps.forEach { it.recycle() }
}
