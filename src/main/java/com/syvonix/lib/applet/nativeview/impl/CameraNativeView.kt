/*
 * Bridges a camera implementation, chosen by the host, into the native-view lifecycle.
 * onCreateView loads the class, gets a view and an event handler from it, and routes its callbacks
 * to the event channel. onUpdateView and onDestroyView forward to that same instance, and
 * onInvokeNativeViewTask sends task names to the handler. Until onCreateView has loaded a class,
 * updates, destruction and handler tasks do nothing.
 */
package com.syvonix.lib.applet.nativeview.impl

import android.content.Context
import android.view.View
import com.syvonix.lib.applet.camera.CameraFrameListener
import com.syvonix.lib.applet.interfaces.ICamera
import com.syvonix.lib.applet.interfaces.INativeView
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.model.CameraParams
import com.syvonix.lib.applet.model.InvokeNativeViewTaskParams
import com.syvonix.lib.applet.model.ShowNativeViewParams
import com.syvonix.lib.applet.modules.common.gSon

class CameraNativeView(private val host: Host) : INativeView {

    /**
     * KEY_CAMERA is the lookup key into the host's class-name map. The other constants are the
     * event names that CameraCallbackAdapter sends.
     */
    companion object {
        private const val KEY_CAMERA = "camera"
        private const val CAMERA_ERROR = "camera_error"
        private const val CAMERA_INITDONE = "camera_initdone"
        private const val CAMERA_SCANCODE = "camera_scancode"
        private const val CAMERA_STOP = "camera_stop"
    }

    /**
     * Set only when the host map has a "camera" entry. Otherwise it keeps whatever an earlier
     * onCreateView stored, possibly null.
     */
    private var camera: ICamera? = null
    private var eventHandler: ICamera.EventHandler? = null

    /**
     * At most one listener exists at a time. Code elsewhere in the module can read it, but only
     * this class can set it.
     */
    internal var frameListener: CameraFrameListener? = null
        private set

    override fun onCreateView(
        context: Context,
        params: ShowNativeViewParams,
        eventChannel: INativeView.EventChannel
    ): View {
        // The host maps the component type to the name of the class implementing it
        host.nativeViewClassNames()?.get(KEY_CAMERA)?.let { camera = Class.forName(it).newInstance() as ICamera }

        // Falls back to a bare View when no camera was loaded or onCreateCamera returns null, so
        // the caller always gets a View. CameraParams is built by writing params.params to JSON
        // with gSon and parsing it back.
        return camera?.let { nativeView ->
            nativeView.onCreateCamera(
                context,
                gSon.fromJson(
                    gSon.toJson(params.params),
                    CameraParams::class.java
                ),
                params,
                CameraCallbackAdapter(eventChannel)
            )?.apply {
                eventHandler = nativeView.onCreateEventHandler(context, params.nativeViewId, this)
            }
        } ?: View(context).apply {
            // Runs with a live camera when onCreateCamera returned null, and binds the handler to
            // the placeholder view. With no camera, eventHandler becomes null.
            eventHandler = camera?.onCreateEventHandler(context, params.nativeViewId, this)
        }
    }

    override fun onDestroyView(context: Context, nativeViewId: String, view: View) {
        camera?.onDestroyCamera(context, nativeViewId, view)
    }

    override fun onInvokeNativeViewTask(
        context: Context,
        invokeNativeViewTaskParams: InvokeNativeViewTaskParams,
        nativeView: View,
        callback: INativeView.ICallback
    ) {
        // Names must match exactly. An unknown name is ignored and callback is never called.
        when (invokeNativeViewTaskParams.eventName) {
            "cameraFrameListenerStart" -> {
                // The listener is created and started only if none exists, so repeated starts keep
                // a single listener. It starts even when eventHandler is null.
                frameListener = frameListener ?: CameraFrameListener(host, invokeNativeViewTaskParams.eventName).apply { start() }
                eventHandler?.cameraFrameListenerStart(
                    invokeNativeViewTaskParams.data,
                    callback
                )
            }

            "cameraFrameListenerStop" -> {
                frameListener?.stop()
                // Clearing the field lets the next start build and start a fresh listener.
                frameListener = null
                eventHandler?.cameraFrameListenerStop(invokeNativeViewTaskParams.data, callback)
            }

            "takeCameraPhoto" -> {
                eventHandler?.takeCameraPhoto(invokeNativeViewTaskParams.data, callback)
            }

            "startCameraRecord" -> {
                eventHandler?.startCameraRecord(invokeNativeViewTaskParams.data, callback)
            }

            "stopCameraRecord" -> {
                eventHandler?.stopCameraRecord(invokeNativeViewTaskParams.data, callback)
            }

            "setCameraZoom" -> {
                eventHandler?.setCameraZoom(invokeNativeViewTaskParams.data, callback)
            }
        }
    }

    override fun onUpdateView(context: Context, params: ShowNativeViewParams, view: View) {
        camera?.onUpdateCamera(
            context,
            if (params.params.isNullOrEmpty()) {
                // Null or empty params reach the camera as null rather than as an empty
                // CameraParams.
                null
            } else {
                gSon.fromJson(gSon.toJson(params.params), CameraParams::class.java)
            },
            params,
            view
        )
    }

    /**
     * Turns ICamera.Callback calls into channel events with fixed names. Callbacks with no data
     * send an empty map, so every event carries a map.
     */
    private class CameraCallbackAdapter(private val channel: INativeView.EventChannel) : ICamera.Callback {

        override fun onError() {
            channel.send(CAMERA_ERROR, emptyMap<String, String>())
        }

        override fun onInitDone(params: Map<String, *>) {
            channel.send(CAMERA_INITDONE, params)
        }

        override fun onScanCode(params: Map<String, *>) {
            channel.send(CAMERA_SCANCODE, params)
        }

        override fun onStop() {
            channel.send(CAMERA_STOP, emptyMap<String, String>())
        }

    }

}
