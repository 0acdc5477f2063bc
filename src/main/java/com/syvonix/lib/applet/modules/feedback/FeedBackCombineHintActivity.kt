/*
 * Shows a fixed hint screen in the feedback flow, with only a title set in code and everything
 * else coming from its layout. It joins the shared list in FeedBackBaseActivity, so finishAll
 * closes it with the rest.
 */
package com.syvonix.lib.applet.modules.feedback

import android.os.Bundle
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.main.FinAppEnv
import com.syvonix.lib.applet.page.view.NavigationBar
import com.syvonix.lib.applet.utils.OrientationUtil
import com.syvonix.lib.applet.utils.ThemeModeUtil

class FeedBackCombineHintActivity : FeedBackBaseActivity() {

    lateinit var navigationBar: NavigationBar

    private fun initView() {
        navigationBar = findViewById(R.id.navigationBar)

        navigationBar.setTitle(getString(R.string.fin_applet_fdbk_report_combine_hint_title))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The same setup order as the other feedback screens: theme and orientation, then layout,
        // then status bar and views.
        ThemeModeUtil.configActivityDarkMode(this, FinAppEnv.finAppConfig.uiConfig)
        OrientationUtil.configOrientation(this)
        setContentView(R.layout.fin_applet_activity_feedback_combine_hint)

        initStatusBar()
        initView()
    }

}
