/*
 * Defines what the command canvas code needs from a drawing target: an Android canvas and context,
 * an id for lookup, logic and physical sizes, a way to post results, and the CanvasCommands that
 * drive it. The extension properties give property-style access to these getters.
 */
package com.syvonix.lib.applet.canvas.core

import android.content.Context
import android.graphics.Canvas
import com.syvonix.lib.applet.canvas.command.CanvasCommands
import com.syvonix.lib.applet.utils.Size
import com.syvonix.lib.applet.utils.SizeF

/**
 * A surface that command canvases draw on; sizes are in canvas units (logic) and pixels
 * (physical).
 */
interface CanvasSurface {
    fun getAndroidCanvas(): Canvas
    fun getAndroidContext(): Context
    fun getCanvasId(): String
    fun getLogicSize(): SizeF
    fun getPhysicalSize(): Size
    fun getScreenType(): Int
    fun isSurfaceValid(): Boolean
    fun postCanvas()
    fun setLogicSize(width: Float, height: Float)
    fun getCanvasContext(): CanvasCommands
}

val CanvasSurface.androidCanvas get() = getAndroidCanvas()
val CanvasSurface.androidContext get() = getAndroidContext()
val CanvasSurface.canvasId get() = getCanvasId()
val CanvasSurface.logicSize get() = getLogicSize()
val CanvasSurface.physicalSize get() = getPhysicalSize()
val CanvasSurface.canvasContext get() = getCanvasContext()
/**
 * Both axes read the same display density, so both are 2.0 on a density-2 screen.
 */
val CanvasSurface.densityX get() = androidContext.resources.displayMetrics.density
val CanvasSurface.densityY get() = androidContext.resources.displayMetrics.density
