package com.syvonix.lib.applet.page.view

import android.annotation.SuppressLint
import android.app.Activity
import android.widget.LinearLayout
import com.syvonix.lib.applet.config.AppConfig

/**
 * The bar of the applet's tab pages.
 */
@SuppressLint("ViewConstructor")
class TabBar(activity: Activity, private val appConfig: AppConfig) : LinearLayout(activity)
