/*
 * A plain FrameLayout base that needs only a context.
 */
package com.syvonix.lib.applet.widget

import android.content.Context
import android.widget.FrameLayout

open class BaseLayout(context: Context) : FrameLayout(context)
