/*
 * Cover showing the image at iconPath. Paths starting with "http" load through ImageLoader. Other
 * paths are resolved by the host's AppConfig, or used as given when there is none, and decoded
 * from disk. Each shown bitmap's pixel width and height go to the image listener.
 */
package com.syvonix.lib.applet.covers

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.widget.FrameLayout
import android.widget.ImageView
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.imageloader.BitmapCallback
import com.syvonix.lib.applet.modules.imageloader.ImageLoader
import com.syvonix.lib.applet.page.PageCore
import com.syvonix.lib.applet.page.components.coverview.model.CoverParams

class CoverImageView(
    context: Context,
    private val host: Host?,
    parent: FrameLayout,
    coverParams: CoverParams,
    pageCore: PageCore?,
    listener: CoverView.Listener?,
    private val imageListener: Listener
) : CoverView<CoverImageView>(context, parent, coverParams, listener) {

    interface Listener {
        fun onCoverImageLoad(coverImage: CoverImageView, width: Int, height: Int)
    }

    private val imageView by lazy { ImageView(context).also { it.scaleType = ImageView.ScaleType.FIT_XY; addView(it, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT) } }
    private var loadedPath: String? = null

    /**
     * Params are applied here rather than from CoverView's init, because imageView and loadedPath
     * are only initialized after the base init has run.
     */
    init {
        applyParams()
    }

    override fun applyParams() {
        super.applyParams()
        val path = coverParams.iconPath
        // A blank path keeps the current image, and the same path as last time is not reloaded.
        // loadedPath is set before loading, so a load that fails is not retried for that path.
        if (path.isNullOrBlank() || path == loadedPath) return
        loadedPath = path
        if (path.startsWith("http")) {
            ImageLoader.get(context).load(path, object : BitmapCallback {
                override fun onLoadSuccess(r: Bitmap) { post { show(r) } }
                override fun onLoadFailure() {}
            })
        } else {
            val file = host?.appConfig?.getLocalFileAbsolutePath(context, path) ?: path
            // decodeFile returns null for a missing or undecodable file, and then nothing is shown
            // or reported.
            post { BitmapFactory.decodeFile(file)?.let { show(it) } }
        }
    }

    private fun show(bitmap: Bitmap) {
        imageView.setImageBitmap(bitmap)
        imageListener.onCoverImageLoad(this, bitmap.width, bitmap.height)
    }
}
