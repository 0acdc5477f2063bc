/*
 * Receives either a location result or a failure message from a client.
 */
package com.syvonix.lib.applet.sdk.location

import com.syvonix.lib.applet.sdk.location.model.Location

interface LocationCallback {
    fun onLocationResult(location: Location)

    fun onFailure(message: String)
}
