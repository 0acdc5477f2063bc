/*
 * Lifecycle states in rising order; isAtLeast compares them by enum ordinal.
 */
package com.syvonix.lib.applet.lifecycle

class Lifecycle {

    enum class State {
        DESTROYED,
        INITIALIZED,
        CREATED,
        STARTED,
        RESUMED;

        fun isAtLeast(state: State) = this >= state
    }
}
