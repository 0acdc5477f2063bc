/*
 * Triggers onLoadMore when scrolling settles with the last adapter item on screen after downward
 * movement. onScrolled records the direction and onScrollStateChanged checks it.
 */
package com.syvonix.mop.plugins.maps.list

import android.support.v7.widget.RecyclerView

abstract class LoadMoreScrollListener : RecyclerView.OnScrollListener() {

    private var lastDy = 0

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        // A zero dy is skipped so it cannot overwrite the last real scroll direction.
        if (0 != dy) {
            lastDy = dy
        }
    }

    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
            // 判断是否滑动到底部
            if (recyclerView.childCount > 0) {
                val lastChildPosition =
                        recyclerView.getChildAdapterPosition(recyclerView.getChildAt(recyclerView.childCount - 1))
                val recyclerViewAdapter = recyclerView.adapter
                // An upward drag that stops at the bottom does not load more.
                if (lastChildPosition == recyclerViewAdapter!!.itemCount - 1 && lastDy > 0) {
                    onLoadMore()
                }
            }
            // Reset on every idle, so the next load needs fresh downward movement.
            lastDy = 0
        }
    }

    abstract fun onLoadMore()

}
