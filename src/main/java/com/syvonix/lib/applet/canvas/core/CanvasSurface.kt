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
interface Canvas2 {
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

val Canvas2.androidCanvas get() = getAndroidCanvas()
val Canvas2.androidContext get() = getAndroidContext()
val Canvas2.canvasId get() = getCanvasId()
val Canvas2.logicSize get() = getLogicSize()
val Canvas2.physicalSize get() = getPhysicalSize()
val Canvas2.canvasContext get() = getCanvasContext()
val Canvas2.densityX get() = androidContext.resources.displayMetrics.density
val Canvas2.densityY get() = androidContext.resources.displayMetrics.density
