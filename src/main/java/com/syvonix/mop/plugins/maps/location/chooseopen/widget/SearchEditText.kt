/*
 * Turns the keyboard's search key into one onSearch call carrying the box's current text; other
 * editor actions are left to default handling.
 */
package com.syvonix.mop.plugins.maps.location.chooseopen.widget

import android.content.Context
import android.util.AttributeSet
import android.view.inputmethod.EditorInfo
import android.widget.EditText

/** Search box that reports the keyboard's search action. */
class SearchEditText(context: Context, attrs: AttributeSet?) : EditText(context, attrs) {
    var onSearchListener: OnSearchListener? = null

    init {
        setOnEditorActionListener { _, actionId, _ ->
            (actionId == EditorInfo.IME_ACTION_SEARCH).also { if (it) onSearchListener?.onSearch(text.toString()) }
        }
    }

    interface OnSearchListener {
        fun onSearch(text: String)
    }
}
