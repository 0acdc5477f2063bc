/*
 * JSON emptiness checks; isNull also treats a null object as empty.
 */
package com.syvonix.lib.applet.modules.ext

import org.json.JSONObject

fun JSONObject.isEmpty(): Boolean = length() == 0

fun JSONObject?.isNull(): Boolean = this == null || length() == 0
