/*
 * Binds one tile in the feedback image grid for a MultiType adapter. An item with isImg true shows
 * the picture at imgPath with a delete button. Any other item shows the add-image drawable with no
 * delete button. Taps go to the itemClick and deleteClick callbacks given by the caller, and each
 * listener blocks repeated taps for 500 ms.
 */
package com.syvonix.lib.applet.modules.feedback

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.syvonix.lib.applet.R
import me.drakeet.multitype.ItemViewBinder
import com.syvonix.lib.applet.modules.imageloader.loadImage

class FeedbackImgAdapter(private val context: Context, private val itemClick: (FeedbackQuestionImg) -> Unit, private val deleteClick: (FeedbackQuestionImg) -> Unit) : ItemViewBinder<FeedbackQuestionImg, FeedbackImgAdapter.ImgViewHolder>() {

    class ImgViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val imageView: ImageView = itemView.findViewById(R.id.tv_img)
        val deleteView: View = itemView.findViewById(R.id.ll_delete)
    }

    override fun onBindViewHolder(holder: ImgViewHolder, item: FeedbackQuestionImg) {
        // A false isImg marks the add tile, so only real images load a path and can be deleted.
        if (item.isImg) {
            context.loadImage(holder.imageView, item.imgPath)
            holder.deleteView.visibility = View.VISIBLE
            // A new listener is set on each bind because holders are reused, so the button must
            // point at the item now shown.
            holder.deleteView.setOnClickListener(ImgDeleteClickListener(holder.deleteView, 500, this, item))
        } else {
            holder.imageView.setImageResource(R.drawable.fin_applet_fdbk_sdk_group_detail_addmember)
            // GONE rather than INVISIBLE, so the hidden button takes no space on the add tile.
            holder.deleteView.visibility = View.GONE
        }
        // Both tile kinds get this listener, so itemClick must itself tell an add tap from a tap
        // on an image.
        holder.imageView.setOnClickListener(ImgItemClickListener(holder.imageView, 500, this, item))
    }

    class ImgDeleteClickListener(private val view: View, private val duration: Long,
                                        private val adapter: FeedbackImgAdapter,
                                        private val item: FeedbackQuestionImg) : View.OnClickListener {
        override fun onClick(v: View?) {
            view.isClickable = false
            // The callback gets the item, not its position, so the caller finds it in its own
            // list.
            adapter.deleteClick(item)
            view.postDelayed({ view.isClickable = true }, duration)
        }
    }

    class ImgItemClickListener(private val imageView: View, private val duration: Long,
                                    private val adapter: FeedbackImgAdapter,
                                    private val item: FeedbackQuestionImg) : View.OnClickListener {
        override fun onClick(v: View?) {
            imageView.isClickable = false
            adapter.itemClick(item)
            imageView.postDelayed({ imageView.isClickable = true }, duration)
        }
    }

    override fun onCreateViewHolder(layoutInflater: LayoutInflater, parent: ViewGroup): ImgViewHolder {
        // attachToRoot is false because the RecyclerView adds the view itself.
        return ImgViewHolder(layoutInflater.inflate(R.layout.fin_applet_activity_feedback_img_item, parent, false))
    }

}
