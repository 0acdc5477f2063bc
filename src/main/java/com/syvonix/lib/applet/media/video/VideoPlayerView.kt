package com.syvonix.lib.applet.media.video

import android.content.Context
import android.graphics.Bitmap
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import com.syvonix.lib.applet.media.video.player.PlayerContext
import com.syvonix.lib.applet.model.PlayerOptions
import u.t_2

class VideoPlayerView(context: Context) : FrameLayout(context) {

    val renderView = RenderView(context)
    val controlBar = ControlBar(context)
    private var callback: t_2? = null
    var pageId = -1
        private set
    var playerId = ""
        private set

    init {
        addView(renderView, LayoutParams(-1, -1))
        addView(controlBar, LayoutParams(-1, -1))
    }

    fun bind(pageId: Int, playerId: String, bitmap: Bitmap?) {
        this.pageId = pageId
        this.playerId = playerId
        if (bitmap != null) controlBar.onFrame(bitmap, "frame")
    }

    fun captureFrame(): Bitmap? = renderView.captureBitmap() ?: controlBar.frame

    fun addSurfaceCallback(callback: (Surface) -> Unit) = renderView.addSurfaceCallback(callback)

    fun setDanmuEnable(enable: Boolean) {
    }

    fun updateDanmuList() {
    }

    fun sendDanmu(text: String, color: String) {
    }

    fun setCallback(callback: t_2) {
        this.callback = callback
    }

    class RenderView(context: Context) : SurfaceView(context) {

        private var objectFit = "contain"
        private var rotation = 0

        fun setVideoSize(width: Int, height: Int) {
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
            if (holder.surface?.isValid == true) {
                callback(holder.surface)
                return
            }
            holder.addCallback(object : SurfaceHolder.Callback {
                override fun surfaceCreated(h: SurfaceHolder) {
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
        private var hidden = true
        private var options: PlayerOptions? = null
        var frame: Bitmap? = null
            private set
        val controlBarsAlpha: Float get() = if (hidden) 0f else 1f

        init {
            addView(posterView, LayoutParams(-1, -1))
            setOnClickListener {
                hidden = !hidden
                toggleListener?.onToggle(parent as VideoPlayerView, !hidden)
            }
        }

        fun isControlBarsHidden() = hidden

        fun setOnControlBarsToggleListener(listener: OnControlBarsToggleListener?) {
            toggleListener = listener
        }

        fun setObjectFitMode(mode: String) {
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
            visibility = if (options?.controls == false && options?.showCenterPlayBtn == false) View.INVISIBLE else View.VISIBLE
        }

        override fun onFrame(bitmap: Bitmap?, from: String) {
            frame = bitmap
            posterView.setImageBitmap(bitmap)
        }
    }
}
