/*
 * Runs one camera preview per page. insertCamera clears any earlier camera and adds a fresh
 * preview view; update opens the camera and applies flash and placement. listenFrames starts or
 * stops a frame listener fed from onPreviewFrame. setup must run first, since answer reads the
 * lateinit PageCore.
 */
package com.syvonix.lib.applet.page.components.camera1

import android.content.Context
import android.hardware.Camera
import android.widget.FrameLayout
import com.syvonix.lib.applet.api.apiFailString
import com.syvonix.lib.applet.api.apiOkString
import com.syvonix.lib.applet.camera.CameraFrameListener
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.media.video.VideoPlayerView
import com.syvonix.lib.applet.modules.ext.toFrameParams
import com.syvonix.lib.applet.page.PageCore
import org.json.JSONObject

/**
 * The page's camera: one android.hardware.Camera previewed in a view placed as the page says; while
 * a frame listener runs, its preview frames go to it as RGBA.
 */
class CameraLayout(context: Context) : FrameLayout(context), Camera.PreviewCallback {

    private lateinit var pageCore: PageCore
    private var preview: VideoPlayerView.RenderView? = null
    private var previewSize: Camera.Size? = null
    private var frameListener: CameraFrameListener? = null
    internal var camera: Camera? = null
        private set

    fun setup(pageCore: PageCore, appConfig: AppConfig) {
        this.pageCore = pageCore
    }

    fun insertCamera(params: String?, callbackHandler: String?) = answer("insertCamera", callbackHandler) {
        release()
        // The preview starts at 0x0 and stays that size until a position object gives it layout
        // params.
        preview = VideoPlayerView.RenderView(context).also { addView(it, LayoutParams(0, 0)) }
        update(JSONObject(params.orEmpty()))
    }

    /**
     * Before insertCamera has made a preview, this answers fail with CAMERA_UNAVAILABLE.
     */
    fun updateCamera(params: String?, callbackHandler: String?) = answer("updateCamera", callbackHandler) {
        update(JSONObject(params.orEmpty()))
    }

    fun listenFrames(event: String, start: Boolean) {
        // Unlike the insert and update calls, this throws to its caller instead of answering the
        // page; starting twice keeps the running listener.
        checkNotNull(camera) { CAMERA_UNAVAILABLE }
        if (start) {
            frameListener = frameListener ?: CameraFrameListener(pageCore.host, event).apply { start() }
        } else {
            frameListener?.stop()
            frameListener = null
        }
    }

    private fun update(json: JSONObject) {
        val view = checkNotNull(preview) { CAMERA_UNAVAILABLE }
        // The camera is reopened only when none is open or a devicePosition is given. "front"
        // picks the front camera, and any other value, missing included, picks the back one.
        if (camera == null || json.has("devicePosition")) open(json.optString("devicePosition"), view)
        json.optString("flash").takeIf { it.isNotEmpty() }?.let { mode ->
            camera?.run { parameters = parameters.apply { if (mode in supportedFlashModes.orEmpty()) flashMode = mode } }
        }
        json.optJSONObject("position")?.let { view.layoutParams = it.toFrameParams(context) }
    }

    private fun open(position: String, view: VideoPlayerView.RenderView) {
        val facing = if (position == "front") Camera.CameraInfo.CAMERA_FACING_FRONT else Camera.CameraInfo.CAMERA_FACING_BACK
        // Takes the first camera id with the wanted facing. If there is none, this throws, and
        // answer turns that into a fail result.
        val id = (0 until Camera.getNumberOfCameras()).firstOrNull { Camera.CameraInfo().apply { Camera.getCameraInfo(it, this) }.facing == facing }
            ?: throw IllegalStateException(CAMERA_UNAVAILABLE)
        camera?.release()
        camera = Camera.open(id).apply {
            previewSize = parameters.previewSize
            setPreviewCallback(this@CameraLayout)
        }
        view.addSurfaceCallback { camera?.run { setPreviewDisplay(view.holder); startPreview() } }
    }

    override fun onPreviewFrame(data: ByteArray, camera: Camera) {
        // Frames that arrive while no listener is set are dropped before any conversion.
        val listener = frameListener ?: return
        val size = previewSize ?: return
        listener.onCameraFrame(rgba(data, size.width, size.height), size.width, size.height)
    }

    // NV21 (the preview's default format) to RGBA.
    private fun rgba(nv21: ByteArray, w: Int, h: Int) = ByteArray(w * h * 4).also { out ->
        for (j in 0 until h) for (i in 0 until w) {
            // Bytes are signed, so each is masked with 0xFF first. A luma byte of 235 with U and V
            // at 128 gives 1.164 * 219 = 254.9, so all three channels become 254.
            val y = 1.164f * ((nv21[j * w + i].toInt() and 0xFF) - 16)
            // Each 2x2 block of pixels shares one chroma pair, stored after the w*h luma bytes
            // with V before U.
            val uv = w * h + (j shr 1) * w + (i and 1.inv())
            val v = (nv21[uv].toInt() and 0xFF) - 128
            val u = (nv21[uv + 1].toInt() and 0xFF) - 128
            val o = (j * w + i) * 4
            out[o] = (y + 1.596f * v).toInt().coerceIn(0, 255).toByte()
            out[o + 1] = (y - 0.813f * v - 0.391f * u).toInt().coerceIn(0, 255).toByte()
            out[o + 2] = (y + 2.018f * u).toInt().coerceIn(0, 255).toByte()
            out[o + 3] = -1
        }
    }

    private fun release() {
        frameListener?.stop()
        frameListener = null
        camera?.release()
        camera = null
        preview?.let { removeView(it) }
        preview = null
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        release()
    }

    private fun answer(method: String, callbackHandler: String?, block: () -> Unit) {
        // Any exception from the block, JSON parsing of null or empty params included, becomes a
        // fail result carrying its message.
        val result = runCatching(block).fold({ apiOkString(method) }, { apiFailString(method, it.message) })
        pageCore.invokeCallbackHandler(callbackHandler, result)
    }

    companion object {
        const val CAMERA_UNAVAILABLE = "camera is not available"
    }
}
