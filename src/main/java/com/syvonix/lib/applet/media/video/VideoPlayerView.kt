/*
 * Stacks three full-size layers for one video player: a SurfaceView for the video, a control layer
 * showing a poster image, and a danmu overlay on top. The view finds its PlayerContext through the
 * host above it, using the page and player ids set by bind; before bind or when detached none is
 * found. Danmu come from the player's options list and from sendDanmu, and are drawn against the
 * player's current position.
 */
package com.syvonix.lib.applet.media.video

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import com.syvonix.lib.applet.main.host.findHostFromParent
import com.syvonix.lib.applet.media.video.player.PlayerContext
import com.syvonix.lib.applet.media.video.player.dip2px
import com.syvonix.lib.applet.model.PlayerOptions

class VideoPlayerView(context: Context) : FrameLayout(context) {

    val renderView = RenderView(context)
    val controlBar = ControlBar(context)
    /**
     * Position 0 is used while no player is found.
     */
    val danmuView = DanmuView(context) { player()?.currentPosition ?: 0 }
    private var callback: VideoPlayerCallback? = null
    var pageId = -1
        private set
    var playerId = ""
        private set

    init {
        addView(renderView, LayoutParams(-1, -1))
        addView(controlBar, LayoutParams(-1, -1))
        addView(danmuView, LayoutParams(-1, -1))
    }

    /**
     * Looked up on every call rather than kept, so removing or replacing the player is seen at
     * once.
     */
    private fun player() = findHostFromParent()?.videoPlayer(pageId, playerId)

    fun bind(pageId: Int, playerId: String, bitmap: Bitmap?) {
        this.pageId = pageId
        this.playerId = playerId
        // A given bitmap shows as the poster until the video renders.
        if (bitmap != null) controlBar.onFrame(bitmap, "frame")
    }

    /**
     * RenderView gives no pixels, so this returns the last frame handed to the control layer, or
     * null.
     */
    fun captureFrame(): Bitmap? = renderView.captureBitmap() ?: controlBar.frame

    fun addSurfaceCallback(callback: (Surface) -> Unit) = renderView.addSurfaceCallback(callback)

    fun setDanmuEnable(enable: Boolean) {
        danmuView.visibility = if (enable) View.VISIBLE else View.GONE
        updateDanmuList()
    }

    fun updateDanmuList() {
        danmuView.listed = player()?.options?.danmuList.orEmpty().filterIsInstance<Map<*, *>>().map {
            // Only map entries count; time is in seconds and becomes milliseconds, so 1.5 becomes
            // 1500 and a missing time 0.
            DanmuView.Danmu(it["text"].toString(), it["color"] as? String, (((it["time"] as? Number)?.toDouble() ?: 0.0) * 1000).toInt())
        }
        danmuView.invalidate()
    }

    fun sendDanmu(text: String, color: String) {
        // Stamped with the current position, so it starts scrolling now.
        danmuView.sent += DanmuView.Danmu(text, color, player()?.currentPosition ?: 0)
        danmuView.invalidate()
    }

    fun setCallback(callback: VideoPlayerCallback) {
        this.callback = callback
    }

    class RenderView(context: Context) : SurfaceView(context) {

        private var objectFit = "contain"
        private var rotation = 0

        fun setVideoSize(width: Int, height: Int) {
            // Zero or negative sizes are ignored.
            if (width > 0 && height > 0) holder.setFixedSize(width, height)
        }

        fun setObjectFitMode(mode: String) {
            objectFit = mode
        }

        fun setCurrentRotation(degrees: Int) {
            rotation = degrees
        }

        // A SurfaceView's pixels cannot be read back.
        fun captureBitmap(): Bitmap? = null

        fun addSurfaceCallback(callback: (Surface) -> Unit) {
            // A surface that is already valid is handed over at once; otherwise the callback waits
            // for the first surfaceCreated.
            if (holder.surface?.isValid == true) {
                callback(holder.surface)
                return
            }
            holder.addCallback(object : SurfaceHolder.Callback {
                override fun surfaceCreated(h: SurfaceHolder) {
                    // Removed on first creation, so a later re-creation does not call it again.
                    holder.removeCallback(this)
                    callback(h.surface)
                }

                override fun surfaceChanged(h: SurfaceHolder, format: Int, width: Int, height: Int) {
                }

                override fun surfaceDestroyed(h: SurfaceHolder) {
                }
            })
        }
    }

