/*
 * Rows live in items and the pick in selection; each select call replaces the pick and then asks
 * for a redraw.
 */
package com.syvonix.mop.plugins.maps.list

/** The data rows of a list with a single selection; [onChange] redraws the list. */
class ListAdapter(private val onChange: () -> Unit) {
    val items = mutableListOf<ListItem<*>>()
    val selection = Selection()
    val dataCount get() = items.size

    fun select(item: ListItem<*>) {
        selection.item = item
        onChange()
    }

    fun selectPosition(position: Int) {
        // An out-of-range position selects nothing and skips the redraw.
        select(items.getOrNull(position) ?: return)
    }

    /**
     * Gives -1 when no row matches.
     */
    fun indexOf(filter: ItemFilter) = items.indexOfFirst { filter.matches(it) }

    class Selection {
        var item: ListItem<*>? = null

        /**
         * Compares identity, not equals, so two rows with equal data are still told apart.
         */
        fun isSelected(item: ListItem<*>) = this.item === item
    }

    interface ItemFilter {
        fun matches(item: ListItem<*>): Boolean
    }
}
