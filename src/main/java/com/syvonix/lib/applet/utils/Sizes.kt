/*
 * Holds width and height pairs in Int and Float forms. The base types are read-only to callers,
 * and only the Mutable subclasses can change both values together through set.
 */
package com.syvonix.lib.applet.utils

open class Size(width: Int, height: Int) {
    var width = width
        protected set
    var height = height
        protected set
}

class MutableSize(width: Int, height: Int) : Size(width, height) {
    fun set(width: Int, height: Int) {
        this.width = width
        this.height = height
    }
}

open class SizeF(width: Float, height: Float) {
    var width = width
        protected set
    var height = height
        protected set
}

class MutableSizeF(width: Float, height: Float) : SizeF(width, height) {
    fun set(width: Float, height: Float) {
        this.width = width
        this.height = height
    }
}

/**
 * What a task run off the main thread is given.
 */
class AsyncContext
