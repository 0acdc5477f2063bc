/*
 * Page, path and string helpers, plus a shared background executor.
 */
package com.syvonix.lib.applet.modules.ext

import com.syvonix.lib.applet.page.NormalPage
import com.syvonix.lib.applet.page.Page
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * A cached pool created on the first doAsync call. Blocks run in parallel with no ordering between
 * them.
 */
private val asyncExecutor by lazy { Executors.newCachedThreadPool() }

fun doAsync(block: () -> Unit) {
    asyncExecutor.execute(block)
}

fun String?.hasContent(): Boolean = !isNullOrEmpty()

fun String?.ignoreNull(): String = this ?: ""

fun Boolean?.isNotTrue(): Boolean = this != true

fun Int?.orZero(): Int = this ?: 0

fun Float?.orZero(): Float = this ?: 0f

/**
 * Any page that is not a NormalPage counts as a tab page.
 */
fun Page.isTabPage(): Boolean = this !is NormalPage

/**
 * "a%20b" gives true, while "100%" and "%zz" give false.
 */
fun String.isUrlEncoded(): Boolean = Regex("%[0-9a-fA-F]{2}").containsMatchIn(this)

// Invalid JSON gives defaultValue.
fun String?.jsonOptString(key: String, defaultValue: String): String =
    try {
        JSONObject(ignoreNull()).optString(key, defaultValue)
    } catch (e: Exception) {
        defaultValue
    }

/**
 * All leading slashes are removed, so "//a" gives "a".
 */
fun String.normalizePath(): String = trimStart('/')

fun String.stripQuery(): String = substringBefore('?')

// String resources keep line breaks escaped as \n.
fun String.toDisplayText(): String = replace("\\n", "\n")

// "/pages/a/index?x=1" -> "pages/a/index.html"
fun String.toHtmlPath(): String {
    // The query is stripped first, so "a.html?x=1" keeps its suffix check and gives "a.html".
    val path = stripQuery().normalizePath()
    return if (path.endsWith(".html")) path else "$path.html"
}
