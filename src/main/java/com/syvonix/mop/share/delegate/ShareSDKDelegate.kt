/*
 * Provides an overridable hook for customising shared links. getInstance reflectively creates the
 * subclass named in FinShareSDK.shareSdkDelegateClass. Its methods answer the applet through a
 * callback rather than a return value.
 */
package com.syvonix.mop.share.delegate

import android.content.Context
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.mop.share.FinShareSDK

/**
 * Share SDK 回调处理类。
 */
open class ShareSDKDelegate {

    companion object {

        private const val TAG = "ShareSDKDelegate"

        @JvmStatic
        internal fun getInstance(): ShareSDKDelegate? {
            return FinShareSDK.shareSdkDelegateClass?.let {
                try {
                    // The named class needs a public no-argument constructor and must extend
                    // ShareSDKDelegate. An unset or empty name yields null, and so does a missing
                    // class or a failed cast.
                    if (it.isEmpty()) null else Class.forName(it).newInstance() as ShareSDKDelegate
                } catch (e: Exception) {
                    e.printStackTrace()
                    FLog.e(TAG, "class $it error")
                    null
                }
            }
        }
    }

    /**
     * 由开发者实现的方法，用于分享小程序时，由小程序回调开发者获取跳转路径。
     *
     * @param context Context，上下文。
     * @param finAppInfo FinAppInfo，小程序信息。
     * @param callback FinCallback<String>，回调该接口，传入 WebPath 返回到分享播报。
     */
    open fun onCustomShareUrl(context: Context, finAppInfo: FinAppInfo, callback: FinCallback<String?>) {
        // The default answers at once with null; subclasses override this to supply a path.
        callback.onSuccess(null)
    }

    /**
     * 由开发者实现的方法，用于定制小程序的下载链接，由小程序回调开发者获取下载路径。
     *
     * @param context Context，上下文。
     * @param finAppInfo FinAppInfo，小程序信息。
     * @param callback FinCallback<String>，回调该接口，传入定制后的下载链接，返回到二维码。
     */
    open fun onCustomAppDownloadLink(context: Context, finAppInfo: FinAppInfo, callback: FinCallback<String?>) {
        // The default also answers immediately with null.
        callback.onSuccess(null)
    }
}
