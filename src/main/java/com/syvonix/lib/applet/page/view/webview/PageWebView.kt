package com.syvonix.lib.applet.page.view.webview

import android.annotation.SuppressLint
import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebView
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.page.PageJSBridge
import java.util.concurrent.atomic.AtomicInteger
import org.json.JSONObject

// The web view of one applet page. Page JS reaches native code through pageJSBridge; views added
// with addToInnerView are children of the web view and scroll with its content.
@SuppressLint("ViewConstructor")
class PageWebView(context: Context, private val finAppInfo: FinAppInfo) : FinWebView(context) {

    val viewId: Int = nextViewId.incrementAndGet()
    val pageJSBridge = PageJSBridge(this)
    val webView: WebView
        get() = this

    private var viewReady = false
    private var domContentLoaded = false
    private var onDomListener: OnDomListener? = null
    private var onPassivityTouchListener: OnPassivityTouchListener? = null
    private var holdKeyboard: Boolean? = null

    init {
        addJavascriptInterface(pageJSBridge, "PageJSBridge")
    }

    fun isViewReady() = viewReady

    fun isDomContentLoaded() = domContentLoaded

    fun isRemoteDebugEnabled() = finAppInfo.appType == "remoteDebug"

    fun setOnDomListener(listener: OnDomListener?) {
        onDomListener = listener
    }

    fun setOnPassivityTouchListener(listener: OnPassivityTouchListener?) {
        onPassivityTouchListener = listener
    }

    // While the keyboard is held, touches on the page do not reach beforeTouchEvent, so they do
    // not hide it.
    fun setHoldKeyboard(hold: Boolean?) {
        holdKeyboard = hold
    }

    // Called by the bridge before the message goes to its callback.
    internal fun onPublish(event: String?) {
        when (event) {
            "custom_event_viewReady" -> viewReady = true
            "custom_event_DOMContentLoaded" -> {
                domContentLoaded = true
                onDomListener?.onDomContentLoaded()
            }
        }
    }

    fun addToInnerView(view: View, width: Int, height: Int) {
        addView(view, width, height)
    }

    fun addToInnerView(view: View, params: ViewGroup.LayoutParams) {
        addView(view, params)
    }

    // head and body are inserted before </head> and </body>, script as a <script> element before
    // </body>; null leaves the html as it is.
    fun processHtml(html: String, head: String?, body: String?, script: String?): String {
        var result = html
        if (head != null) {
            result = result.replaceFirst("</head>", "$head</head>")
        }
        if (body != null) {
            result = result.replaceFirst("</body>", "$body</body>")
        }
        if (script != null) {
            result = result.replaceFirst("</body>", "<script>$script</script></body>")
        }
        return result
    }

    // params is inserted as a raw JSON value.
    fun sendToPageJSBridge(event: String?, params: String?, viewId: Int?, callback: ValueCallback<String>?) {
        evaluateJavascript(
            "FinChatJSBridge.subscribeHandler(${JSONObject.quote(event)},$params,${viewId ?: this.viewId})",
            callback
        )
    }

    override fun dispatchTouchEvent(event: MotionEvent): Boolean {
        if (holdKeyboard != true) {
            onPassivityTouchListener?.beforeTouchEvent(event)
        }
        val handled = super.dispatchTouchEvent(event)
        onPassivityTouchListener?.afterTouchEvent(event)
        return handled
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        onPassivityTouchListener?.onTouchEvent(event)
        return super.onTouchEvent(event)
    }

    interface OnDomListener {
        fun onDomContentLoaded()
    }

    interface OnPassivityTouchListener {
        fun beforeTouchEvent(event: MotionEvent?)
        fun afterTouchEvent(event: MotionEvent?)
        fun onTouchEvent(event: MotionEvent?)
    }

    companion object {
        private val nextViewId = AtomicInteger()
    }
}
