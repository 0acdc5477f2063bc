/*
 * Bridges WeChat callbacks into the applet runtime. handleWeChatIntent registers the app id from
 * resources and hands the intent to the WeChat SDK, which dispatches to onReq or onResp on this
 * singleton. onReq turns a message shown from WeChat, whose extra JSON names an appId, into an
 * applet start request. onResp brings the current applet's task to the front after a
 * send-to-WeChat response. Both callbacks use the context stored by handleWeChatIntent, so that
 * call must come first.
 */
package com.syvonix.mop.share

import android.content.Context
import android.content.Intent
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.sdk.api.request.IFinAppletRequest
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import org.json.JSONObject
import java.lang.ref.WeakReference

object FinShareWXEntry : IWXAPIEventHandler {

    /**
     * Replaced by each handleWeChatIntent call. It is held weakly so the singleton does not keep
     * an Activity alive; once the context is collected, both callbacks do nothing.
     */
    private var contextRef: WeakReference<Context>? = null

    fun handleWeChatIntent(context: Context, intent: Intent?) {
        intent ?: return
        val api: IWXAPI = WXAPIFactory.createWXAPI(context, context.resources.getString(R.string.wechat_sdk_app_id), true)
        // Stored before handleIntent so the context is already available to any callback that
        // handleIntent triggers.
        contextRef = WeakReference(context)
        api.registerApp(context.resources.getString(R.string.wechat_sdk_app_id))
        api.handleIntent(intent, this)
    }

    override fun onReq(req: BaseReq?) {
        req ?: return
        try {
            if (req.type == ConstantsAPI.COMMAND_SHOWMESSAGE_FROM_WX && req is ShowMessageFromWX.Req) {
                val messageExt = req.message.messageExt
                // Malformed extra JSON throws a JSONException, which the catch below turns into a
                // logged no-op.
                val jsonObject = JSONObject(messageExt)
                val appId = jsonObject.optString("appId")
                // Without an appId there is no applet to start, so the message is ignored.
                if (appId.isEmpty()) {
                    return
                }
                val params = mapOf(
                    "path" to jsonObject.optString("path"),
                    "query" to jsonObject.optString("query"),
                    "scene" to jsonObject.optString("scene"),
                    "shareDepth" to jsonObject.optString("shareDepth")
                )
                val request = IFinAppletRequest.fromAppId(appId)
                request.startParams = FinAppInfo.StartParams().apply {
                    // An empty or non-numeric shareDepth such as "abc" becomes null instead of
                    // failing the launch.
                    pageURL = params["path"]; launchParams = params["query"]; scene = params["scene"]; shareDepth = params["shareDepth"]?.toIntOrNull()
                }
                val context = this.contextRef?.get() ?: return
                FinAppClient.appletApiManager.startApplet(context, request)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onResp(resp: BaseResp?) {
        resp ?: return
        if (resp.type == ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX && resp is SendMessageToWX.Resp) {
            val ctx = contextRef?.get()
            if (ctx != null) {
                FinAppClient.appletApiManager.currentAppletId?.let {
                    FinAppClient.appletApiManager.moveTaskToFront(it)
                }
            }
        }
    }
}
