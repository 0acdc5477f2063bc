/*
 * Provides the common drawImage step: execute loads the bitmap named by the first argument on a
 * new thread, and each replay maps the remaining numbers onto a source rectangle and a destination
 * rectangle before passing both to the subclass's onDrawImage. Load failures are swallowed, so the
 * step keeps drawing nothing. Recycling drops the bitmap reference.
 */
package com.syvonix.lib.applet.page.components.canvas._2d.step

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.RectF
import android.util.Base64
import com.syvonix.lib.applet.modules.ext.activity
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.page.components.canvas._2d.MyPaint
import com.syvonix.lib.applet.utils.ThreadUtils
import org.json.JSONArray
import java.net.URL
import kotlin.concurrent.thread

/**
 * drawImage(src, dx, dy[, dw, dh]) or drawImage(src, sx, sy, sw, sh, dx, dy, dw, dh): the image is
 * loaded off the main thread; nothing is drawn until it has arrived.
 */
abstract class ImageDrawAction(private val context: Context, private val data: JSONArray) : OnDrawActionAdapter() {

    /**
     * Volatile because the loader thread writes it while replays read it on another thread.
     */
    @Volatile
    private var bitmap: Bitmap? = null

    abstract fun onDrawImage(canvas: Canvas, result: Bitmap, srcRect: Rect, dstRectF: RectF, paint: MyPaint)

    fun execute(context: Context, onReady: () -> Unit) {
        thread {
            // Any exception or a null decode leaves bitmap null, and onReady is then never called.
            bitmap = runCatching { loadBitmap(context, data.optString(0)) }.getOrNull()
            if (bitmap != null) ThreadUtils.getMainHandler().post(onReady)
        }
    }

    override fun onDraw(canvas: Canvas, paint: MyPaint) {
        val image = bitmap ?: return
        // Example: [src, 10, 20] gives f = [10, 20], drawing the whole image at (10, 20) at its
        // own size; with 8 numbers the first four form the source rectangle, cut to ints, and the
        // last four the destination.
        val f = FloatArray(data.length() - 1) { data.optDouble(it + 1).toFloat() }
        val src = if (f.size >= 8) Rect(f[0].toInt(), f[1].toInt(), (f[0] + f[2]).toInt(), (f[1] + f[3]).toInt()) else Rect(0, 0, image.width, image.height)
        val d = if (f.size >= 8) f.copyOfRange(4, 8) else f
        val w = if (d.size >= 4) d[2] else image.width.toFloat()
        val h = if (d.size >= 4) d[3] else image.height.toFloat()
        onDrawImage(canvas, image, src, RectF(d[0], d[1], d[0] + w, d[1] + h), paint)
    }

    override fun onRecycle() {
        bitmap = null
    }

    companion object {

        /**
         * A data URL, an http(s) address, or an applet path (`finfile://` or inside the package).
         */
        fun loadBitmap(context: Context, src: String): Bitmap? = when {
            // Only the part after the first comma is decoded, so the media type is ignored.
            src.startsWith("data:") -> Base64.decode(src.substringAfter(","), Base64.DEFAULT).let { BitmapFactory.decodeByteArray(it, 0, it.size) }
            // http(s) images are read on the calling thread; any other string goes to decodeFile,
            // through the home activity's app config path when there is one, or as given.
            src.startsWith("http://") || src.startsWith("https://") -> URL(src).openStream().use { BitmapFactory.decodeStream(it) }
            else -> BitmapFactory.decodeFile((context.activity as? FinAppHomeActivity)?.container?.appConfig?.getLocalFileAbsolutePath(context, src) ?: src)
        }
    }
}
