/*
 * Menu items from the store, each with a light and a dark image.
 */
package com.syvonix.lib.applet.rest.model

class MenuInfo(val list: List<Item?>? = null) {
    class Item(val image: String? = null, val darkImage: String? = null)
}
