/*
 * Ties a layout adapter to one home activity; subclasses define how layout attaches.
 */
package com.syvonix.lib.applet.adaptive

import com.syvonix.lib.applet.main.FinAppHomeActivity

abstract class BaseAdaptive(val activity: FinAppHomeActivity) {

    fun isFullScreen() = activity.getAppHost().isFullscreen

    abstract fun attachLayout()
}
