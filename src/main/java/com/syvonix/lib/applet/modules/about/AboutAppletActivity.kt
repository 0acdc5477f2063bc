/*
 * Builds a plain about screen in code: a navigation bar titled with the about string, above a text
 * showing the app id from the launching intent.
 */
package com.syvonix.lib.applet.modules.about

import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.main.getAppId
import com.syvonix.lib.applet.modules.base.BaseActivity
import com.syvonix.lib.applet.page.view.NavigationBar

class AboutAppletActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(NavigationBar(context).apply { setTitle(getString(R.string.fin_applet_about)) })
            // orEmpty puts an empty id into the text when the intent carries none.
            addView(TextView(context).apply { text = getString(R.string.fin_applet_about_app_id, intent.getAppId().orEmpty()) })
        })
        initStatusBar()
    }
}
