/*
 * Turns JSON requests from the page bridge into native image, text and scroll cover views, and
 * updates, animates or removes them by finding them through their view tag. Each request is
 * decoded with Gson and matched to a target view or parent. The result then goes back to the page
 * as a success or failure callback through PageCore. Lookups search the scrolling layout, then the
 * fixed layout, then the extra parents and a full-screen video player window. Tap, scroll and
 * image-load events from covers are sent back to the page as JSON custom events through the same
 * PageCore listener.
 */
package com.syvonix.lib.applet.covers

import android.app.Activity
import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.api.apiFailString
import com.syvonix.lib.applet.api.apiOkString
import com.syvonix.lib.applet.page.PageCore
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.media.video.VideoPlayerView
import com.syvonix.lib.applet.media.video.VideoPlayerWindow
import com.syvonix.lib.applet.modules.ext.DimensionUtils
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.page.components.coverview.model.AnimateParams
import com.syvonix.lib.applet.page.components.coverview.model.CoverParams
import com.syvonix.lib.applet.page.components.coverview.model.FinalStyle
import com.syvonix.lib.applet.page.components.coverview.model.RemoveParams
import com.google.gson.Gson
import org.json.JSONArray
import org.json.JSONObject

/**
 * Implements CoversBridge for one page; every callback and page event goes through listener, so a
 * null listener makes requests and events silent. touchEnabled decides whether new covers get tap
 * and scroll listeners, and imageLoadedCallback, when given, takes over image-load notifications.
 */
