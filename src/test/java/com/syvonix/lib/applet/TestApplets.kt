/*
 * Gives the Robolectric tests one way to start an offline applet and to talk to it through its
 * JavaScript bridge, as the applet's own service script would. bindMainProcessService must run
 * before open, and open runs the activity to resumed and then drains the main looper. call and
 * callSync push an event through the AppServiceBridge found on the host's service WebView. call
 * then reads the answer back from the last script that WebView was asked to evaluate.
 */
package com.syvonix.lib.applet

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.ipc.FinAppAIDLService
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.service.AppServiceBridge
import org.json.JSONObject
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.rest.model.Package
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * What the tests share: Robolectric serves the main-process binder, and applets are opened as the
 * embedding app opens them.
 */
object TestApplets {

    /**
     * A getter reads the application again on each access, so each test gets the application
     * Robolectric created for it.
     */
    val app get() = RuntimeEnvironment.getApplication()

    fun bindMainProcessService() {
        // setupService creates the service and runs its creation callback, and onBind with a null
        // intent yields the binder.
        val binder = Robolectric.setupService(FinAppAIDLService::class.java).onBind(null)
        // After this, a bindService for that component receives this binder in the same process.
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, FinAppAIDLService::class.java), binder)
    }

    /**
     * Returns the file it was given. Each pair is an entry name and its text, written as UTF-8,
     * and a name holding slashes becomes a nested entry.
     */
    fun zip(file: File, vararg entries: Pair<String, String>) = file.also {
        it.parentFile!!.mkdirs()
        ZipOutputStream(it.outputStream()).use { out ->
            entries.forEach { (name, text) -> out.putNextEntry(ZipEntry(name)); out.write(text.toByteArray()) }
        }
    }

    /**
     * configure runs after every default is set, so a caller can override any field, such as
     * preFetchUrl.
     */
    fun offlineApplet(html: String = "<p/>", configure: FinAppInfo.() -> Unit = {}) = FinAppInfo().apply {
        appId = "demo"
        appTitle = "Demo"
        projectType = "offlineWeb"
        packages = listOf(Package("main"))
        // Each call rewrites demo.zip in the cache directory with a single index.html entry.
        appPath = zip(File(app.cacheDir, "demo.zip"), "index.html" to html).path
        configure()
    }

    /**
     * The info travels as Gson JSON under the "EXTRA_FIN_APP_INFO" extra.
     */
    fun open(info: FinAppInfo): FinAppHomeActivity = open(Intent(app, FinAppHomeActivity::class.java).putExtra("EXTRA_FIN_APP_INFO", gSon.toJson(info)))

    fun open(intent: Intent): FinAppHomeActivity =
        Robolectric.buildActivity(FinAppHomeActivity::class.java, intent).setup().get().also { idle() }

    /**
     * Runs every main-looper task that is due now, including tasks those tasks post.
     */
    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Polls up to 200 times, idling and then sleeping 25 ms each time, so it gives up after about
     * 5 s of sleeping. Use it for work that finishes on other threads.
     */
    fun waitFor(condition: () -> Boolean) {
        repeat(200) {
            idle()
            if (condition()) return
            Thread.sleep(25)
        }
        throw AssertionError("timed out")
    }

    fun web(view: android.webkit.WebView): ShadowWebView = Shadow.extract(view)

    /**
     * Finds the object registered as "ServiceNativeBridge" on the service WebView. The cast throws
     * if there is none.
     */
    fun bridge(host: AppHost) = web(host.appService).getJavascriptInterface("ServiceNativeBridge") as AppServiceBridge

    /**
     * Calls a native API as the applet's service does, and returns the answer it was sent.
     */
    fun call(host: AppHost, event: String, params: String = "{}"): JSONObject {
        // Every call uses the callback id "cb", so calls must not overlap.
        bridge(host).invokeHandler(event, params, "cb")
        idle()
        val script = web(host.appService).lastEvaluatedJavascript.orEmpty()
        // The check fails with the script itself as its message when the last script is not an
        // answer to "cb".
        check(script.startsWith("ServiceJSBridge.invokeCallbackHandler(\"cb\", ")) { script }
        // Keeps the text after the first ", " and drops the closing ")". For example,
        // ServiceJSBridge.invokeCallbackHandler("cb", {"errMsg":"x:ok"}) gives {"errMsg":"x:ok"}.
        return JSONObject(script.substringAfter(", ").removeSuffix(")"))
    }

    /**
     * A sync call returns its answer as a string, so nothing needs to be idled or read back.
     */
    fun callSync(host: AppHost, event: String, params: String = "{}") = JSONObject(bridge(host).invokeHandlerSync(event, params))
}
