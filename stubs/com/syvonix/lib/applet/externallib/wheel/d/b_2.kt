// Stand-in for the wheel library's item-selected listener (imported under its obfuscated name).
package com.syvonix.lib.applet.externallib.wheel.d

import com.syvonix.lib.applet.externallib.wheel.WheelView
import com.syvonix.lib.applet.externallib.wheel.b.a_2

interface b_2 {
    fun a(wheelView: WheelView, adapter: a_2<*>, position: Int)
}
