/*
 * Keeps a map from caller type to UsingType and redraws the "using" label after every change; the
 * label lists each distinct kind once and is hidden when the map is empty.
 */
package com.syvonix.lib.applet.page.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.syvonix.lib.applet.R

/**
 * The capsule in the corner: the close button, and a mark while the applet uses the location or
 * the recorder.
 */
class CapsuleView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    /**
     * Insertion order keeps the label order stable; a repeated notify for the same type replaces
     * its value without moving the entry.
     */
    private val usings = LinkedHashMap<Int, UsingType>()

    fun getButtonContainer(): View = findViewById(R.id.fin_applet_capsule_buttons)

    fun notifyUsing(type: Int, usingType: UsingType) {
        usings[type] = usingType
        updateUsing()
    }

    fun cancelUsing(type: Int, needCancelAll: Boolean) {
        // needCancelAll drops every entry, whatever type is given.
        if (needCancelAll) usings.clear() else usings.remove(type)
        updateUsing()
    }

    private fun updateUsing() {
        findViewById<TextView>(R.id.fin_applet_capsule_using).apply {
            visibility = if (usings.isEmpty()) View.GONE else View.VISIBLE
            // Values are deduplicated, so {1: LOCATION, 2: RECORD, 3: LOCATION} shows "location
            // record".
            text = usings.values.toSet().joinToString(" ") { it.name.lowercase() }
        }
    }
}
