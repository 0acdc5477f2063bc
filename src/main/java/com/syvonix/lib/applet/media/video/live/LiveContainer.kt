/*
 * Subclasses answer page calls through answer or unsupported. These turn a block's return or
 * thrown exception into an ok or fail string for the page's callback handler. setCallback runs a
 * service task and reports the result to an ICallback instead. setup must run before answer or
 * unsupported, since both use pageCore.
 */
package com.syvonix.lib.applet.media.video.live

import android.annotation.SuppressLint
import android.widget.FrameLayout
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.apiFailString
import com.syvonix.lib.applet.api.apiOkString
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.page.PageCore
import org.json.JSONObject

// Answers the page's calls and the service's tasks (taskEvent) of one kind of live component; a
// kind that plays nothing fails every task.
@SuppressLint("ViewConstructor")
abstract class LiveContainer(host: Host, private val kind: String, private val taskEvent: String) : FrameLayout(host.activity) {

    /**
     * This is lateinit, so answer or unsupported reaching it before setup throws
     * UninitializedPropertyAccessException.
     */
    protected lateinit var pageCore: PageCore

    /**
     * appConfig is accepted here but not stored.
     */
    fun setup(pageCore: PageCore, appConfig: AppConfig) {
        this.pageCore = pageCore
    }

    fun setCallback(subscribeHandler: String, callback: ICallback) {
        // The handler string is parsed inside runCatching, so malformed JSON fails the callback
        // the same way an unknown task does. Success reports null.
        runCatching { task(JSONObject(subscribeHandler)) }.fold({ callback.onSuccess(null) }, { callback.onFail(apiFail(taskEvent, it)) })
    }

    fun onPagePause() {
    }

    fun onPageResume() {
    }

    protected open fun task(params: JSONObject) {
        throw UnsupportedOperationException("$kind is not available")
    }

    protected fun answer(method: String, callbackHandler: String?, block: () -> Unit) {
        // A block that returns normally yields apiOkString. Any throwable's message goes into
        // apiFailString, so subclasses report errors simply by throwing.
        pageCore.invokeCallbackHandler(callbackHandler, runCatching(block).fold({ apiOkString(method) }, { apiFailString(method, it.message) }))
    }

    protected fun unsupported(method: String, callbackHandler: String?) {
        pageCore.invokeCallbackHandler(callbackHandler, apiFailString(method, "$kind is not available"))
    }
}
