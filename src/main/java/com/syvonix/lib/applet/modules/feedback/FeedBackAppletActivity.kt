/*
 * Shows the first screen of the feedback flow, with three tappable rows that each open a later
 * screen for the applet id read from the launching intent. onCreate applies dark mode and
 * orientation, inflates the layout, then runs initStatusBar and initView, which finds the rows and
 * attaches their listeners. The function-error and report rows open the type list with the keys
 * "dysfunction" and "complaint". The suggestion row skips that list and opens the submit screen
 * directly with "proSuggestion". Each listener then blocks repeated taps on its own row for 500
 * ms.
 */
package com.syvonix.lib.applet.modules.feedback

import android.os.Bundle
import android.view.View
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.main.getAppId
import com.syvonix.lib.applet.main.startFeedBackSubmitActivity
import com.syvonix.lib.applet.main.startFeedBackTypeListActivity
import com.syvonix.lib.applet.modules.ext.AppletTextUtils
import com.syvonix.lib.applet.page.view.NavigationBar
import com.syvonix.lib.applet.utils.OrientationUtil
import com.syvonix.lib.applet.utils.ThemeModeUtil

class FeedBackAppletActivity : FeedBackBaseActivity() {


    private lateinit var navigationBar: NavigationBar
    private lateinit var functionErrorView: View
    private lateinit var suggestionView: View
    private lateinit var reportView: View

    private fun initView() {

        navigationBar = findViewById(R.id.navigationBar)
        navigationBar.setTitle(getString(R.string.fin_applet_more_menu_feedback_and_complaint))

        functionErrorView = findViewById(R.id.ll_function_error)
        suggestionView = findViewById(R.id.ll_suggestion)
        reportView = findViewById(R.id.ll_report)
        // The id is read once here and the same value goes to all three listeners, so every route
        // carries the applet id that launched this screen.
        val appId = AppletTextUtils.nonNull(intent.getAppId())

        functionErrorView.setOnClickListener(FunctionErrorClickListener(functionErrorView, 500, this, appId))
        suggestionView.setOnClickListener(SuggestionClickListener(suggestionView, 500, this, appId))
        reportView.setOnClickListener(ReportClickListener(reportView, 500, this, appId))

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Dark mode and orientation are set before setContentView, and initView runs after it,
        // because findViewById only works once the layout is inflated.
        ThemeModeUtil.configActivityDarkMode(this, FinAppEnv.finAppConfig.uiConfig)
        OrientationUtil.configOrientation(this)
        setContentView(R.layout.fin_applet_activity_feedback_applet)

        initStatusBar()
        initView()
    }

    // Each listener disables its view for `duration` ms to ignore repeated taps.
    class FunctionErrorClickListener(
        private val view: View,
        private val duration: Long,
        private val activity: FeedBackAppletActivity,
        private val appId: String
    ) : View.OnClickListener {
        override fun onClick(it: View?) {
            // Making the row unclickable first means a quick second tap during the launch opens no
            // second screen; postDelayed gives it back after 500 ms.
            view.isClickable = false
            activity.startFeedBackTypeListActivity(appId, "dysfunction")
            view.postDelayed({ view.isClickable = true }, duration)
        }
    }

    class SuggestionClickListener(
        private val view: View,
        private val duration: Long,
        private val activity: FeedBackAppletActivity,
        private val appId: String
    ) : View.OnClickListener {
        override fun onClick(it: View?) {
            view.isClickable = false
            // Suggestions have no sub-types, so this goes straight to submit;
            // FeedBackTypeListActivity would show complaint types for this key.
            activity.startFeedBackSubmitActivity(appId, "proSuggestion")
            view.postDelayed({ view.isClickable = true }, duration)
        }
    }

    class ReportClickListener(
        private val view: View,
        private val duration: Long,
        private val activity: FeedBackAppletActivity,
        private val appId: String
    ) : View.OnClickListener {
        override fun onClick(it: View?) {
            view.isClickable = false
            activity.startFeedBackTypeListActivity(appId, "complaint")
            view.postDelayed({ view.isClickable = true }, duration)
        }
    }

}
