/*
 * Menu item built on the support ActionMenuItem, with group and category order 0 and the id used
 * as both the item id and the ordering, and the icon may be null.
 */
package com.syvonix.lib.applet.externallib.bottomsheet.menu

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.drawable.Drawable
import android.support.v7.view.menu.ActionMenuItem

@SuppressLint("RestrictedApi")
class BottomSheetMenuItem(context: Context, id: Int, title: CharSequence, icon: Drawable?) :
    ActionMenuItem(context, 0, id, 0, id, title) {

    init {
        setIcon(icon)
    }
}
