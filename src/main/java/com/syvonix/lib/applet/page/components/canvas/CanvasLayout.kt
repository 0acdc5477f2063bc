/*
 * Places canvas views inside this frame layout from JSON parameters sent by the page, then reports
 * success through the page's callback handler. initWith must run before any insert, remove or
 * update, because pageCore is lateinit and each successful call ends by using it. Every call
 * parses CanvasParams with Gson. insertCanvas records which canvas path the framework supports.
 * That one flag then decides how later remove and update calls find the view: through
 * FinCanvasManager, or by view tag together with CanvasManager.
 */
package com.syvonix.lib.applet.page.components.canvas

import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.FrameLayout
import com.syvonix.lib.applet.api.apiOkString
import com.syvonix.lib.applet.canvas.FinCanvasManager
import com.syvonix.lib.applet.canvas.view.CanvasView
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.model.CanvasParams
import com.syvonix.lib.applet.modules.ext.activity
import com.syvonix.lib.applet.modules.ext.toIntOrZero
import com.syvonix.lib.applet.modules.ext.toPixels
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.PageCore
import com.syvonix.lib.applet.widget.BaseLayout
import com.google.gson.Gson

class CanvasLayout(context: Context) : BaseLayout(context) {

    companion object {
        private const val TAG = "CanvasLayout"
    }

    private val gson = Gson()
    /**
     * Lazy, so the activity cast and lookup happen only when a new-path remove or update first
     * needs it.
     */
    private val finCanvasManager: FinCanvasManager by lazy {
        FinCanvasManager.getInstance(context.activity as Activity)
    }
    /**
     * One flag for the whole layout: each insert overwrites it, so remove and update follow the
     * mode of the most recent insert, not the mode the target canvas was created with.
     */
    private var isNewCanvasSupportedByFramework = false
    private lateinit var pageCore: PageCore

    fun initWith(pageCore: PageCore) {
        this.pageCore = pageCore
    }

    fun insertCanvas(params: String?, callBackId: String?) {
        FLog.d(TAG, "insertCanvas params=$params")
        // Null params end the call silently, and no callback is ever sent.
        params ?: return
        // Malformed JSON only prints the stack trace; the caller gets no callback.
        val paramsObj = try {
            gson.fromJson(params, CanvasParams::class.java)
        } catch (e: Throwable) {
            e.printStackTrace()
            return
        }
        isNewCanvasSupportedByFramework = paramsObj.isNewCanvasSupported
        val position = paramsObj.position

        val canvas: View
        if (isNewCanvasSupportedByFramework) {
            // The !! throws if the JSON carried no canvasId.
            canvas = CanvasView(context, paramsObj.canvasId!!)
        } else {
            canvas = CanvasManager.obtain(context.activity as FinAppHomeActivity).createCanvas(paramsObj.canvasId!!, paramsObj.type)
        }

        val width = position.width?.toPixels(context).toIntOrZero()
        val height = position.height?.toPixels(context).toIntOrZero()
        // The margins place the canvas's top-left corner relative to this layout, using the same
        // pixel conversion as the size.
        val lp = FrameLayout.LayoutParams(width, height).apply {
            leftMargin = position.left?.toPixels(context).toIntOrZero()
            topMargin = position.top?.toPixels(context).toIntOrZero()
        }
        addView(canvas, lp)
        pageCore.invokeCallbackHandler(callBackId, apiOkString("insertCanvas"))
    }

    fun removeCanvas(params: String?, callBackId: String?) {
        params ?: return
        val paramsObj = try {
            gson.fromJson(params, CanvasParams::class.java)
        } catch (e: Throwable) {
            e.printStackTrace()
            return
        }
        // let runs even for a null id, so the isNullOrEmpty check below is what rejects both null
        // and "".
        paramsObj.canvasId.let {
            if (it.isNullOrEmpty()) {
                return@removeCanvas
            }
            val canvas: View?
            if (isNewCanvasSupportedByFramework) {
                canvas = finCanvasManager.getCanvas(it) as? View
            } else {
                // The old path finds the view by the tag that CanvasManager.createCanvas sets to
                // the canvas id.
                canvas = findViewWithTag(it)
                // Destroying runs whether or not the view was found, so the 2D context is released
                // even if the view is already gone.
                CanvasManager.obtain(context.activity as FinAppHomeActivity).destroyCanvas(it)
            }
            // If no view matches, nothing is removed and no callback is sent.
            if (canvas != null) {
                removeView(canvas)
                pageCore.invokeCallbackHandler(callBackId, apiOkString("removeCanvas"))
            }
        }
    }

    fun updateCanvas(params: String?, callBackId: String?) {
        FLog.d(TAG, "updateCanvas params=$params")
        params ?: return
        val paramsObj = try {
            gson.fromJson(params, CanvasParams::class.java)
        } catch (e: Throwable) {
            e.printStackTrace()
            return
        }
        paramsObj.canvasId.let {
            if (it.isNullOrEmpty()) {
                return@updateCanvas
            }
            val canvas: View?
            if (isNewCanvasSupportedByFramework) {
                canvas = finCanvasManager.getCanvas(it) as? View
            } else {
                canvas = findViewWithTag(it)
            }
            if (canvas != null) {
                val position = paramsObj.position
                // This cast relies on the view having been added with FrameLayout.LayoutParams, as
                // insertCanvas does.
                val lp = canvas.layoutParams as FrameLayout.LayoutParams
                lp.width = position.width?.toPixels(context).toIntOrZero()
                lp.height = position.height?.toPixels(context).toIntOrZero()
                lp.leftMargin = position.left?.toPixels(context).toIntOrZero()
                lp.topMargin = position.top?.toPixels(context).toIntOrZero()
                // The layout params are changed in place, so the view needs requestLayout before
                // the new size and margins take effect.
                canvas.requestLayout()
                pageCore.invokeCallbackHandler(callBackId, apiOkString("updateCanvas"))
            }
        }
    }

}
