/*
 * Reads an applet's app.json once in initialize, then answers page and file-path questions from
 * what it read. Before initialize, rootPath is "index", tabs are empty and sourcePath is empty, so
 * package paths resolve to the bare relative name. Callbacks added before initialize wait in a
 * list and run when it finishes, and later ones run at once.
 */
package com.syvonix.lib.applet.config

import android.content.Context
import com.syvonix.lib.applet.appletdir.AppletTempDirProvider
import com.syvonix.lib.applet.appletdir.AppletUsrDirProvider
import com.syvonix.lib.applet.appletdir.appletDir
import org.json.JSONObject
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

/**
 * An applet's configuration, read from the optional `app.json` of its unpacked package:
 * `pages` (the first is the home page), `darkmode`, `window.enablePullDownRefresh` and the
 * `tabBar.list` of tab pages (`pagePath`, `text`).
 */
class AppConfig(val appId: String) {

    interface InitializeCallback {
        fun onInitialize(appConfig: AppConfig)
    }

    var rootPath: String = "index"
        private set

    var darkMode: Boolean = false
        private set

    var isInitialized = false
        private set

    var tabs: List<Pair<String, String>> = emptyList()
        private set

    private var sourcePath: String = ""

    private var enablePullDownRefresh = false

    private val callbacks = CopyOnWriteArrayList<InitializeCallback>()

    fun addOnInitializeCallback(callback: InitializeCallback) {
        if (isInitialized) callback.onInitialize(this) else callbacks.add(callback)
    }

    fun getMiniAppSourcePath(context: Context): String = sourcePath

    /**
     * `finfile://usr/...` user files, `finfile://store_...` saved files, other `finfile://` names
     * temp files; any other path is inside the unpacked package.
     */
    fun getLocalFileAbsolutePath(context: Context, path: String): String {
        val name = path.removePrefix("finfile://")
        return when {
            name == path -> getMiniAppSourcePath(context) + path.trimStart('/')
            name == "usr" || name.startsWith("usr/") -> File(AppletUsrDirProvider.createByAppConfig(context, this).dirForWrite, name.removePrefix("usr")).path
            name.startsWith("store_") -> File(appletDir(context.filesDir, this, "store"), name).path
            else -> AppletTempDirProvider.createByAppConfig(context, this).getFileCompat(name).path
        }
    }

    fun isEnablePullDownRefresh(path: String): Boolean = enablePullDownRefresh

    fun isTabPage(path: String) = tabs.any { it.first == getPath(path) }

    fun initialize(sourceDir: File) {
        sourcePath = sourceDir.absolutePath + File.separator
        val file = File(sourceDir, "app.json")
        if (file.exists()) {
            val json = JSONObject(file.readText())
            // Only the first page counts, and a missing or empty entry leaves rootPath at "index".
            json.optJSONArray("pages")?.optString(0)?.takeIf { it.isNotEmpty() }?.let { rootPath = it }
            darkMode = json.optBoolean("darkmode")
            // The == true check turns a missing window object into false.
            enablePullDownRefresh = json.optJSONObject("window")?.optBoolean("enablePullDownRefresh") == true
            json.optJSONObject("tabBar")?.optJSONArray("list")?.let { list ->
                tabs = (0 until list.length()).map { list.getJSONObject(it).run { getPath(optString("pagePath")) to optString("text") } }
            }
        }
        // This is set before the callbacks run, so a callback that registers another one gets it
        // called at once instead of queued behind the clear.
        isInitialized = true
        callbacks.forEach { it.onInitialize(this) }
        callbacks.clear()
    }

    companion object {
        /**
         * The page path without its query and leading slash; as a file, with ".html" added.
         */
        fun getPath(path: String?, asFile: Boolean = false): String {
            // "/pages/a?x=1" gives "pages/a", or "pages/a.html" with asFile. null gives "", or
            // ".html" with asFile.
            val pagePath = path.orEmpty().substringBefore('?').trimStart('/')
            return if (asFile && !pagePath.endsWith(".html")) "$pagePath.html" else pagePath
        }
    }
}
