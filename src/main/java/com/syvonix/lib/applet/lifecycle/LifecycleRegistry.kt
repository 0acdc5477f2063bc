/*
 * Holds observers and the latest state. dispatch records the new state before notifying anyone, so
 * an observer that reads currentState during the event already sees the new state.
 */
package com.syvonix.lib.applet.lifecycle

import java.util.concurrent.CopyOnWriteArrayList

class LifecycleRegistry {

    private val observers = CopyOnWriteArrayList<LifecycleObserver>()

    var currentState = Lifecycle.State.INITIALIZED
        internal set

    fun addObserver(observer: LifecycleObserver) {
        // Adding the same observer twice has no effect.
        observers.addIfAbsent(observer)
    }

    fun removeObserver(observer: LifecycleObserver) {
        observers.remove(observer)
    }

    internal fun dispatch(state: Lifecycle.State, event: (LifecycleObserver) -> Unit) {
        currentState = state
        observers.forEach(event)
    }
}
