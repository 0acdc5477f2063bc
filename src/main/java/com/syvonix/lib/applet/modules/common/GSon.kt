package com.syvonix.lib.applet.modules.common

import com.google.gson.Gson

val gSon: Gson = Gson()
