/*
 * A FrameLayout, created with the page's context, that holds the native text editors laid over the
 * page.
 */
package com.syvonix.lib.applet.page.components.input

import android.annotation.SuppressLint
import android.widget.FrameLayout
import com.syvonix.lib.applet.page.PageCore

@SuppressLint("ViewConstructor")
class TextEditorsLayout(pageCore: PageCore) : FrameLayout(pageCore.context)
