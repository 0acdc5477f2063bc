/*
 * Canvas context options, with alpha and antialias both defaulting to true.
 */
package com.syvonix.lib.applet.graphics.canvas

class ContextAttributes(val alpha: Boolean = true, val antialias: Boolean = true)
