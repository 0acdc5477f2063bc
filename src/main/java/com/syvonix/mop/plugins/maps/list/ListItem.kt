/*
 * A list row pairs its data with a layout id and an optional view-holder creator; each holder
 * binds a row given the context, the ListAdapter, a delegate and the position.
 */
package com.syvonix.mop.plugins.maps.list

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.View

abstract class ListItem<T>(val data: T) {
    abstract val layoutId: Int

    abstract fun getCreator(): ViewHolderCreator<out BaseViewHolder<*>>?
}

interface ViewHolderCreator<VH> {
    fun create(view: View): VH
}

abstract class BaseViewHolder<T>(v: View) : RecyclerView.ViewHolder(v) {
    abstract fun bindItem(context: Context, adapter: ListAdapter, delegate: T, position: Int)
}
