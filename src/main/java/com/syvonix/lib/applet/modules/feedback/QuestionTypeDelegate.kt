/*
 * Binds QuestionType items to rows of a multitype RecyclerView list: each row shows the type's
 * label and hands the tapped type to the onClick passed in.
 */
package com.syvonix.lib.applet.modules.feedback

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.syvonix.lib.applet.R
import me.drakeet.multitype.ItemViewBinder

class QuestionTypeDelegate(private val context: Context, private val onClick: (QuestionType) -> Unit) :
    ItemViewBinder<QuestionType, QuestionTypeDelegate.ViewHolder>() {

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val label: TextView = itemView.findViewById(R.id.tv_question_type)
    }

    /**
     * The parent is passed only for layout params; attachToRoot is false because RecyclerView adds
     * the row itself.
     */
    override fun onCreateViewHolder(inflater: LayoutInflater, parent: ViewGroup) =
        ViewHolder(inflater.inflate(R.layout.fin_applet_item_feedback_question_type, parent, false))

    override fun onBindViewHolder(holder: ViewHolder, item: QuestionType) {
        holder.label.text = context.getString(item.label)
        // The listener is set again on every bind, so a recycled row reports its current item.
        holder.itemView.setOnClickListener { onClick(item) }
    }
}
