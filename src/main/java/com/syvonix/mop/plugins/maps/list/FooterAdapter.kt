/*
 * Rows come from listAdapter's items, followed by one footer row bound to state, and every visible
 * change ends in notifyDataSetChanged. View types are the items' layout ids. Each item's creator
 * is recorded when its type is asked for, so onCreateViewHolder can inflate that layout and build
 * the holder. Clicks go to handlers added with register, chosen by the item's exact class.
 */
package com.syvonix.mop.plugins.maps.list

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.syvonix.mop.plugins.maps.list.item.LocationSearchStateItem

/** Paged rows followed by one footer row showing the [state]: 1 loading, 2 message, 3 not found, else hidden. */
class FooterAdapter : android.support.v7.widget.RecyclerView.Adapter<BaseViewHolder<*>>() {
    val listAdapter = ListAdapter { notifyDataSetChanged() }
    val state = FooterState()
    private val footer = LocationSearchStateItem(state)
    private val clicks = mutableMapOf<Class<*>, (FooterAdapter, View, ListItem<*>, Int) -> Unit>()
    private val creators = mutableMapOf<Int, ViewHolderCreator<out BaseViewHolder<*>>>()

    @Suppress("UNCHECKED_CAST")
    fun <I : ListItem<*>> register(type: Class<I>, onClick: (FooterAdapter, View, I, Int) -> Unit) {
        clicks[type] = onClick as (FooterAdapter, View, ListItem<*>, Int) -> Unit
    }

    /**
     * Appends rather than replaces, and sends no notify. The footer turns to 3 (not found) only
     * when the list is still empty; otherwise it is hidden.
     */
    fun <T> setItems(list: List<T>, toItem: (T) -> ListItem<*>) {
        listAdapter.items.addAll(list.map(toItem))
        state.state = if (listAdapter.dataCount == 0) 3 else 0
    }

    fun notifyChanged() = notifyDataSetChanged()

    /**
     * Clears items, selection and footer state without notifying; clear also notifies.
     */
    fun reset() {
        listAdapter.items.clear()
        listAdapter.selection.item = null
        state.state = 0
    }

    fun clear() {
        reset()
        notifyDataSetChanged()
    }

    fun refresh() = show(1)

    fun showError() = show(2)

    fun showEmptyHint() = show(2)

    fun isLoading() = state.state == 1

    private fun show(footerState: Int) {
        state.state = footerState
        notifyDataSetChanged()
    }

    /**
     * Any position without an item resolves to the footer.
     */
    private fun item(position: Int) = listAdapter.items.getOrNull(position) ?: footer

    override fun getItemCount() = listAdapter.dataCount + 1

    override fun getItemViewType(position: Int) = item(position).run {
        getCreator()?.let { creators[layoutId] = it }
        layoutId
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder<*> =
        creators.getValue(viewType).create(LayoutInflater.from(parent.context).inflate(viewType, parent, false))

    @Suppress("UNCHECKED_CAST")
    override fun onBindViewHolder(holder: BaseViewHolder<*>, position: Int) {
        val item = item(position)
        (holder as BaseViewHolder<ListItem<*>>).bindItem(holder.itemView.context, listAdapter, item, position)
        // Found by exact class, so a subclass of a registered type gets no handler; with no
        // handler the row's listener is cleared.
        val click = clicks[item.javaClass]
        holder.itemView.setOnClickListener(click?.let { View.OnClickListener { v -> it(this, v, item, position) } })
    }

    inner class FooterState(var state: Int = 0) {
        /**
         * True only when not loading and listAdapter has a selected item.
         */
        val isEnabled get() = state != 1 && listAdapter.selection.item != null
    }
}
