/*
 * Provides a canvas that draws into its own ARGB_8888 bitmap rather than a view, and exposes a 2D
 * context and images of what was drawn. The constructor binds that bitmap as the drawing target
 * and hands the Activity to a debug preview helper. renderer clears the bitmap, lets the context
 * replay its drawing onto this canvas, then asks the helper to show the result. The Context is
 * held only weakly, so members that read it fail once it has been collected.
 */
package com.syvonix.lib.applet.page.components.canvas.offscreen

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import com.syvonix.lib.applet.modules.ext.DimensionUtils
import com.syvonix.lib.applet.modules.ext.getDensity
import com.syvonix.lib.applet.page.components.canvas.ICanvas
import com.syvonix.lib.applet.page.components.canvas.ICanvasContext
import com.syvonix.lib.applet.page.components.canvas._2d.clear
import org.json.JSONObject
import java.lang.ref.WeakReference

class OffScreenCanvas(
    override val canvasId: String,
    context: Context,
    bitmapWidth: Int,
    bitmapHeight: Int
) : Canvas(), ICanvas {

    companion object {
        private const val TAG = "OffScreenCanvas"
    }

    private val contextRef: WeakReference<Context> = WeakReference(context)

    /**
     * Throws IllegalStateException, rather than returning null, once the weakly held Context is
     * gone.
     */
    val context: Context
        get() = contextRef.get() ?: throw IllegalStateException("Do not use a destroyed Canvas")

    override val canvasContext = OffScreenCanvasContext(this)

    /**
     * Converts the pixel width to dp. For example, a width of 300 at density 2.0 gives 150.
     */
    override val widthDp: Float
        get() = width / contextRef.get()!!.getDensity()

    override val heightDp: Float
        get() = height / contextRef.get()!!.getDensity()

    private val drawingBitmap =
        Bitmap.createBitmap(
            bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888
        )

    /**
     * Each read calls Bitmap.createBitmap on the drawing bitmap, which returns an immutable
     * bitmap.
     */
    override val bitmap: Bitmap
        get() = Bitmap.createBitmap(drawingBitmap)

    /**
     * Ignores type and arguments and returns the same 2D context on every call.
     */
    override fun getContext(type: String, arguments: JSONObject?): ICanvasContext {
        return canvasContext
    }

    /**
     * setBitmap must run before any drawing so that the drawing lands in drawingBitmap. The cast
     * throws ClassCastException when the given Context is not an Activity.
     */
    init {
        setBitmap(drawingBitmap)
        OffScreenDebugger.debuggable = false
        OffScreenDebugger.install(context as Activity)
    }

    /**
     * Clearing first means each frame starts from an empty bitmap. Only what the context draws in
     * onDraw remains afterwards.
     */
    override fun renderer() {
        clear()
        canvasContext.onDraw(this)
        OffScreenDebugger.display(canvasContext)
    }

    private object OffScreenDebugger {
        private const val DISPLAY_VIEW_TAG = "FIN_OFFSCREEN_CANVAS_DISPLAY_TAG"

        /**
         * Adds at most one dashed-border preview ImageView per Activity, centered in the decor
         * view. The tag lookup stops a second install, and nothing is added unless isActive allows
         * it.
         */
        fun install(activity: Activity) {
            if (!isActive()) {
                return
            }

            if (isInstalled(activity)) {
                return
            }

            val preview = ImageView(activity)
            preview.tag = DISPLAY_VIEW_TAG

            val background = GradientDrawable()
            val strokeWidth = DimensionUtils.dpToPx(1, preview.context)
            val dashWidth = DimensionUtils.dpToPx(4, preview.context).toFloat()
            val dashGap = DimensionUtils.dpToPx(2, preview.context).toFloat()
            background.setStroke(strokeWidth, Color.LTGRAY, dashWidth, dashGap)
            preview.background = background

            val frameLayoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.CENTER
            )

            (activity.window.decorView as FrameLayout).addView(preview, frameLayoutParams)
        }

        private fun isInstalled(activity: Activity): Boolean {
            return getDisplayView(activity) != null
        }

        private fun getDisplayView(activity: Activity): ImageView? {
            return activity.window.decorView
                .findViewWithTag<View>(DISPLAY_VIEW_TAG) as ImageView?
        }

        /**
         * Only updates a preview that already exists and never creates one. It shows drawingBitmap
         * itself, so the preview follows later drawing.
         */
        fun display(context: OffScreenCanvasContext) {
            if (!isActive()) {
                return
            }

            val activity = context.context as Activity

            if (!isInstalled(activity)) {
                return
            }

            val displayView = getDisplayView(activity)

            displayView?.setImageBitmap((context.iCanvas as OffScreenCanvas).drawingBitmap)
        }

        var debuggable: Boolean = false

        private fun isActive(): Boolean = false

    }
}
