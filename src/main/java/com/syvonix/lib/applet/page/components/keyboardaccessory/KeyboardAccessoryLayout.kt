/*
 * A plain FrameLayout that holds the accessory bars, one for each input.
 */
package com.syvonix.lib.applet.page.components.keyboardaccessory

import android.content.Context
import android.widget.FrameLayout

class KeyboardAccessoryLayout(context: Context) : FrameLayout(context)
