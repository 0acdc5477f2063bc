/*
 * Serves applet canvas calls through a synchronous entry point and an asynchronous one, each
 * routed by event name. Most operations first look up an offscreen canvas in FinCanvasManager by
 * canvasId and fall back to the page's Canvas2DView, or a game's canvas, when there is none.
 * Drawing spans both entry points: the synchronous drawCanvas call draws and queues a DrawResult,
 * and the later asynchronous drawCanvas call takes one result from that queue to report success or
 * failure. Because of this, the two calls must arrive in matching order. Page-canvas work on views
 * is posted to the main handler, and canvasMethod blocks its caller on a latch until the page
 * bridge answers or three seconds pass.
 */
package com.syvonix.lib.applet.api.canvas

import android.graphics.Bitmap
import android.graphics.Paint
import android.util.Base64
import com.syvonix.lib.applet.api.SyncApi
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.apiFailString
import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.appletdir.AppletTempDirProvider
import com.syvonix.lib.applet.canvas.FinCanvasManager
import com.syvonix.lib.applet.canvas.core.*
import com.syvonix.lib.applet.canvas.offscreen.font.TextFont
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.ext.DimensionUtils
import com.syvonix.lib.applet.modules.ext.hasKeys
import com.syvonix.lib.applet.modules.ext.isNotNullOrEmpty
import com.syvonix.lib.applet.modules.ext.matchIn
import com.syvonix.lib.applet.modules.ext.nullAsEmpty
import com.syvonix.lib.applet.modules.ext.orDefault
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.components.canvas.CanvasManager
import com.syvonix.lib.applet.page.components.canvas.ICanvas
import com.syvonix.lib.applet.page.components.canvas.ICanvasContext
import com.syvonix.lib.applet.page.components.canvas._2d.Canvas2DContext
import com.syvonix.lib.applet.page.components.canvas._2d.Canvas2DView
import com.syvonix.lib.applet.utils.ThreadUtils
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.util.LinkedList
import java.util.Queue
import java.util.concurrent.CountDownLatch
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import kotlin.io.readBytes
import kotlin.math.roundToInt

/**
 * Takes from the Host the activity, the app config, the app info and the current page; the
 * activity also becomes the SyncApi context.
 */
class CanvasModule(private val host: Host) : SyncApi(host.activity) {

    /**
     * Registry of offscreen canvases keyed by canvasId. Every handler checks it before looking for
     * a page canvas.
     */
    private val finCanvasManager by lazy {
        FinCanvasManager.getInstance(host.activity)
    }

    /**
     * 临时文件目录管理类
     */
    private val tempDirProvider by lazy {
        // Used only by the two canvasToTempFilePath branches, to place the image files they write.
        AppletTempDirProvider.createByAppConfig(context, host.appConfig)
    }

    override fun apis(): Array<String> {
        // The sync overload handles drawCanvas, drawCanvasSync and canvasMethod. The async
        // overload handles invokeCanvasApi and drawCanvas, so drawCanvas goes through both.
        return arrayOf(API_DRAW_CANVAS, API_DRAW_CANVAS_SYNC, API_INVOKE_CANVAS_API, API_CANVAS_METHOD)
    }

    /**
     * 之前渲染结果的队列，和drawCanvas的回调是绑定的
     */
    private val drawResults: Queue<DrawResult> by lazy {
        // FIFO that links the two drawCanvas calls. Every branch of the sync drawCanvas offers
        // exactly one entry, and each async drawCanvas polls one. Calls that are out of step
        // report a result that belongs to another draw.
        LinkedList<DrawResult>()
    }

