package com.syvonix.lib.applet.modules.store

import android.os.Bundle
import android.widget.LinearLayout
import android.widget.TextView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.main.getFinAppInfo
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.modules.base.BaseActivity
import com.syvonix.lib.applet.page.view.NavigationBar

/**
 * Tells which kind of applet (trial, review, development ...) is being opened, or why it could not
 * be opened when an "error" extra is given.
 */
class FinAppletTypeInfoActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val info = intent.getFinAppInfo()
        val error = intent.getSerializableExtra("error") as? Error
        val title = error?.title ?: info?.appTitle.orEmpty()
        val message = error?.message ?: getString(R.string.fin_applet_type_info, FinAppletType.parse(info?.appType).value)
        setContentView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            addView(NavigationBar(context).apply { setTitle(title) })
            addView(TextView(context).apply { id = R.id.tv_applet_type_info; text = message })
        })
        initStatusBar()
    }
}
