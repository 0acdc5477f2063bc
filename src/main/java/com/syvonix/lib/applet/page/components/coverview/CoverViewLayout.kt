package com.syvonix.lib.applet.page.components.coverview

import android.content.Context
import android.widget.FrameLayout

class CoverViewLayout(context: Context) : FrameLayout(context)