    /**
     * Returns a JSON result string for the sync operations. It returns null for drawCanvas, whose
     * outcome is delivered later through drawResults, and for unknown events or methods.
     */
    override fun invoke(event: String, param: JSONObject): String? {
        FLog.d(TAG, "invoke event=$event param=$param")
        when (event) {
            API_DRAW_CANVAS -> {
                if (param == null) {
                    drawResults.offer(DrawResult.fail("param is null"))
                    return null
                }
                val id = param.optString("canvasId")
                if (id.isEmpty()) {
                    drawResults.offer(DrawResult.fail("canvasId is null"))
                    return null
                }
                // With no offscreen canvas the actions array is sent to the page canvas, and ok is
                // queued once the events are handed over.
                val canvas = finCanvasManager.getCanvas(id)
                if (canvas == null) {
                    val actions = param.optJSONArray("actions")
                    if (actions == null) {
                        drawResults.offer(DrawResult.fail("actions is null"))
                        return null
                    }
                    // reserve defaults to false when absent and is passed straight to
                    // newDrawEvent.
                    sendDrawEvents(id, actions, param.optBoolean("reserve", false))
                    drawResults.offer(DrawResult.ok())
                } else {
                    // The offscreen context receives the whole param. A null or empty return means
                    // success; any other string is queued as the error message.
                    val res = canvas.canvasContext.draw(param)
                    if (res.isNullOrEmpty()) {
                        drawResults.offer(DrawResult.ok())
                    } else {
                        drawResults.offer(DrawResult.fail(res))
                    }
                }
            }
            API_DRAW_CANVAS_SYNC -> {
                if (param == null) return null
                val canvasId = param.optString("canvasId") ?: return null
                // A missing method becomes an empty string, which matches no branch, so the call
                // returns null.
                when (val method = param.optString("method").nullAsEmpty()) {
                    "getImageData" -> {
                        FLog.d(TAG, "getImageData param=$param data=${param.opt("data")}")
                        // An offscreen canvas is read directly on this thread. Otherwise the page
                        // canvas is read on the main thread by getImageDataSync.
                        val data = param.optJSONObject("data") ?: return apiFail(API_DRAW_CANVAS_SYNC).toString()
                        return withCanvasOrElse(canvasId, {
                            readImageData(it, data, API_DRAW_CANVAS_SYNC, method)
                        }) {
                            getImageDataSync(data, canvasId, API_DRAW_CANVAS_SYNC, method)
                        }
                    }
                    "putImageData" -> {
                        val data = param.optJSONObject("data") ?: return apiFail(API_DRAW_CANVAS_SYNC).toString()
                        val imgData = data.optJSONObject("imgData") ?: return apiFail(API_DRAW_CANVAS_SYNC).toString()
                        val width = imgData.optInt("width")
                        val height = imgData.optInt("height")
                        // The pixel data is decoded before the target is chosen. Only the page
                        // path uses the bytes, width and height; the offscreen path forwards the
                        // raw data object as a putImageData draw action.
                        val bytes = Base64.decode(imgData.optString("data"), Base64.NO_WRAP)
                        return withCanvasOrElse(canvasId, {
                            sendPutImageData(it, data, API_DRAW_CANVAS_SYNC)
                        }) {
                            putImageDataSync(data, width, height, canvasId, bytes, API_DRAW_CANVAS_SYNC)
                        }
                    }
                    "measureText" -> {
                        val data = param.optJSONObject("data") ?: return apiFail(API_DRAW_CANVAS_SYNC).toString()
                        val font = data.optString("font")
                        val text = data.optString("text")
                        // When a font string is given, the width comes from a fresh Paint set up
                        // from the parsed TextFont, with no canvas involved. Otherwise the
                        // canvas's current font is used: the offscreen one first, then the page
                        // one.
                        val width = if (font.isNotNullOrEmpty()) {
                            val paint = Paint()
                            val textFont = TextFont.parse(font)
                            val finFontInfo = textFont.getFontInfo(context)
                            paint.typeface = finFontInfo.typeface
                            paint.textSize = finFontInfo.textSize
                            paint.measureText(text)
                        } else {
                            withCanvasOrElse(canvasId, {
                                it.canvasContext.measure(text).width
                            }) {
                                withCanvasContext<Canvas2DContext, Float>(canvasId) {
                                    it.measureText(text)
                                }
                            }
                        }
                        return apiOk(API_DRAW_CANVAS_SYNC).put("data", JSONObject().apply {
                            put("method", method)
                            put("width", width)
                        }).toString()
                    }
                    "toDataURL" -> {
                        // data is expected as an array of [mimeType, quality], following the web
                        // toDataURL arguments.
                        val array = param.optJSONArray("data") ?: return apiFail(API_DRAW_CANVAS_SYNC).put("method", method).toString()
                        val mime = array.optString(0, "image/png")
                        val (quality: Int, format: Bitmap.CompressFormat, mimeType: String) =
                            if (mime.matchIn("image/jpg", "image/jpeg", "image/webp")) {
                                var qual = array.optDouble(1, 0.92).toFloat() // expect [0, 1]
                                if (qual < 0 || qual > 1) {
                                    qual = 0.92F
                                }
                                Triple((qual * 100).toInt(), if (mime == "image/jpg" || mime == "image/jpeg") Bitmap.CompressFormat.JPEG else Bitmap.CompressFormat.WEBP, mime)
                            } else {
                                Triple(100, Bitmap.CompressFormat.PNG, "image/png")
                            }
                        // Only offscreen canvases can be exported here. A page canvas or an
                        // unknown id gives a failure that carries the method name.
                        return withCanvasOrElse(canvasId, {
                            toDataUrl(it, format, quality, API_DRAW_CANVAS_SYNC, method, mimeType)
                        }) {
                            apiFail(API_DRAW_CANVAS_SYNC).put("method", method).toString()
                        }
                    }
                }
            }
            API_CANVAS_METHOD -> {
                return notifyPageCanvasMethod(param)
            }
        }
        return null
    }