class CoversManager(
    private val host: Host?,
    private val listener: PageCore?,
    private val scrollCoversLayout: CoversLayout,
    private val fixedCoversLayout: CoversLayout,
    otherParents: List<FrameLayout>,
    private val touchEnabled: Boolean = true,
    private val imageLoadedCallback: (() -> Unit)? = null
) : CoversBridge {

    companion object {
        private const val TAG = "CoversManager"
    }

    /**
     * Lazy, so it is read from the scroll layout on first use; it serves dp conversion and, when
     * it is an Activity, the lookup of the video player window.
     */
    private val context by lazy { scrollCoversLayout.context }
    private val gson by lazy { Gson() }
    /**
     * Copied into a new mutable list so addOtherParent can append containers without touching the
     * caller's list.
     */
    private val otherParents = arrayListOf<FrameLayout>().apply { addAll(otherParents) }

    override fun insertImageView(param: String?, callback: String?) {
        // Image covers always get a load listener, so onCoverImageLoad fires whether or not touch
        // is enabled.
        insertCover(param, callback, "insertImageView") { parent, coverParams ->
            val coverViewTouchListener: CoverView.Listener? = if (touchEnabled) {
                object : CoverView.Listener {
                    override fun onCoverTap(cover: CoverView<out Cover>, event: MotionEvent) {
                        this@CoversManager.onCoverTap(cover, event)
                    }
                }
            } else null
            val coverImageViewListener = object : CoverImageView.Listener {
                override fun onCoverImageLoad(coverImage: CoverImageView, width: Int, height: Int) {
                    this@CoversManager.onCoverImageLoad(coverImage, width, height)
                }
            }
            // The lambda returns Unit and insertCover drops its result, so the chosen parent is
            // handed to the constructor rather than added here.
            CoverImageView(
                context,
                host,
                parent,
                coverParams,
                listener,
                coverViewTouchListener,
                coverImageViewListener
            )
        }
    }

    override fun removeImageView(param: String?, callback: String?) {
        removeCover(param, callback, "removeImageView")
    }

    override fun updateImageView(param: String?, callback: String?) {
        updateCover(param, callback, "updateImageView")
    }

    override fun insertTextView(param: String?, callback: String?) {
        insertCover(param, callback, "insertTextView") { parent, coverParams ->
            val coverViewTouchListener: CoverView.Listener? = if (touchEnabled) {
                object : CoverView.Listener {
                    override fun onCoverTap(cover: CoverView<out Cover>, event: MotionEvent) {
                        this@CoversManager.onCoverTap(cover, event)
                    }
                }
            } else null
            // Text covers take only the tap listener and have no load hook.
            CoverTextView(
                context,
                parent,
                coverParams,
                listener,
                coverViewTouchListener
            )
        }
    }

    override fun removeTextView(param: String?, callback: String?) {
        removeCover(param, callback, "removeTextView")
    }

    override fun updateTextView(param: String?, callback: String?) {
        updateCover(param, callback, "updateTextView")
    }

    override fun insertScrollView(param: String?, callback: String?) {
        insertCover(param, callback, "insertScrollView") { parent, coverParams ->
            val coverViewTouchListener: CoverScrollView.Listener? = if (touchEnabled) {
                object : CoverScrollView.Listener {
                    override fun onCoverScroll(cover: CoverView<out Cover>, event: MotionEvent) {
                        this@CoversManager.onCoverScroll(cover, event)
                    }

                    override fun onCoverTap(cover: CoverView<out Cover>, event: MotionEvent) {
                        this@CoversManager.onCoverTap(cover, event)
                    }
                }
            } else null
            // Scroll covers take one listener that reports both scrolls and taps.
            CoverScrollView(
                context,
                parent,
                coverParams,
                coverViewTouchListener
            )
        }
    }

    override fun removeScrollView(param: String?, callback: String?) {
        removeCover(param, callback, "removeScrollView")
    }

    override fun updateScrollView(param: String?, callback: String?) {
        updateCover(param, callback, "updateScrollView")
    }

    /**
     * Fails for blank input, JSON Gson cannot parse or that yields null, an unknown viewId, or a
     * tagged view that is not a CoverView. Otherwise it passes the whole decoded CoverParams to
     * the view.
     */
    override fun updateCover(param: String?, callback: String?, methodName: String) {
        FLog.d(TAG, "$methodName : $param, $callback")
        if (param.isNullOrBlank()) {
            notifyFailure(callback, methodName)
            return
        }
        val coverParams = try {
            gson.fromJson(param, CoverParams::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
        if (coverParams == null) {
            notifyFailure(callback, methodName)
            return
        }
        val viewId = coverParams.viewId
        // The first match wins, so a viewId reused in both layouts only ever reaches the scroll
        // layout's view.
        val coverView = scrollCoversLayout.findViewWithTag<View>(viewId)
            ?: fixedCoversLayout.findViewWithTag<View>(viewId)
            ?: findCoverView(viewId)
        if (coverView == null) {
            notifyFailure(callback, methodName)
            return
        }
        // A tag can match a plain container, and only CoverView offers updateParams, so that case
        // is reported as a failure.
        if (coverView !is CoverView<*>) {
            notifyFailure(callback, methodName)
            return
        }
        coverView.updateParams(coverParams)
        notifySuccess(callback, methodName)
    }

    override fun animateCover(param: String?, callback: String?) {
        // The callback reports "animateCoverView" no matter which bridge name invoked this.
        val methodName = "animateCoverView"
        FLog.d(TAG, "$methodName : $param, $callback")
        if (param.isNullOrBlank()) {
            notifyFailure(callback, methodName)
            return
        }

        val animateParams = try {
            gson.fromJson(param, AnimateParams::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }

        if (animateParams == null) {
            notifyFailure(callback, methodName)
            return
        }

        val finalStyle = animateParams.finalStyle
        // With no target style there is nothing to animate, so the request fails before any view
        // lookup.
        if (finalStyle == null) {
            notifyFailure(callback, methodName)
            return
        }

        val viewId = animateParams.viewId

        val element = scrollCoversLayout.findViewWithTag<View>(viewId)
            ?: fixedCoversLayout.findViewWithTag<View>(viewId)
            ?: findCoverView(viewId)

        if (element == null) {
            notifyFailure(callback, methodName)
            return
        }
        if (element !is CoverView<*>) {
            notifyFailure(callback, methodName)
            return
        }

        val offsetX: Float
        val offsetY: Float
        // If offsetTop is present, the offsetLeft/offsetTop pair is used; otherwise left/top are
        // used. Both are treated as dp, turned into pixels and applied as translation from the
        // view's laid-out position.
        if (finalStyle.offsetTop != null) {
            offsetX = DimensionUtils.dpToPx(DimensionUtils.parseFloatValue(finalStyle.offsetLeft), context).toFloat()
            offsetY = DimensionUtils.dpToPx(DimensionUtils.parseFloatValue(finalStyle.offsetTop), context).toFloat()
        } else {
            offsetX = DimensionUtils.dpToPx(DimensionUtils.parseFloatValue(finalStyle.left), context).toFloat()
            offsetY = DimensionUtils.dpToPx(DimensionUtils.parseFloatValue(finalStyle.top), context).toFloat()
        }

        // ViewPropertyAnimator is used, so the chained properties run together over the same
        // duration.
        val animator = element
            .animate()
            .setDuration(animateParams.duration)

        finalStyle.run {
            val rotateValue = DimensionUtils.parseFloatValue(finalStyle.rotate)
            // Each property is queued only when it differs exactly from the current value, so
            // values already in place are left alone.
            if (element.rotation != rotateValue) animator.rotation(rotateValue)

            // Opacity and both scales pass 1.0f, the identity value for alpha and scale, while
            // rotate passes no second argument.
            val opacityValue = DimensionUtils.parseFloatValue(finalStyle.opacity, 1.0f)
            if (element.alpha != opacityValue) animator.alpha(opacityValue)

            val scaleValueX = DimensionUtils.parseFloatValue(finalStyle.scaleX, 1.0f)
            if (element.scaleX != scaleValueX) animator.scaleX(scaleValueX)

            val scaleValueY = DimensionUtils.parseFloatValue(finalStyle.scaleY, 1.0f)
            if (element.scaleY != scaleValueY) animator.scaleY(scaleValueY)

            if (element.translationX != offsetX) animator.translationX(offsetX)
            if (element.translationY != offsetY) animator.translationY(offsetY)

            // Scale decides visibility. For scaleX 0 and scaleY 1, the start action leaves a
            // hidden view hidden and the end action sets GONE. For 1 and 1, a hidden view is shown
            // as the animation starts.
            animator.withStartAction(ShowOnStartAction(scaleValueX, scaleValueY, this, element, offsetX, offsetY))
            animator.withEndAction(ShowOrHideOnEndAction(scaleValueX, scaleValueY, this, element, offsetX, offsetY))
        }

        // Success is reported right after start, not when the animation ends.
        animator.start()

        notifySuccess(callback, methodName)
    }

    /**
     * Start action that makes a non-visible element VISIBLE, but only when neither target scale is
     * zero.
     */
    private class ShowOnStartAction(
        private val scaleX: Float,
        private val scaleY: Float,
        private val style: FinalStyle,
        private val element: View,
        private val offsetX: Float,
        private val offsetY: Float
    ) : Runnable {
        override fun run() {
            if (element.visibility !=  View.VISIBLE) {
                if (scaleX != 0f && scaleY != 0f) {
                    element.visibility = View.VISIBLE
                }
            }
        }

    }

    /**
     * End action that settles visibility: GONE when either target scale is zero, otherwise
     * VISIBLE, whatever the state before.
     */
    private class ShowOrHideOnEndAction(
        private val scaleX: Float,
        private val scaleY: Float,
        private val style: FinalStyle,
        private val element: View,
        private val offsetX: Float,
        private val offsetY: Float
    ) : Runnable {
        override fun run() {
            if (scaleX == 0f || scaleY == 0f) {
                element.visibility = View.GONE
            } else {
                element.visibility = View.VISIBLE
            }
        }
    }

    /**
     * Appended containers are searched by findCoverView in insertion order after the two cover
     * layouts, and duplicates are not filtered.
     */
    fun addOtherParent(
        viewGroup: FrameLayout
    ) {
        otherParents.add(viewGroup)
    }

    /**
     * Decodes RemoveParams instead of CoverParams and uses a different lookup order from update
     * and animate.
     */
    override fun removeCover(param: String?, callback: String?, methodName: String) {
        FLog.d(TAG, "$methodName : $param, $callback")
        if (param.isNullOrBlank()) {
            notifyFailure(callback, methodName)
            return
        }
        val coverParams = try {
            gson.fromJson(param, RemoveParams::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
        if (coverParams == null) {
            notifyFailure(callback, methodName)
            return
        }

        val viewId = coverParams.viewId
        var coverView: View? = scrollCoversLayout.findViewWithTag<View>(viewId)
            ?: fixedCoversLayout.findViewWithTag<View>(viewId)
        // The player window is found only when the context is an Activity and the view with that
        // id is a VideoPlayerWindow.
        val videoWindow = (context as? Activity)?.findViewById<ViewGroup>(R.id.fin_applet_player_window)
                as? VideoPlayerWindow
        // When the player window holds the view, its lookup result replaces the layouts' one
        if (videoWindow != null) {
            coverView = videoWindow.findViewWithTag<View>(viewId) ?: coverView
        }
        if (coverView == null) {
            // The extra parents and full-screen check are used only when neither the layouts nor
            // the player window held the view.
            coverView = findCoverView(viewId)
        }

        if (coverView == null) {
            notifyFailure(callback, methodName)
            return
        }

        if (coverView !is CoverView<*>) {
            notifyFailure(callback, methodName)
            return
        }
        (coverView.parent as? ViewGroup)?.removeView(coverView)
        notifySuccess(callback, methodName)
    }

    override fun onCoverScroll(cover: CoverView<out Cover>, event: MotionEvent) {
        listener?.run {
            val coverParams = cover.coverParams
            val viewId = coverParams.viewId
            FLog.d(TAG, "onCoverViewScrollEvent $viewId ${event.actionIndex}")
            // Only CoverScrollView sends an event. scrollTop is its scrollY in pixels, giving for
            // example {"viewId":"s1","scrollTop":120}.
            if (cover is CoverScrollView) {
                val param = JSONObject()
                    .put("viewId", viewId)
                    .put("scrollTop", cover.scrollY)
                sendToPageBridge("custom_event_onCoverViewScrollEvent", param.toString())
            }
        }
    }

    override fun onCoverTap(cover: CoverView<out Cover>, event: MotionEvent) {
        listener?.run {
            val coverParams = cover.coverParams
            val viewId = coverParams.viewId
            FLog.d(TAG, "onCoverViewTapEvent $viewId $coverParams ${event.actionIndex}")
            // Builds a single-touch payload. clientX/clientY are event coordinates relative to the
            // cover, pageX/pageY are raw screen coordinates, force is pressure, and identifier is
            // always 0.
            val param = JSONObject()
                .put("viewId", viewId)
                .put("touches", JSONArray().put(
                    JSONObject()
                        .put("clientX", event.x)
                        .put("clientY", event.y)
                        .put("pageX", event.rawX)
                        .put("pageY", event.rawY)
                        .put("force", event.pressure)
                        .put("identifier", 0)
                ))

            // Image covers and all other covers send differently named tap events.
            val eventName = if (cover is CoverImageView) {
                "custom_event_onCoverImageTapEvent"
            } else {
                "custom_event_onCoverViewTapEvent"
            }
            sendToPageBridge(eventName, param.toString())
        }
    }

    override fun onCoverImageLoad(coverImage: CoverImageView, width: Int, height: Int) {
        // When a callback was supplied, it runs instead of the page event, and the return inside
        // also exits the whole method.
        imageLoadedCallback?.also {
            it.invoke()
            return
        }
        listener?.run {
            val viewId = coverImage.coverParams.viewId
            FLog.d(TAG, "onCoverImageViewLoad $viewId, $width, $height")
            // Width and height are forwarded exactly as CoverImageView reported them.
            val param = JSONObject()
                .put("viewId", viewId)
                .put("width", width)
                .put("height", height)
            sendToPageBridge("custom_event_onCoverImageViewLoad", param.toString())
        }
    }

    /**
     * Searches the extra parents in order; a parent matches by its own tag before its descendants
     * are searched. Failing that, the player window is searched only if it exists and is full
     * screen, and every other case returns null.
     */
    private fun findCoverView(viewId: String): View? {
        var videoWindow: VideoPlayerWindow? = null
        return otherParents
            .firstNotNullOfOrNull { viewGroup ->
                if (viewGroup.tag == viewId) viewGroup else {
                    viewGroup.findViewWithTag<View>(viewId)
                }
            }
            ?: if (null == (context as? Activity)?.findViewById<ViewGroup>(R.id.fin_applet_player_window).also {
                    videoWindow = it as? VideoPlayerWindow
                }
                || videoWindow?.isFullScreen() == false) {
                null
            } else {
                videoWindow?.findViewWithTag<View>(viewId)
            }
    }

    override fun insertCover(
        param: String?,
        callback: String?,
        methodName: String,
        constructor: (FrameLayout, CoverParams) -> Unit
    ) {
        FLog.d(TAG, "insert $methodName : $param, $callback")
        if (param.isNullOrBlank()) {
            FLog.d(TAG, "$methodName : fail with NullOrBlank")
            notifyFailure(callback, methodName)
            return
        }
        val coverParams = try {
            gson.fromJson(param, CoverParams::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            FLog.d(TAG, "$methodName : fail with ${e.message}")
            null
        }
        if (coverParams == null) {
            notifyFailure(callback, methodName)
            return
        }
        val videoPlayerWindow = (context as? Activity)?.findViewById<ViewGroup>(R.id.fin_applet_player_window)
                as? VideoPlayerWindow
        val parentId = coverParams.parentId
        // A non-blank parentId must resolve to a FrameLayout in the layouts or through
        // findCoverView; a match of any other type fails the insert.
        if (!parentId.isNullOrBlank()) {
            val parentView = scrollCoversLayout.findViewWithTag<FrameLayout>(parentId)
                ?: fixedCoversLayout.findViewWithTag<FrameLayout>(parentId)
                ?: findCoverView(parentId)?.let { if (it is FrameLayout) it else null }
            if (parentView == null) {
                FLog.d(TAG, "$methodName : fail with null parent cover view")
                notifyFailure(callback, methodName)
                return
            }
            // While the player is full screen, a child meant for a VideoPlayerView goes into the
            // full-screen player container so it stays visible.
            constructor.invoke(
                if (videoPlayerWindow?.isFullScreen() == true && parentView is VideoPlayerView)
                    videoPlayerWindow.getPlayerContainer() else parentView,
                coverParams
            )
        } else {
            // With no parentId, a full-screen player window takes the cover. Otherwise fixed ==
            // true picks the fixed layout, and false or null picks the scrolling layout, so
            // {"viewId":"i1","fixed":true} lands in fixedCoversLayout.
            if (videoPlayerWindow?.isFullScreen() == true) {
                constructor.invoke(videoPlayerWindow, coverParams)
            } else {
                if (coverParams.fixed == true) {
                    constructor.invoke(fixedCoversLayout, coverParams)
                } else {
                    constructor.invoke(scrollCoversLayout, coverParams)
                }
            }
        }

        // Reached only if the constructor returns normally; an exception from it propagates and no
        // callback is sent.
        notifySuccess(callback, methodName)
    }

    override fun notifySuccess(callback: String?, methodName: String) {
        // The callback id is passed through even when null, and the payload carries the method
        // name for the page to match.
        listener?.invokeCallbackHandler(callback, apiOkString(methodName))
    }

    override fun notifyFailure(callback: String?, methodName: String) {
        // Mirrors notifySuccess with a failure payload built from the same method name.
        listener?.invokeCallbackHandler(callback, apiFailString(methodName))
    }
}
