package com.syvonix.lib.applet.lifecycle

import java.util.concurrent.CopyOnWriteArrayList

class LifecycleRegistry {

    private val observers = CopyOnWriteArrayList<LifecycleObserver>()

    fun addObserver(observer: LifecycleObserver) {
        observers.addIfAbsent(observer)
    }

    fun removeObserver(observer: LifecycleObserver) {
        observers.remove(observer)
    }

    internal fun dispatch(event: (LifecycleObserver) -> Unit) = observers.forEach(event)
}