    /**
     * Reads pixels from the page canvas. x and y default to 0, but width and height must both be
     * present or the call fails.
     */
    private fun getImageDataSync(data: JSONObject, canvasId: String, event: String, method: String?): String {
        val x = data.optInt("x", 0)
        val y = data.optInt("y", 0)
        if (!data.hasKeys("width", "height")) {
            return apiFailString(event, "$method - No width or height")
        }
        val width = data.optInt("width")
        val height = data.optInt("height")
        // the page canvas must be read on the main thread
        val task = FutureTask<Canvas2DContext.ImageData?> {
            withCanvasContext<Canvas2DContext, Canvas2DContext.ImageData>(canvasId) {
                it.getImageData(x, y, width, height)
            }
        }
        ThreadUtils.getMainHandler().post(task)
        val imageData = task.get() ?: return apiFailString(event, "$method - canvas $canvasId not found")
        // The pixel bytes are returned as unwrapped Base64, together with the dimensions the
        // context actually produced.
        val base64 = Base64.encodeToString(imageData.bytes, Base64.NO_WRAP)
        return apiOk(event).put("data", JSONObject().apply {
            put("data", base64)
            put("width", imageData.width)
            put("height", imageData.height)
        }).toString()
    }

    /**
     * Captures a region of an offscreen canvas. Unlike the page path, missing width and height
     * default to 0 instead of failing.
     */
    private fun readImageData(canvas: CanvasSurface, data: JSONObject, event: String, method: String?): String {
        return runCatching {
            val x = data.optInt("x", 0)
            val y = data.optInt("y", 0)
            val w = data.optInt("width", 0)
            val h = data.optInt("height", 0)
            val res = canvas.canvasContext.capture(x, y, w, h)
            val buffer = res.toByteBuffer()
            // The buffer is rewound so get() copies from position 0, and limit() gives the number
            // of bytes filled in by toByteBuffer.
            buffer.rewind()
            val bytes = ByteArray(buffer.limit())
            buffer.get(bytes)
            val base64 = Base64.encodeToString(bytes, Base64.NO_WRAP)
            apiOk(event).put("data", JSONObject().apply {
                put("data", base64)
                put("width", res.width)
                put("height", res.height)
            }).toString()
        }.run {
            // Any exception is printed and turned into a failure string prefixed with the method
            // name.
            onFailure {
                it.printStackTrace()
            }
            getOrElse {
                apiFailString(event, "$method - ${it.message}")
            }
        }
    }

    private fun sendPutImageData(canvas: CanvasSurface, data: JSONObject, event: String): String {
        return runCatching {
            // Wraps data in the same shape a drawCanvas request uses,
            // {actions:[{method:putImageData, data:[data]}], reserve:true}, so the offscreen
            // context handles it as a single draw action. Its return string is not checked, and
            // exceptions are rethrown.
            canvas.canvasContext.draw(JSONObject()
                .put("actions", JSONArray().put(JSONObject()
                    .put("method", "putImageData")
                        .put("data", JSONArray().put(data)))).put(
                    "reserve", true)
            )
            apiOk(event).toString()
        }.getOrElse {
            throw it
        }
    }

