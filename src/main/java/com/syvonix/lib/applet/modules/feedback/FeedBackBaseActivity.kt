/*
 * Keeps every live feedback screen in one shared companion list, so finishAll can close the whole
 * flow from any screen. Each subclass joins the list in onCreate and leaves it in onDestroy, as
 * long as it calls super.
 */
package com.syvonix.lib.applet.modules.feedback

import android.os.Bundle
import com.syvonix.lib.applet.modules.base.AppletBaseActivity

open class FeedBackBaseActivity : AppletBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activities.add(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        activities.remove(this)
    }

    companion object {

        // Open feedback screens, so the whole flow can be closed at once.
        private val activities: ArrayList<FeedBackBaseActivity> = ArrayList()

        fun getActivities(): List<FeedBackBaseActivity> {
            return activities
        }

        /**
         * finish() does not remove a screen at once; removal waits for its later onDestroy, so
         * this loop does not change the list while walking it.
         */
        fun finishAll() {
            getActivities().forEach { activity ->
                if (!activity.isFinishing) {
                    activity.finish()
                }
            }
        }

    }

}
