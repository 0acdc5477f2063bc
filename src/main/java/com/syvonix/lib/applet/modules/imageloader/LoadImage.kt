/*
 * Loads a URL into an ImageView through the shared ImageLoader and hands the setting of the bitmap
 * to runOnUiThread, because results come from a pool thread.
 */
package com.syvonix.lib.applet.modules.imageloader

import android.content.Context
import android.graphics.Bitmap
import android.widget.ImageView
import com.syvonix.lib.applet.modules.ext.runOnUiThread

fun loadImage(context: Context, imageView: ImageView, url: String?) {
    ImageLoader.get(context).load(url, object : BitmapCallback {
        override fun onLoadSuccess(r: Bitmap) = context.runOnUiThread { imageView.setImageBitmap(r) }
        override fun onLoadFailure() {}
    })
}
