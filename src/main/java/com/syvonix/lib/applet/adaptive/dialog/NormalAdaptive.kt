package com.syvonix.lib.applet.adaptive.dialog

import com.syvonix.lib.applet.adaptive.MainAdaptive
import com.syvonix.lib.applet.main.FinAppHomeActivity

/**
 * @FileName: Normal模式，普通页面显示
 *
 */
class NormalAdaptive(activity: FinAppHomeActivity) : MainAdaptive(activity)