    /**
     * x and y fall back to 0 through DimensionUtils.orDefault. By default the dirty rectangle
     * spans from its origin to the image edge: for width 100 and dirtyX 10, dirtyWidth becomes 90.
     */
    private fun putImageDataSync(data: JSONObject, width: Int, height: Int, canvasId: String, bytes: ByteArray, event: String): String {
        val x = DimensionUtils.orDefault(data.optDouble("x"), 0.0).toFloat()
        val y = DimensionUtils.orDefault(data.optDouble("y"), 0.0).toFloat()
        val dx = data.optInt("dirtyX", 0)
        val dy = data.optInt("dirtyY", 0)
        val dw = data.optInt("dirtyWidth", width - dx)
        val dh = data.optInt("dirtyHeight", height - dy)
        // The write is posted to the main thread and ok is returned at once. Success therefore
        // means only that the write was scheduled.
        ThreadUtils.getMainHandler().post {
            withCanvasContext<Canvas2DContext, Unit>(canvasId) {
                it.putImageData(bytes, width, height, x, y, dx, dy, dw, dh)
            }
        }
        return apiOk(event).toString()
    }

    private fun toDataUrl(canvas: CanvasSurface, format: Bitmap.CompressFormat, quality: Int, event: String, method: String?, mimeType: String): String {
        return runCatching {
            // The whole canvas is captured at its logical size, truncated to ints.
            val bitmap = canvas.canvasContext.capture(0, 0, canvas.logicSize.width.toInt(), canvas.logicSize.height.toInt())
            // The bitmap is compressed into a temp file in the JVM default temp directory, then
            // read back, Base64-encoded and deleted. The deletion is skipped when an earlier step
            // throws.
            val tempFile = File.createTempFile("temp", "")
            FileOutputStream(tempFile).use { bitmap.bitmap.compress(format, quality, it) }
            val base64 = Base64.encodeToString(tempFile.readBytes(), Base64.NO_WRAP)
            tempFile.delete()
            apiOk(event).put("method", method)
                .put("data", "data:$mimeType;base64,$base64")
                .toString()
        }.getOrElse {
            throw it
        }
    }

    /**
     * Runs [block] on the offscreen canvas with the given id, or [otherwise] when there is none.
     */
    private fun <T> withCanvasOrElse(canvasId: String, block: (canvas2: CanvasSurface) -> T, otherwise: () -> T): T {
        val canvas = finCanvasManager.getCanvas(canvasId)
        return if (canvas != null) block(canvas) else otherwise()
    }

    /**
     * Runs [block] on the page's canvas view tagged with the given id, or on a game's canvas.
     */
    private fun <T> withCanvas(canvasId: String, block: (canvas: ICanvas) -> T): T? {
        // For games, the canvas comes from the activity's CanvasManager, and anything that is not
        // a Canvas2DView yields null. Otherwise the view tagged with canvasId is searched in the
        // current page, giving null when there is no page or no match.
        if (host.finAppInfo.isGame) return (CanvasManager.obtain(host.activity as FinAppHomeActivity).getCanvas(canvasId) as? Canvas2DView)?.let(block)
        return host.currentPage()?.pageCore?.findViewWithTag<Canvas2DView>(canvasId)?.let(block)
    }

    @Suppress("UNCHECKED_CAST")
    private fun <C : ICanvasContext, T> withCanvasContext(canvasId: String, block: (context: C) -> T): T? {
        return withCanvas(canvasId) {
            // The cast to C is not checked here, so callers must ask for the context type the view
            // really has.
            block(it.canvasContext as C)
        }
    }

    private fun sendDrawEvents(canvasId: String, events: JSONArray, reserve: Boolean) {
        // When no page canvas matches, nothing is drawn.
        withCanvasContext<Canvas2DContext, Unit>(canvasId) {
            it.newDrawEvent(events, reserve)
        }
    }

    /**
     * 通知渲染层去执行方法
     */
    private fun notifyPageCanvasMethod(param: JSONObject?): String {
        // Sends the canvasMethod request to the page's render layer and waits for its reply on the
        // calling thread. Without a current page it fails at once.
        val thread = Thread.currentThread()
        FLog.d(TAG, "notifyPageCanvasMethod start-${thread.name}")
        val pageCore = host.currentPage()?.pageCore ?: return apiFail("canvasMethod").toString()
        var result: String? = null
        // The latch is released by the bridge callback, which runs on whatever thread delivers the
        // value.
        val countDownLatch = CountDownLatch(1)

        pageCore.sendToPageBridge("custom_event_canvasMethod", param.toString(), null) { value ->
            val thread = Thread.currentThread()
            FLog.d(
                    TAG, "notifyPageCanvasMethod(${param?.optString("method")}) " +
                    "ValueCallback-${thread.name} value.size=${value?.length} value=$value")

            // A reply that parses as a JSON object is nested as an object. Anything else,
            // including an empty reply, is nested as the raw string.
            val data: Any? = try {
                JSONObject(value.nullAsEmpty())
            } catch (e: Exception) {
                FLog.d(TAG, "notifyPageCanvasMethod ValueCallback value is not json object. $e")
                value
            }

            result = apiOk("canvasMethod").put("data", data).toString()
            countDownLatch.countDown()
        }
        // Waits at most 3000 ms. If the reply has not arrived by then, result is still null and a
        // failure is returned.
        countDownLatch.await(3000, TimeUnit.MILLISECONDS)
        FLog.d(TAG, "notifyPageCanvasMethod result: $result")
        return result ?: apiFail("canvasMethod").toString()
    }

