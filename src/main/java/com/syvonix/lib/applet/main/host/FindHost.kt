/*
 * Gives a view's host when the view's context is itself a FinAppHomeActivity; otherwise it returns
 * null.
 */
package com.syvonix.lib.applet.main.host

import android.view.View
import com.syvonix.lib.applet.main.FinAppHomeActivity

fun View.findHostFromParent(): Host? = (context as? FinAppHomeActivity)?.getAppHost()
