/*
 * Holds a video player's page options. Null means the option was not given, and the getters supply
 * defaults: contain fit, zero duration, and the poster as the background poster. Paths are
 * resolved to a local absolute path unless they are network URLs. The initial time is handed out
 * only after setInitialTimeWillWork arms it.
 */
package com.syvonix.lib.applet.model

import android.webkit.URLUtil
import com.syvonix.lib.applet.page.PageCore
import com.syvonix.lib.applet.page.components.coverview.model.Position
import java.util.concurrent.atomic.AtomicBoolean

// Non-final fields are merged by reflection on update (a null means unchanged).
class PlayerOptions(
    val videoPlayerId: String? = null,
    var src: String? = null,
    var initialTime: Float? = null,
    var loop: Boolean? = null,
    var muted: Boolean? = null,
    var enableDanmu: Boolean? = null,
    var danmuList: List<Any>? = null,
    var title: String? = null,
    var poster: String? = null,
    var backgroundPoster: String? = null,
    var enableAutoRotation: Boolean? = null,
    var autoplay: Boolean? = null,
    var controls: Boolean? = null,
    var objectFit: String? = null,
    var enablePlayGesture: Boolean? = null,
    var duration: Double? = null,
    var showCenterPlayBtn: Boolean? = null,
    var position: Position? = null,
    var autoPauseIfNavigate: Boolean? = null
) {
    private val initialTimeWillWork = AtomicBoolean()

    /**
     * For example, 1.5 seconds gives 1500. Fractions below a millisecond are cut off.
     */
    val durationInMillSeconds: Int get() = ((duration ?: 0.0) * 1000).toInt()

    val fitMode: String get() = objectFit ?: "contain"

    fun setInitialTimeWillWork() {
        initialTimeWillWork.set(true)
    }

    // The armed initial time is handed over once; it stays armed while block returns false.
    fun getInitialTimeInMillSeconds(block: (Int) -> Boolean) {
        // An initialTime of 2.5 hands 2500 to block, and a null initialTime hands 0.
        if (initialTimeWillWork.get() && block(((initialTime ?: 0f) * 1000).toInt())) {
            initialTimeWillWork.set(false)
        }
    }

    fun getPoster(pageCore: PageCore): String? = poster?.let { resolve(pageCore, it) }

    /**
     * Unlike getPoster, this is returned unresolved, and it falls back to the raw poster.
     */
    fun getBackgroundPoster(pageCore: PageCore): String? = backgroundPoster ?: poster

    fun getSource(pageCore: PageCore, callback: (String) -> Unit) {
        // With no src, the callback is never called.
        src?.let { callback(resolve(pageCore, it)) }
    }

    /**
     * Only http and https URLs pass through unchanged; anything else goes through the app config's
     * local path lookup.
     */
    private fun resolve(pageCore: PageCore, path: String): String =
        if (URLUtil.isNetworkUrl(path)) path else pageCore.host.appConfig.getLocalFileAbsolutePath(pageCore.context, path)
}

/**
 * True unless autoPauseIfNavigate is exactly false, so null options or a null flag both mean
 * pause.
 */
fun PlayerOptions?.autoPauseIfOpenNative(): Boolean = this?.autoPauseIfNavigate != false
