package com.syvonix.lib.applet.db.entity

data class FinApplet(
    var id: String = "",
    var appletType: String? = null,
    var timeLastUsed: Long = 0
)
