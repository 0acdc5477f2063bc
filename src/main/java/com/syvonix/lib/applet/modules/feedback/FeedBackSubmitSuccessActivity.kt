/*
 * Shows the confirmation after feedback is sent and picks its title and detail text from the
 * QUESTION_TYPE extra. Like the other feedback screens, it sets theme and orientation before
 * inflating the layout, then fills in the views.
 */
package com.syvonix.lib.applet.modules.feedback

import android.os.Bundle
import android.widget.TextView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.page.view.NavigationBar
import com.syvonix.lib.applet.utils.OrientationUtil
import com.syvonix.lib.applet.utils.ThemeModeUtil

class FeedBackSubmitSuccessActivity : FeedBackBaseActivity() {

    private fun initView() {

        val navigationBar: NavigationBar = findViewById(R.id.navigationBar)
        val tvSubmitSuccessTitle: TextView = findViewById(R.id.tv_submit_success_title)
        val tvSubmitSuccessDesc: TextView = findViewById(R.id.tv_submit_success_desc)

        navigationBar.setTitle(getString(R.string.fin_applet_more_menu_feedback_and_complaint))

        // A missing extra becomes "", which falls to the else branch with the general wording.
        val questionType = intent.getStringExtra("QUESTION_TYPE") ?: ""
        // Only "complaint" gets the complaint wording; "dysfunction", "proSuggestion" and any
        // other key all show the general "has been submitted" text.
        if (questionType == "complaint") {
            tvSubmitSuccessTitle.text = getString(R.string.fin_applet_fdbk_report_complaint_successful)
            tvSubmitSuccessDesc.text = getString(R.string.fin_applet_fdbk_report_complaint_successful_detail)
        } else {
            tvSubmitSuccessTitle.text = getString(R.string.fin_applet_fdbk_report_has_been_submitted)
            tvSubmitSuccessDesc.text = getString(R.string.fin_applet_fdbk_report_has_been_submitted_detail)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        ThemeModeUtil.configActivityDarkMode(this, FinAppEnv.finAppConfig.uiConfig)
        OrientationUtil.configOrientation(this)
        setContentView(R.layout.fin_applet_activity_feedback_submit_success)

        initStatusBar()
        initView()
    }

}
