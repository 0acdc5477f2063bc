/*
 * Adapts an embedded widget's Android Surface into a CanvasSurface that drawing commands can
 * target. Configuration comes from the JSON in the "data" param, which supplies the canvas id and
 * the initial logic size. The Surface is held between onSurfaceCreated and onSurfaceDestroyed, and
 * the widget stays registered with the canvas manager for that span. Drawing follows a
 * lock-draw-post cycle: getAndroidCanvas locks a frame, commands draw on it, and postCanvas shows
 * it. Rect changes resize the physical size and notify the CanvasCommands context.
 */
package com.syvonix.lib.applet.canvas.widget

import android.graphics.PorterDuff
import android.graphics.Rect
import android.view.MotionEvent
import android.view.Surface
import com.syvonix.lib.applet.canvas.FinCanvasManager as CanvasManager
import com.syvonix.lib.applet.canvas.command.CanvasCommands
import com.syvonix.lib.applet.canvas.core.*
import com.syvonix.lib.applet.modules.ext.ContextUtils
import com.syvonix.lib.applet.modules.ext.DimensionUtils
import com.syvonix.lib.applet.page.PageCore
import com.syvonix.lib.applet.api.canvas.CanvasModule
import com.syvonix.lib.applet.utils.MutableSize
import com.syvonix.lib.applet.utils.MutableSizeF
import com.syvonix.lib.applet.utils.Size
import com.syvonix.lib.applet.utils.SizeF
import com.syvonix.lib.applet.utils.ThreadUtils
import com.tencent.smtt.export.external.embeddedwidget.interfaces.IEmbeddedWidget
import com.tencent.smtt.export.external.embeddedwidget.interfaces.IEmbeddedWidgetClient
import org.json.JSONObject

class CanvasWidget(
        private val pageCore: PageCore
        , private val params: Map<String, String>
        , widget: IEmbeddedWidget
) : IEmbeddedWidgetClient, CanvasSurface {

    /**
     * Parsed once on first use, then shared by getCanvasId and the logic size.
     */
    private val paramsJson by lazy {
        JSONObject(params["data"] ?: "")
    }

    /**
     * Resolved from the activity behind the page context on first use, which is the first
     * onSurfaceCreated.
     */
    private val finCanvasManager by lazy {
        CanvasManager.getInstance(ContextUtils.findActivity(this.androidContext) as android.app.Activity)
    }

    private var surface: Surface? = null

    private var canvas: android.graphics.Canvas? = null

    /**
     * Locks at most one frame at a time, and repeated calls return it until postCanvas. Each new
     * frame is cleared and scaled by density so commands draw in logic units; with density 2, a
     * 100-unit line covers 200 pixels.
     */
    override fun getAndroidCanvas(): android.graphics.Canvas {
        val androidSurface = this.surface
        require(androidSurface != null) { "call androidCanvas before onSurfaceCreated or after " + "onSurfaceDestroyed" }
        if (canvas == null) {
            canvas = androidSurface.lockCanvas(null)
            canvas?.drawColor(0, PorterDuff.Mode.CLEAR)
            canvas?.scale(densityX, densityY)
        }
        return canvas!!
    }

    override fun getAndroidContext(): android.content.Context {
        return pageCore.context
    }

    override fun getCanvasId(): String {
        return paramsJson.optString("canvasId")
    }

    override fun getLogicSize(): SizeF {
        return logicSizeLazy
    }

    private val logicSizeLazy by lazy {

        // A missing position or missing fields give a 0 by 0 size. The object is mutable so
        // setLogicSize and setSize can update it in place.
        val position = paramsJson.optJSONObject("position") ?: JSONObject()
        val width = position.optDouble("width", 0.0).toFloat()
        val height = position.optDouble("height", 0.0).toFloat()
        MutableSizeF(width, height)
    }

    override fun getPhysicalSize(): Size {
        return physicalSizeLazy
    }

    /**
     * Computed from the logic size at first access, converting dp to pixels, and later overwritten
     * in place by setSize.
     */
    private val physicalSizeLazy by lazy {
        MutableSize(
                DimensionUtils.dpToPx(logicSize.width, this.androidContext)
                , DimensionUtils.dpToPx(logicSize.height, this.androidContext)
        )
    }

    override fun getScreenType(): Int {
        return 0
    }

    override fun isSurfaceValid(): Boolean {
        return surface?.isValid ?: false
    }

    override fun postCanvas() {
        // Posting happens only if a frame was locked. Clearing the field makes the next
        // getAndroidCanvas lock a fresh frame.
        val androidCanvas = canvas
        if (androidCanvas != null) {
            surface?.unlockCanvasAndPost(androidCanvas)
            canvas = null
        }
    }

    // The logic size follows the physical size until it is set explicitly.
    private var dirty = true

    fun isDirty(): Boolean {
        return dirty
    }

    override fun setLogicSize(width: Float, height: Float) {
        (logicSize as MutableSizeF).set(width, height)
        // Once the size is set explicitly, setSize no longer derives the logic size from the
        // physical size.
        dirty = false
    }

    override fun getCanvasContext(): CanvasCommands {
        return canvasContextLazy
    }

    private val canvasContextLazy by lazy {
        CanvasCommands(this)
    }

    override fun onActive() {
    }

    override fun onDeactive() {
    }

    override fun onDestroy() {
    }

    override fun onRectChanged(rect: Rect?) {
        if (rect != null) {
            // Resizing and the context notification happen only when the pixel size actually
            // changes, so repeated identical rects do nothing.
            val physicalWidth = DimensionUtils.dpToPx(rect.width(), this.androidContext)
            val physicalHeight = DimensionUtils.dpToPx(rect.height(), this.androidContext)
            if (physicalWidth != this.physicalSize.width.toInt() || physicalHeight != this.physicalSize.height.toInt()) {
                setSize(physicalWidth, physicalHeight)
                canvasContext.onSizeChanged()
            }
        }
    }

    fun setSize(width: Int, height: Int) {
        val densityX = this.densityX
        val densityY = this.densityY
        (physicalSize as MutableSize).set(width, height)
        // For example, 300 by 150 pixels at density 2 gives a logic size of 150 by 75 while still
        // dirty.
        if (isDirty()) {
            (logicSize as MutableSizeF).set(width / densityX, height / densityY)
        }
    }

    override fun onRequestRedraw() {
    }

    override fun onSurfaceCreated(surface: Surface?) {
        this.surface = surface
        finCanvasManager.register(this)

        // The page is told the canvas is ready only after the surface is stored and registered,
        // and the message is posted on the main thread.
        ThreadUtils.getMainHandler().post {
            pageCore.sendToPageBridge(
                    CanvasModule.eventName(canvasId)
                    , JSONObject().put("errMsg", "insertCanvas:ok").toString()
            )
        }
    }

    override fun onSurfaceDestroyed(surface: Surface?) {
        // Unregistered before the surface is dropped, so the manager stops using this widget
        // first.
        finCanvasManager.unregister(this)
        this.surface = null
        // A frame locked on the old surface can't be posted on the next one.
        this.canvas = null
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        return false
    }

    override fun onVisibilityChanged(visible: Boolean) {
    }
}
