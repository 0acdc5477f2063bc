/*
 * A concrete observer whose every event is a no-op, for subclassing.
 */
package com.syvonix.lib.applet.lifecycle

open class LifecycleObserverAdapter : LifecycleObserver
