/*
 * Creates a new Handler bound to the calling thread's Looper on each call.
 */
package com.syvonix.mop.plugins.maps.map.overlay

import android.os.Handler

internal object HandlerFactory : () -> Handler {
    override fun invoke(): Handler = Handler()
}
