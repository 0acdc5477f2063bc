/*
 * A ProgressBar with no further setup, for use as the view given to setHeader.
 */
package com.syvonix.lib.applet.page.view.refreshlayout

import android.content.Context
import android.widget.ProgressBar

class DefaultRefreshHeader(context: Context) : ProgressBar(context)
