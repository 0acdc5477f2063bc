/*
 * Contract for a camera native view that the embedding app supplies. onCreateCamera builds the
 * view from CameraParams and the show parameters, and reports initialisation, scanned codes,
 * errors and stop through Callback. onCreateEventHandler gives the handler for one view id, which
 * takes frame listening, photos, recording and zoom commands, each answering through
 * INativeView.ICallback. Updates pass a nullable CameraParams with the show parameters, and
 * destroy receives the view's id.
 */
package com.syvonix.lib.applet.interfaces

import android.content.Context
import android.view.View
import com.syvonix.lib.applet.model.CameraParams
import com.syvonix.lib.applet.model.ShowNativeViewParams

interface ICamera {

    fun onCreateCamera(context: Context, params: CameraParams, showParams: ShowNativeViewParams, callback: Callback): View?

    fun onCreateEventHandler(context: Context, nativeViewId: String, view: View): EventHandler?

    fun onUpdateCamera(context: Context, params: CameraParams?, showParams: ShowNativeViewParams, view: View)

    fun onDestroyCamera(context: Context, nativeViewId: String, view: View)

    interface Callback {
        fun onError()
        fun onInitDone(params: Map<String, *>)
        fun onScanCode(params: Map<String, *>)
        fun onStop()
    }

    interface EventHandler {
        fun cameraFrameListenerStart(data: Map<String, Any?>?, callback: INativeView.ICallback)
        fun cameraFrameListenerStop(data: Map<String, Any?>?, callback: INativeView.ICallback)
        fun takeCameraPhoto(data: Map<String, Any?>?, callback: INativeView.ICallback)
        fun startCameraRecord(data: Map<String, Any?>?, callback: INativeView.ICallback)
        fun stopCameraRecord(data: Map<String, Any?>?, callback: INativeView.ICallback)
        fun setCameraZoom(data: Map<String, Any?>?, callback: INativeView.ICallback)
    }
}
