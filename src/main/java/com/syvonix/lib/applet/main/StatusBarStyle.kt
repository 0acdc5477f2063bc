/*
 * Both the current and the default style are always DARK_TEXT.
 */
package com.syvonix.lib.applet.main

enum class StatusBarStyle {
    DARK_TEXT, LIGHT_TEXT;

    companion object {
        fun current() = DARK_TEXT

        fun defaultStyle() = DARK_TEXT
    }
}
