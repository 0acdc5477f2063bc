/*
 * Forwards updateCamera calls to the CameraLayout of the PageCore it was built with.
 */
package com.syvonix.lib.applet.page.components.camera1

import com.syvonix.lib.applet.page.PageCore

class CameraCommander(private val pageCore: PageCore) {

    fun updateCamera(params: String?, callbackHandler: String?) = pageCore.cameraLayout.updateCamera(params, callbackHandler)
}
