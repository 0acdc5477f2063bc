/*
 * Creates one equal-width TextView per configured tab, tagged with its path, and follows page
 * changes as a PageManager.PageListener. On each shown page it shows the bar only for tab pages,
 * marks the tab whose tag equals the page's path, and pads the page's parent so the page ends
 * above the bar. A tap on an unselected tab passes its path to onTabClick; taps on the selected
 * tab are ignored.
 */
package com.syvonix.lib.applet.page.view

import android.annotation.SuppressLint
import android.app.Activity
import android.support.v4.content.ContextCompat
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.main.PageManager
import com.syvonix.lib.applet.modules.ext.isTabPage
import com.syvonix.lib.applet.page.Page

/**
 * The bar of the applet's tab pages: shown while a tab page is on top, its tab marked; a tap hands
 * the tab's path to onTabClick.
 */
@SuppressLint("ViewConstructor")
class TabBar(activity: Activity, private val appConfig: AppConfig, onTabClick: (String) -> Unit) : LinearLayout(activity),
    PageManager.PageListener {

    init {
        // The bar stays hidden until a tab page is shown.
        visibility = View.GONE
        setBackgroundResource(R.color.fin_applet_navigation_bar)
        appConfig.tabs.forEach { (path, text) ->
            addView(TextView(activity).apply {
                this.text = text
                tag = path
                gravity = Gravity.CENTER
                // isSelected is read at tap time and is set in onPageShown.
                setOnClickListener { if (!isSelected) onTabClick(path) }
            }, LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
        }
    }

    override fun onPageShown(page: Page) {
        val tab = page.isTabPage()
        visibility = if (tab) View.VISIBLE else View.GONE
        // The page path goes through AppConfig.getPath before it is compared with the tab tags.
        val path = AppConfig.getPath(page.pageCore.path)
        for (i in 0 until childCount) {
            val child = getChildAt(i) as TextView
            // If no tag matches, every tab ends up unselected.
            child.isSelected = child.tag == path
            child.setTextColor(ContextCompat.getColor(context, if (child.isSelected) R.color.finColorAccent else R.color.fin_applet_text))
        }
        // The page area ends above the bar.
        (page.parent as? View)?.let { it.setPadding(it.paddingLeft, it.paddingTop, it.paddingRight, if (tab) layoutParams.height else 0) }
    }

    /**
     * Only onPageShown changes the bar; hiding and top-page changes need no action here.
     */
    override fun onPageHidden(page: Page) {}

    override fun onPageChanged(page: Page, topPage: Page) {}

    companion object {
        const val HEIGHT_DP = 50
    }
}
