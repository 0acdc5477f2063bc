/*
 * Receives a JSON result or a failure, and lets the callee start an activity through its receiver.
 */
package com.syvonix.lib.applet.interfaces

import android.content.Intent
import org.json.JSONObject

interface ICallback {
    fun onSuccess(result: JSONObject?)
    fun onFail()
    fun onFail(result: JSONObject?)
    fun startActivity(intent: Intent)
}
