/*
 * Fills a black ViewPager from the mediaData list. The adapter builds each page on demand: a
 * VideoView that starts playing for "video" items, or an ImageView loaded through loadImage for
 * anything else. It removes a page's view when the pager drops it.
 */
package com.syvonix.lib.applet.modules.mediaviewer

import android.app.Activity
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.VideoView
import com.syvonix.lib.applet.modules.imageloader.loadImage

/**
 * Shows the "mediaData" items one page each, starting at "index"; a tap on an image closes it.
 */
class MediaViewerActivity : Activity() {

    lateinit var pager: ViewPager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra gives an empty list, so the pager shows no pages.
        val items = intent.getParcelableArrayListExtra<MediaViewerData>("mediaData").orEmpty()
        pager = ViewPager(this).apply { setBackgroundColor(Color.BLACK) }
        pager.adapter = object : PagerAdapter() {
            override fun getCount() = items.size

            // instantiateItem returns the page view itself as its key, so an identity check
            // matches them.
            override fun isViewFromObject(view: View, any: Any) = view === any

            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                val item = items[position]
                val view = if (item.type == "video") {
                    VideoView(this@MediaViewerActivity).apply { setVideoURI(Uri.parse(item.url)); start() }
                } else {
                    ImageView(this@MediaViewerActivity).apply {
                        loadImage(context, this, item.url)
                        // Only image pages close on tap; video pages have no click handler.
                        setOnClickListener { finish() }
                    }
                }
                container.addView(view)
                return view
            }

            override fun destroyItem(container: ViewGroup, position: Int, any: Any) = container.removeView(any as View)
        }
        // The adapter is set first so the start index applies to a known page count.
        pager.currentItem = intent.getIntExtra("index", 0)
        setContentView(pager)
    }
}
