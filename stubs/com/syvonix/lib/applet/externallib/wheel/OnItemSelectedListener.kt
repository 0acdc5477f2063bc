// Stand-in for the wheel library's item-selected listener.
package com.syvonix.lib.applet.externallib.wheel

interface OnItemSelectedListener {
    fun onItemSelected(wheelView: WheelView, adapter: ArrayWheelAdapter<*>, position: Int)
}
