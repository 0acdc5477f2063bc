package com.syvonix.lib.applet.f.b

import me.drakeet.multitype.ItemViewBinder
import me.drakeet.multitype.MultiTypeAdapter

typealias c_2<T, VH> = ItemViewBinder<T, VH>

class e_2 : MultiTypeAdapter() {

    fun <T> a(clazz: Class<out T>, binder: ItemViewBinder<T, *>) = register(clazz, binder)

    fun a(list: List<*>) {
        items = list
    }
}
