/*
 * One Gson instance shared across the module; Java callers reach it through gson().
 */
package com.syvonix.lib.applet.modules.common

import com.google.gson.Gson

@get:JvmName("gson")
val gSon: Gson = Gson()
