/*
 * Holds a callback type that can report whether it was removed.
 */
package com.syvonix.lib.applet.api

import com.syvonix.lib.applet.interfaces.ICallback

object ApiHandler {

    interface RemovableCallback<T> : ICallback {
        fun isRemoved(): Boolean
    }
}
