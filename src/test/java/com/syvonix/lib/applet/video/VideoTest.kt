package com.syvonix.lib.applet.video

import android.content.pm.ActivityInfo
import android.media.MediaPlayer
import android.os.Looper
import android.os.SystemClock
import android.view.View
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.TestApplets.app
import com.syvonix.lib.applet.TestApplets.bindMainProcessService
import com.syvonix.lib.applet.TestApplets.call
import com.syvonix.lib.applet.TestApplets.idle
import com.syvonix.lib.applet.TestApplets.offlineApplet
import com.syvonix.lib.applet.TestApplets.open
import com.syvonix.lib.applet.TestApplets.web
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.media.video.VideoPlayerView
import com.syvonix.lib.applet.media.video.VideoPlayerWindow
import com.syvonix.lib.applet.page.PageJSBridge
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.json.JSONObject
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo
import org.robolectric.shadows.ShadowMediaPlayer.State
import org.robolectric.shadows.util.DataSource
import java.io.File

@RunWith(RobolectricTestRunner::class)
class VideoTest {

    private lateinit var host: AppHost
    /**
     * These are getters, so each use looks up the host's current page afresh.
     */
    private val pageCore get() = host.currentPage()!!.pageCore
    private val page get() = web(pageCore.pageWebView)
    private val players = mutableListOf<ShadowMediaPlayer>()
    private val looper get() = shadowOf(Looper.getMainLooper())

    @Before
    fun setUp() {
        bindMainProcessService()
        FinAppClient.init(app, FinAppConfig(), null)
        val activity = open(offlineApplet())
        host = activity.getAppHost()
        // Each MediaPlayer the code creates adds its shadow here, and players.single() asserts
        // that exactly one was made.
        ShadowMediaPlayer.setCreateListener { _: MediaPlayer, shadow: ShadowMediaPlayer -> players += shadow }
        File(host.appConfig.getLocalFileAbsolutePath(activity, "finfile://a.mp4")).apply {
            parentFile!!.mkdirs()
            writeBytes(ByteArray(16))
            // The shadow player gets a 5000 ms duration and a 100 ms preparation delay for this
            // path, which is why tests run events(200) before they expect PREPARED.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), MediaInfo(5000, 100))
        }
    }

    /** Sends a page event and returns the scripts the page got, its answer among them. */
    private fun pageEvent(event: String, params: String) = events {
        (page.getJavascriptInterface("PageJSBridge") as PageJSBridge).invokeHandler(event, params, "7")
    }

    /** The page scripts run while the clock advances by ms. */
    private fun events(ms: Long = 0, action: () -> Unit = {}): String {
        // Runs action, then runs looper tasks one at a time until none is due and the next lies
        // beyond now + ms. For ms = 200, a task 100 ms ahead still runs, and one 300 ms ahead does
        // not.
        val end = SystemClock.uptimeMillis() + ms
        val out = StringBuilder()
        var last = page.lastEvaluatedJavascript
        action()
        // Scripts are compared by reference, so a new evaluation with equal text still counts.
        // When one step evaluates several scripts, only the last one is seen.
        page.lastEvaluatedJavascript.let { if (it !== last) out.append(it).append('\n'); last = it }
        while (true) {
            val next = looper.nextScheduledTaskTime.toMillis()
            // A next time of 0 means nothing is scheduled.
            if (looper.isIdle && (next == 0L || next > end)) break
            looper.runOneTask()
            val js = page.lastEvaluatedJavascript
            if (js !== last) out.append(js).append('\n')
            last = js
        }
        return out.toString()
    }

    private fun operate(type: String, extra: String = "") =
        pageEvent("operateVideoPlayer", """{"videoPlayerId":"v","type":"$type"$extra}""")

    /**
     * The JSON is left without its closing brace so that tests can append options and then add the
     * }.
     */
    private val insert = """{"videoPlayerId":"v","src":"finfile://a.mp4","position":{"left":0,"top":0,"width":160,"height":90}"""

