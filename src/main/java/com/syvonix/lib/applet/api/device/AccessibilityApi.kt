/*
 * Answers checkIsOpenAccessibility with a JSON object whose open flag says whether accessibility
 * with touch exploration is on and at least one spoken-feedback service is enabled. The answer
 * always goes through onSuccess, and it is false when the manager is missing.
 */
package com.syvonix.lib.applet.api.device

import android.accessibilityservice.AccessibilityServiceInfo
import android.content.Context
import android.view.accessibility.AccessibilityManager
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.modules.log.FLog
import org.json.JSONObject

class AccessibilityApi(context: Context) : BaseApi(context) {
    companion object {
        private const val TAG = "InnerApi"
    }

    override fun apis(): Array<String> {
        return arrayOf("checkIsOpenAccessibility")
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            "checkIsOpenAccessibility" -> {
                checkAccessibility(callback)
            }
        }
    }

    private fun checkAccessibility(callback: ICallback) {
        val am = context.getSystemService(Context.ACCESSIBILITY_SERVICE) as? AccessibilityManager
        var isOpen = false
        //1.判断是否开启无障碍
        val isAccessibility = am?.isEnabled ?: false && am?.isTouchExplorationEnabled ?: false
        //2.判断正在运行的无障碍服务
        if (isAccessibility) {
            // Only services that declare spoken feedback count here; an enabled service of another
            // feedback type leaves open false.
            val services = am?.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_SPOKEN)
            if (services != null && services.isNotEmpty()) {
                isOpen = true
            }
        }
        // For example, accessibility on with touch exploration and one spoken service gives
        // {"open":true}.
        val res = JSONObject().put("open", isOpen)
        FLog.d(TAG, "checkIsOpenAccessibility res : $res")
        callback.onSuccess(res)
    }
}
