/*
 * Native views are kept in a map by nativeViewId, paired with the INativeView that made them. Show
 * builds a view for the type, destroys any earlier view with the same id and adds the new one to
 * the layout at its position. Update changes the position and the content, and hide destroys the
 * view. Tasks are parsed and run on the matching view, with results going to a page callback or a
 * service ICallback. Page calls go through answer, so any exception becomes a fail result carrying
 * its message.
 */
package com.syvonix.lib.applet.page.components.nativeview

import android.support.v4.app.FragmentActivity
import android.view.View
import android.widget.FrameLayout
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.interfaces.INativeView
import com.syvonix.lib.applet.model.InvokeNativeViewTaskParams
import com.syvonix.lib.applet.model.ShowNativeViewParams
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.ext.toPixels
import com.syvonix.lib.applet.nativeview.impl.CameraNativeView
import com.syvonix.lib.applet.nativeview.impl.LivePlayerNativeView
import com.syvonix.lib.applet.nativeview.impl.LivePusherNativeView
import com.syvonix.lib.applet.page.PageCore
import com.syvonix.lib.applet.page.components.coverview.model.Position
import org.json.JSONObject

/**
 * Creates the plug-in native views by type ("camera", "live-player", "live-pusher") in the page
 * layer, and runs their tasks for the page (callback handler) or the service (ICallback). View
 * events go to the page as "onNativeViewEvent" {nativeViewId, eventName, data}.
 */
class NativeViewManager(
    private val activity: FragmentActivity,
    private val pageCore: PageCore,
    private val layout: FrameLayout
) {

    /**
     * Holds the view returned by onCreateView together with its creator, because update, tasks and
     * destroy all need both.
     */
    private class Shown(val nativeView: INativeView, val view: View)

    private val views = HashMap<String, Shown>()

    /**
     * The subscribeHandler string is parsed as the task params, and the results go to the
     * ICallback instead of a page handler.
     */
    fun setCallback(subscribeHandler: String, callback: ICallback) =
        runTask("invokeNativeViewTask", subscribeHandler, { callback.onSuccess(it) }, { callback.onFail(it) })

    fun showNativeView(params: String?, callbackHandler: String?) = answer("showNativeView", callbackHandler) {
        val show = gSon.fromJson(params, ShowNativeViewParams::class.java)
        val nativeView = when (show.type) {
            "camera" -> CameraNativeView(pageCore.host)
            "live-player" -> LivePlayerNativeView(pageCore.host)
            "live-pusher" -> LivePusherNativeView(pageCore.host)
            else -> throw IllegalArgumentException("unknown native view type ${show.type}")
        }
        // An earlier view with the same id is destroyed and removed from the layout before the new
        // one is made.
        views.remove(show.nativeViewId)?.let { destroy(show.nativeViewId, it) }
        val view = nativeView.onCreateView(activity, show, object : INativeView.EventChannel {
            override fun send(eventName: String, data: Map<String, *>) {
                val event = JSONObject().put("nativeViewId", show.nativeViewId).put("eventName", eventName).put("data", JSONObject(data))
                pageCore.pageWebView.sendToPageJSBridge("onNativeViewEvent", event.toString(), null, null)
            }
        })
        // The position is read again from the raw params string.
        layout.addView(view, layoutParams(params))
        views[show.nativeViewId] = Shown(nativeView, view)
    }

    fun updateNativeView(params: String?, callbackHandler: String?) = answer("updateNativeView", callbackHandler) {
        val show = gSon.fromJson(params, ShowNativeViewParams::class.java)
        val shown = views[show.nativeViewId] ?: throw IllegalStateException("no native view ${show.nativeViewId}")
        // The layout changes only when the params contain a position; otherwise the view keeps its
        // current place.
        JSONObject(params.orEmpty()).optJSONObject("position")?.let { shown.view.layoutParams = layoutParams(params) }
        shown.nativeView.onUpdateView(activity, show, shown.view)
    }

    fun hideNativeView(params: String?, callbackHandler: String?) = answer("hideNativeView", callbackHandler) {
        val id = JSONObject(params.orEmpty()).optString("nativeViewId")
        // An unknown id throws, and the call fails with "no native view" followed by the id.
        destroy(id, views.remove(id) ?: throw IllegalStateException("no native view $id"))
    }

    fun invokeNativeViewTask(params: String?, callbackHandler: String?) {
        // The same function handles success and failure, since both go to the page, and errMsg
        // tells them apart.
        val answer = { result: JSONObject -> pageCore.invokeCallbackHandler(callbackHandler, result.toString()) }
        runTask("invokeNativeViewTask", params, answer, answer)
    }

    private fun runTask(event: String, params: String?, success: (JSONObject) -> Unit, fail: (JSONObject) -> Unit) {
        // A parse error or a null result leaves task null, which fails with "native view not
        // found".
        val task = runCatching { gSon.fromJson(params, InvokeNativeViewTaskParams::class.java)!! }.getOrNull()
        val shown = task?.let { views[it.nativeViewId] } ?: return fail(apiFail(event, "native view not found"))
        shown.nativeView.onInvokeNativeViewTask(activity, task, shown.view, object : INativeView.ICallback {
            // The view's data map is copied, and errMsg is set to the task's eventName followed by
            // ":ok" or ":fail".
            override fun onSuccess(data: Map<String, Any?>?) = success(JSONObject(data.orEmpty()).put("errMsg", "${task.eventName}:ok"))
            override fun onFail(data: Map<String, Any?>?) = fail(JSONObject(data.orEmpty()).put("errMsg", "${task.eventName}:fail"))
        })
    }

    private fun answer(event: String, callbackHandler: String?, block: () -> Unit) {
        // A thrown exception becomes apiFail with its message.
        val result = runCatching(block).fold({ apiOk(event) }, { apiFail(event, it.message) })
        pageCore.invokeCallbackHandler(callbackHandler, result.toString())
    }

    private fun layoutParams(params: String?): FrameLayout.LayoutParams {
        // A missing position parses as "{}", so every field is null.
        val position = gSon.fromJson(JSONObject(params.orEmpty()).optString("position", "{}"), Position::class.java)
        fun px(value: Float?) = (value ?: 0f).toPixels(activity).toInt()
        // Sizes go through toPixels; a missing width or height fills the parent, and a missing
        // left or top is 0.
        return FrameLayout.LayoutParams(position.width?.let { px(it) } ?: FrameLayout.LayoutParams.MATCH_PARENT, position.height?.let { px(it) } ?: FrameLayout.LayoutParams.MATCH_PARENT).apply {
            leftMargin = px(position.left)
            topMargin = px(position.top)
        }
    }

    private fun destroy(id: String, shown: Shown) {
        // onDestroyView runs before the view is removed from the layout.
        shown.nativeView.onDestroyView(activity, id, shown.view)
        layout.removeView(shown.view)
    }
}
