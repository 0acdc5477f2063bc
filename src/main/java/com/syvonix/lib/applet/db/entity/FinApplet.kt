package com.syvonix.lib.applet.db.entity

import com.syvonix.lib.applet.rest.model.FrameworkInfo

data class FinApplet(
    var id: String = "",
    var appletType: String? = null,
    var timeLastUsed: Long = 0,
    var path: String? = null,
    var frameworkInfo: FrameworkInfo? = null
)
