package com.syvonix.lib.applet.modules.ext

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper

val Context.activity: Activity?
    get() {
        var ctx: Context? = this
        while (ctx is ContextWrapper) {
            if (ctx is Activity) {
                return ctx
            }
            ctx = ctx.baseContext
        }
        return null
    }

fun Number.toPixels(context: Context): Float = toFloat() * context.resources.displayMetrics.density

fun Number?.toIntOrZero(): Int = this?.toInt() ?: 0