    @Test
    fun insertPlaySeekPauseRemove() {
        assertTrue(pageEvent("insertVideoPlayer", "$insert}").contains("insertVideoPlayer:ok"))
        assertTrue(events(200).contains("onVideoLoadedMetaData"))
        val view = pageCore.findViewWithTag<VideoPlayerView>("v")
        // Position is in dp: 160 times the display density, rounded by adding 0.5, so at density 2
        // the width is 320 px.
        assertEquals((160 * app.resources.displayMetrics.density + 0.5f).toInt(), view.layoutParams.width)
        assertEquals(State.PREPARED, players.single().state)

        val playing = operate("play") + events(600)
        assertTrue(playing.contains("operateVideoPlayer:ok") && playing.contains("\"onVideoPlay\"") && playing.contains("onVideoTimeUpdate"))
        assertEquals(State.STARTED, players.single().state)

        // The seek position is in seconds, so 2 must put the player at 2000 ms or later.
        assertTrue((operate("seek", ""","position":2""") + events(100)).contains("onVideoSeekComplete"))
        assertTrue(players.single().currentPositionRaw >= 2000)

        assertTrue(operate("pause").contains("onVideoPause"))
        assertEquals(State.PAUSED, players.single().state)

        assertTrue(pageEvent("removeVideoPlayer", """{"videoPlayerId":"v"}""").contains("removeVideoPlayer:ok"))
        assertNull(pageCore.findViewWithTag<VideoPlayerView>("v"))
        // Removing the player must release it, which leaves the shadow in END.
        assertEquals(State.END, players.single().state)
    }

    @Test
    fun autoplayWaitsForThePageAndRunsToTheEnd() {
        // While the page core is paused, autoplay must only prepare. Playback starts on resume,
        // and 5500 ms outruns the 5000 ms clip, so onVideoEnded fires.
        pageCore.onPageCorePause()
        pageEvent("insertVideoPlayer", """$insert,"autoplay":true}""")
        events(200)
        assertEquals(State.PREPARED, players.single().state)
        pageCore.onPageCoreResume()
        val played = events(5500)
        assertTrue(played.contains("\"onVideoPlay\"") && played.contains("onVideoEnded"))
    }

    @Test
    fun unknownPlayersFail() {
        assertTrue(pageEvent("insertVideoPlayer", "{}").contains("insertVideoPlayer:fail"))
        assertTrue(operate("play").contains("operateVideoPlayer:fail no video player v"))
        assertTrue(pageEvent("removeVideoPlayer", """{"videoPlayerId":"v"}""").contains("removeVideoPlayer:fail"))
        // Lets any tasks that the failed calls scheduled run before the test ends.
        idle()
    }

    @Test
    fun fullScreenMovesThePlayerWithItsCoversIntoTheWindowAndBack() {
        pageEvent("insertVideoPlayer", "$insert}")
        events(200)
        val home = pageCore.findViewWithTag<VideoPlayerView>("v")
        // A text view inserted with parentId v is a cover on the player, and it must travel with
        // the player into full screen.
        assertTrue(pageEvent("insertTextView", """{"viewId":"c","parentId":"v","content":"t"}""").contains("insertTextView:ok"))
        val activity = host.activity
        val orientation = activity.requestedOrientation
        val player = pageCore.videoPlayerContainer.player("v")

        val entered = events { player.handleMessage(JSONObject("""{"type":"requestFullScreen"}""")) }
        assertTrue(entered, entered.contains("""onVideoFullScreenChange",{"fullScreen":true,"direction":"horizontal","videoPlayerId":"v"}"""))
        val window = activity.findViewById<VideoPlayerWindow>(R.id.fin_applet_player_window)
        assertTrue(window.isFullScreen() && pageCore.videoEmbeddedFullScreen)
        // In the window the cover sits two levels below the player container. After exit it is a
        // direct child of the home view again.
        assertSame(window.getPlayerContainer(), window.findViewWithTag<View>("c").parent.parent)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation)

        assertTrue(events { player.handleMessage(JSONObject("""{"type":"exitFullScreen"}""")) }.contains(""""fullScreen":false"""))
        assertNull(activity.findViewById(R.id.fin_applet_player_window))
        assertSame(home, player.videoPlayer)
        assertSame(home, pageCore.findViewWithTag<View>("c").parent)
        assertEquals(orientation, activity.requestedOrientation)