    /**
     * Answers through the callback. invokeCanvasApi selects the operation by its method field, and
     * drawCanvas reports the queued draw outcome.
     */
    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        FLog.d(TAG, "invoke(async) event=$event params=$param")
        if (event == null || param == null) return
        when (event) {
            API_INVOKE_CANVAS_API -> {
                when (param.optString("method")) {
                    "createOffscreenCanvas" -> {
                        // Zero, negative or missing sizes become 1, so the offscreen canvas is
                        // always at least 1x1.
                        val width = param.optInt("width").let { if (it > 0) it else 1 }
                        val height = param.optInt("height").let { if (it > 0) it else 1 }
                        val canvasId = param.optString("canvasId")
                        if (canvasId.isNullOrEmpty()) {
                            callback?.onFail(apiFail(event, "canvasId is null or empty"))
                            return
                        }
                        // Registered under canvasId, which is how every later call with that id
                        // finds this offscreen canvas.
                        finCanvasManager.createOffscreenCanvas(canvasId, width, height)
                        callback?.onSuccess(apiOk(event))
                    }
                    "canvasToTempFilePath" -> {
                        val canvasId = param.optString("canvasId")
                        val canvas = finCanvasManager.getCanvas(canvasId)
                        if (canvas != null) {
                            val limitedX = param.optDouble("x", 0.0)
                            val x = DimensionUtils.orDefault(limitedX, 0.0).toFloat()
                            val limitedY = param.optDouble("y", 0.0)
                            val y = DimensionUtils.orDefault(limitedY, 0.0).toFloat()
                            // The default region runs from x or y to the canvas edge. For example,
                            // a logical width of 300 with x 50 gives 250, and an explicit width of
                            // 0 also means 250.
                            val limitedWidth = (canvas.logicSize.width - x).toDouble()
                            val limitedHeight = (canvas.logicSize.height - y).toDouble()
                            val width = DimensionUtils.orDefault(param.optDouble("width", limitedWidth), limitedWidth).toFloat().let {
                                if (it == 0F) limitedWidth.toFloat() else it
                            }
                            val height = DimensionUtils.orDefault(param.optDouble("height", limitedHeight), limitedHeight).toFloat().let {
                                if (it == 0F) limitedHeight.toFloat() else it
                            }
                            // The default output size is the region scaled by the canvas density:
                            // width 250 at densityX 2.0 gives 500 pixels. A destWidth that rounds
                            // to 0 falls back to this value.
                            val widthDp = (canvas.densityX * width).toDouble()
                            val heightDp = (canvas.densityY * height).toDouble()
                            val destWidth = DimensionUtils.orDefault(param.optDouble("destWidth", widthDp), widthDp).roundToInt().let {
                                if (it == 0) {
                                    widthDp.roundToInt()
                                } else it
                            }
                            val destHeight = DimensionUtils.orDefault(param.optDouble("destHeight", heightDp), heightDp).roundToInt().let {
                                if (it == 0) {
                                    heightDp.roundToInt()
                                } else it
                            }
                            val fileType = param.optString("fileType", "png")
                            val quality = param.optDouble("quality", 1.0).toFloat()

                            // The region is captured in logical coordinates truncated to ints,
                            // then resized to the destination size.
                            val bitmap = canvas.canvasContext.capture(x.toInt(), y.toInt(), width.toInt(), height.toInt())
                            var compressFormat = Bitmap.CompressFormat.PNG
                            // jpg and jpeg give JPEG; every other fileType gives PNG. The current
                            // time in milliseconds forms the file name.
                            val tempFile = if (fileType == "jpg" || fileType == "jpeg") {
                                compressFormat = Bitmap.CompressFormat.JPEG
                                tempDirProvider.getFileCompat("tmp_" + System.currentTimeMillis() + ".jpg")
                            } else {
                                tempDirProvider.getFileCompat("tmp_" + System.currentTimeMillis() + ".png")
                            }
                            val finalBitmap = Bitmap.createScaledBitmap(bitmap.bitmap, destWidth, destHeight, true)
                            // quality is scaled by 100, so 0.8 becomes 80; Android ignores it for
                            // PNG.
                            FileOutputStream(tempFile).use { finalBitmap.compress(compressFormat, (quality * 100).toInt(), it) }
                            FLog.d(TAG, "canvasToTempFilePath tempFile=${tempFile.absolutePath}")

                            callback?.onSuccess(apiOk(event).apply {
                                // Only the file name is returned, under the finfile scheme, so it
                                // resolves relative to the applet temp directory.
                                put("tempFilePath", "finfile://${tempFile.name}")
                            })
                        } else {
                            // When there is no offscreen canvas, the page canvas does the export
                            // asynchronously.
                            canvasToTempFile(canvasId, event, param, callback)
                        }
                    }
                }
                return
            }
            API_DRAW_CANVAS -> {
                // An empty queue means no sync drawCanvas preceded this call, so it fails without
                // a message.
                when (val result = drawResults.poll()) {
                    null -> callback?.onFail(apiFail(event))
                    else -> {
                        if (result.success) {
                            callback?.onSuccess(apiOk(event))
                        } else {
                            callback?.onFail(apiFail(event, result.errMsg))
                        }
                    }
                }
            }
        }
    }

    private fun canvasToTempFile(canvasId: String, event: String, param: JSONObject, callback: ICallback?) {
        // Exports the page canvas through Canvas2DContext. The result or error arrives through the
        // success and failure lambdas. When no page canvas matches, withCanvasContext returns null
        // and the elvis branch reports not found.
        withCanvasContext<Canvas2DContext, Unit>(canvasId) { canvas ->
            val dirForWrite = tempDirProvider.dirForWrite
            val limitedX = param.optDouble("x")
            val limitedY = param.optDouble("y")
            val x = DimensionUtils.orDefault(limitedX, 0.0).toFloat()
            val y = DimensionUtils.orDefault(limitedY, 0.0).toFloat()
            val limitedWidth = param.optDouble("width")
            val limitedHeight = param.optDouble("height")
            // The default width and height run from x or y to the view's dp size.
            val width = DimensionUtils.orDefault(limitedWidth, canvas.iCanvas.widthDp - x).toFloat()
            val height = DimensionUtils.orDefault(limitedHeight, canvas.iCanvas.heightDp - y).toFloat()
            // Missing destination sizes are passed as -1 to canvasToTempFilePath.
            val destWidth = DimensionUtils.orDefault(param.optDouble("destWidth"), -1).roundToInt()
            val destHeight = DimensionUtils.orDefault(param.optDouble("destHeight"), -1).roundToInt()
            val fileType = param.optString("fileType", "png")
            val quality = param.optDouble("quality", 1.0).toFloat()

            canvas.canvasToTempFilePath(dirForWrite, x, y, width, height, destWidth, destHeight, fileType, quality, { file ->
                callback?.onSuccess(apiOk(event).also {
                    it.put("tempFilePath", "finfile://${file.name}")
                })
            }, { error ->
                callback?.onFail(apiFail(event, error.message.orDefault { "Unknown error(${error.javaClass.name})" }))
            })
        } ?: callback?.onFail(apiFail(event, "canvas $canvasId not found"))
    }

    companion object {
        private const val TAG = "CanvasModule"
        const val API_DRAW_CANVAS = "drawCanvas"
        const val API_DRAW_CANVAS_SYNC = "drawCanvasSync"
        const val API_INVOKE_CANVAS_API = "invokeCanvasApi"
        const val API_CANVAS_METHOD = "canvasMethod"

        /**
         * The page event that tells a same-layer canvas is ready.
         */
        fun eventName(canvasId: String) = "canvas_insert_$canvasId"
    }

    /**
     * The outcome of one sync drawCanvas call, kept until the matching async call. ok carries an
     * empty message.
     */
    private data class DrawResult(val success: Boolean, val errMsg: String = "") {

        companion object {
            fun ok(): DrawResult {
                return DrawResult(true)
            }

            fun fail(errMsg: String): DrawResult {
                return DrawResult(false, errMsg)
            }
        }
    }
}
