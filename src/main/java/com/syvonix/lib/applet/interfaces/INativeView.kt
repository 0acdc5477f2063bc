/*
 * onCreateView must return a non-null view, and it gets an EventChannel for sending named events
 * with a data map back to the page. The later calls are handed that view. onInvokeNativeViewTask
 * runs a page's task on the view and answers through ICallback with an optional result map.
 */
package com.syvonix.lib.applet.interfaces

import android.content.Context
import android.view.View
import com.syvonix.lib.applet.model.InvokeNativeViewTaskParams
import com.syvonix.lib.applet.model.ShowNativeViewParams

/**
 * A native view the embedding app plugs into pages (camera, live player, live pusher).
 */
interface INativeView {

    fun onCreateView(context: Context, params: ShowNativeViewParams, eventChannel: EventChannel): View

    fun onUpdateView(context: Context, params: ShowNativeViewParams, view: View)

    fun onDestroyView(context: Context, nativeViewId: String, view: View)

    fun onInvokeNativeViewTask(
        context: Context, invokeNativeViewTaskParams: InvokeNativeViewTaskParams, nativeView: View, callback: ICallback
    )

    interface EventChannel {
        fun send(eventName: String, data: Map<String, *>)
    }

    interface ICallback {
        fun onSuccess(data: Map<String, Any?>?)
        fun onFail(data: Map<String, Any?>?)
    }
}
