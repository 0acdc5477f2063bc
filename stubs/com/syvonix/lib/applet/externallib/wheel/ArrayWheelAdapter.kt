// Stand-in for the wheel library's array adapter: holds a wheel's items.
package com.syvonix.lib.applet.externallib.wheel

class ArrayWheelAdapter<T>(var data: List<T> = emptyList()) {
    fun getItem(position: Int): T? = data.getOrNull(position)
}
