/*
 * Turns picker wheel entries into text: a LinkageProvider shows its code(), other items their
 * toString(), and null an empty string.
 */
package com.syvonix.lib.applet.ui.components.picker.formatter

import android.app.Activity
import com.syvonix.lib.applet.externallib.picker.LinkageProvider
import com.syvonix.lib.applet.externallib.wheel.TextFormatter

open class WheelTextFormatter : TextFormatter {
    override fun formatText(item: Any?) = (item as? LinkageProvider)?.code() ?: item?.toString().orEmpty()
}

class LinkageTextFormatter(activity: Activity) : WheelTextFormatter()