    // Shows the poster or first frame until the video renders; a tap toggles the control bars.
    class ControlBar(context: Context) : FrameLayout(context), PlayerContext.FrameListener {

        interface OnControlBarsToggleListener {
            fun onToggle(view: VideoPlayerView, show: Boolean)
        }

        private val posterView = ImageView(context)
        private var toggleListener: OnControlBarsToggleListener? = null
        /**
         * Starts hidden; each tap flips it and tells the listener the new shown state.
         */
        private var hidden = true
        private var options: PlayerOptions? = null
        var frame: Bitmap? = null
            private set
        val controlBarsAlpha: Float get() = if (hidden) 0f else 1f

        init {
            addView(posterView, LayoutParams(-1, -1))
            setOnClickListener {
                hidden = !hidden
                // The parent must be a VideoPlayerView, or this cast throws.
                toggleListener?.onToggle(parent as VideoPlayerView, !hidden)
            }
        }

        fun isControlBarsHidden() = hidden

        fun setOnControlBarsToggleListener(listener: OnControlBarsToggleListener?) {
            toggleListener = listener
        }

        fun setObjectFitMode(mode: String) {
            // fill stretches, cover crops, and any other mode fits the whole image inside.
            posterView.scaleType = when (mode) {
                "fill" -> ImageView.ScaleType.FIT_XY
                "cover" -> ImageView.ScaleType.CENTER_CROP
                else -> ImageView.ScaleType.FIT_CENTER
            }
        }

        fun updateOptions(options: PlayerOptions) {
            this.options = options
            refresh()
        }

        fun refresh() {
            // Invisible only when controls and showCenterPlayBtn are both explicitly false; null
            // options or fields keep it visible.
            visibility = if (options?.controls == false && options?.showCenterPlayBtn == false) View.INVISIBLE else View.VISIBLE
        }

        override fun onFrame(bitmap: Bitmap?, from: String) {
            frame = bitmap
            posterView.setImageBitmap(bitmap)
        }
    }

    // Danmu scroll from right to left over the video during the SHOW_MS after their time.
    class DanmuView(context: Context, private val position: () -> Int) : View(context) {

        class Danmu(val text: String, color: String?, val time: Int) {
            /**
             * Null or empty means white; a string Color.parseColor cannot read makes the
             * constructor throw.
             */
            val color = if (color.isNullOrEmpty()) Color.WHITE else Color.parseColor(color)
        }

        var listed = emptyList<Danmu>()
        val sent = ArrayList<Danmu>()
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            textSize = 16f.dip2px(context).toFloat()
            setShadowLayer(2f, 1f, 1f, Color.BLACK)
        }

        /**
         * A danmu shows from its time until just before SHOW_MS later: with time 2000 it shows for
         * positions 2000 to 6999.
         */
        fun shown(at: Int) = (listed + sent).filter { at - it.time in 0 until SHOW_MS }

        override fun onDraw(canvas: Canvas) {
            val at = position()
            shown(at).forEachIndexed { i, danmu ->
                paint.color = danmu.color
                // Moves from the right edge to fully past the left edge over SHOW_MS: width 1000,
                // text width 200 and 2500 ms elapsed give x = 1000 - 2500 * 1200 / 5000 = 400.
                val x = width - (at - danmu.time) * (width + paint.measureText(danmu.text)) / SHOW_MS
                // Rows cycle through four lines by index, each one text size lower.
                canvas.drawText(danmu.text, x, paint.textSize * (1 + i % 4), paint)
            }
            // Schedules the next frame, so the overlay redraws about every 40 ms for as long as it
            // is drawn.
            postInvalidateDelayed(40)
        }

        companion object {
            private const val SHOW_MS = 5000
        }
    }
}