        // Removing the player while it is full screen must also close the window and restore the
        // orientation.
        player.handleMessage(JSONObject("""{"type":"requestFullScreen"}"""))
        assertTrue(pageEvent("removeVideoPlayer", """{"videoPlayerId":"v"}""").contains("removeVideoPlayer:ok"))
        assertNull(activity.findViewById(R.id.fin_applet_player_window))
        assertEquals(orientation, activity.requestedOrientation)
    }

    @Test
    fun danmuShowsOverTheVideoAtItsTime() {
        pageEvent("insertVideoPlayer", """$insert,"enableDanmu":true,"danmuList":[{"text":"listed","color":"#ff0000","time":1}]}""")
        events(200)
        val danmu = pageCore.findViewWithTag<VideoPlayerView>("v").danmuView
        assertEquals(View.VISIBLE, danmu.visibility)
        // A listed danmu with time 1 s shows at 1500 ms and a sent one shows at 0. An unparseable
        // color makes sendDanmu fail.
        assertEquals(listOf("listed"), danmu.shown(1500).map { it.text })
        assertTrue(operate("sendDanmu", ""","text":"hi","color":"#00ff00"""").contains("operateVideoPlayer:ok"))
        assertEquals(listOf("hi"), danmu.shown(0).map { it.text })
        assertTrue(operate("sendDanmu", ""","text":"x","color":"nocolor"""").contains("operateVideoPlayer:fail"))
    }

    @Test
    fun danmuEnabledByAnUpdateStaysOnInFullScreen() {
        pageEvent("insertVideoPlayer", "$insert}")
        events(200)
        // Danmu turned on by an update, not at insert, must stay visible after the player enters
        // full screen.
        assertTrue(pageEvent("updateVideoPlayer", """{"videoPlayerId":"v","enableDanmu":true}""").contains("updateVideoPlayer:ok"))
        val player = pageCore.videoPlayerContainer.player("v")
        events { player.handleMessage(JSONObject("""{"type":"requestFullScreen"}""")) }
        assertEquals(View.VISIBLE, player.videoPlayer!!.danmuView.visibility)
    }

    @Test
    fun pipPlaysInASmallViewUntilExitedOrClosed() {
        pageEvent("insertVideoPlayer", "$insert}")
        events(200)
        val player = pageCore.videoPlayerContainer.player("v")
        val home = player.videoPlayer
        // startPipMode does nothing until pip is enabled. Once enabled, the player swaps to a
        // separate view attached to the activity content, and exitPip detaches that view again.
        player.startPipMode()
        assertFalse(player.isInPip)

        player.setPipEnabled(true)
        player.startPipMode()
        val pip = player.videoPlayer!!
        assertTrue(player.isInPip)
        assertSame(host.activity.findViewById(android.R.id.content), pip.parent)
        player.exitPip()
        assertFalse(player.isInPip)
        assertSame(home, player.videoPlayer)
        assertNull(pip.parent)

        operate("play")
        events(300)
        // Closing pip while playing must pause the player and give the home view back.
        player.startPipMode()
        player.closePip()
        assertEquals(State.PAUSED, players.single().state)
        assertSame(home, player.videoPlayer)
    }

    @Test
    fun livePlayerPlaysALocalFileAndDoesItsTasks() {
        // A live player with autoplay on a local file must report state play, and it must answer
        // the pause task by pausing that same media player.
        val shown = pageEvent("showLivePlayer", """{"livePlayerId":"l","src":"finfile://a.mp4","autoplay":true,"position":{"width":160,"height":90}}""") + events(200)
        assertTrue(shown, shown.contains("showLivePlayer:ok") && shown.contains("""onLivePlayerStateChange",{"livePlayerId":"l","state":"play"}"""))
        assertEquals(State.STARTED, players.single().state)
        assertEquals("invokeLivePlayerTask:ok", call(host, "invokeLivePlayerTask", """{"livePlayerId":"l","type":"pause"}""").getString("errMsg"))
        assertEquals(State.PAUSED, players.single().state)
    }

    @Test
    fun livePusherTasksAreAnswered() {
        // A start task must fail with the message that no live pusher is available.
        assertEquals("invokeLivePusherTask:fail live pusher is not available", call(host, "invokeLivePusherTask", """{"type":"start"}""").getString("errMsg"))
    }
}
