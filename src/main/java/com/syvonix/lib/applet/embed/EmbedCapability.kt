package com.syvonix.lib.applet.embed

import android.content.Context

// Same-layer (embedded) canvas rendering needs the X5 web view, which is not on the class path.
class EmbedCapability private constructor() {

    fun isCanvasEmbedSupported(): Boolean = false

    companion object {
        private val instance by lazy { EmbedCapability() }

        fun getInstance(context: Context): EmbedCapability = instance
    }
}
