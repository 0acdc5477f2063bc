/*
 * Lets Kotlin code call loadImage on a Context; it forwards to the top-level loadImage with that
 * context.
 */
@file:JvmName("ContextLoadImage")

package com.syvonix.lib.applet.modules.imageloader

import android.content.Context
import android.widget.ImageView

fun Context.loadImage(imageView: ImageView, url: String?) = loadImage(this, imageView, url)
