// Stand-in for the wheel library's array adapter (imported under its obfuscated name): holds a wheel's items.
package com.syvonix.lib.applet.externallib.wheel.b

class a_2<T>(var data: List<T> = emptyList()) {
    fun getItem(position: Int): T? = data.getOrNull(position)
}
