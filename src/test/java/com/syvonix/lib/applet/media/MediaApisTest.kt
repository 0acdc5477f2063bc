/*
 * Robolectric tests that open an offline applet and drive its media APIs through the service
 * bridge. Each test checks two things: the answer sent back as JavaScript, and the side effect
 * behind it. Those side effects are shadow MediaPlayer states, files written under the applet's
 * local paths, activities started for a result, content resolver inserts and native views on the
 * page. setUp records every ShadowMediaPlayer that is created, so a test reads the player made by
 * its last call with players.last(). For picker-style APIs, start() issues the call and peeks at
 * the launched intent. result() then pops that intent, delivers a result to the activity and waits
 * for the "cb" callback.
 */
package com.syvonix.lib.applet.media

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.widget.TextView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.externallib.bottomsheet.BottomSheet
import com.syvonix.lib.applet.TestApplets.app
import com.syvonix.lib.applet.TestApplets.bindMainProcessService
import com.syvonix.lib.applet.TestApplets.bridge
import com.syvonix.lib.applet.TestApplets.call
import com.syvonix.lib.applet.TestApplets.idle
import com.syvonix.lib.applet.TestApplets.offlineApplet
import com.syvonix.lib.applet.TestApplets.open
import com.syvonix.lib.applet.TestApplets.waitFor
import com.syvonix.lib.applet.TestApplets.web
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.modules.mediaviewer.ImageEditeActivity
import com.syvonix.lib.applet.modules.mediaviewer.MediaViewerActivity
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo
import org.robolectric.shadows.ShadowMediaPlayer.State
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MediaApisTest {

    private lateinit var activity: FinAppHomeActivity
    private lateinit var host: AppHost
    /**
     * Shadow players in creation order, filled by the create listener set in setUp. Players
     * created while the applet opens are not recorded.
     */
    private val players = mutableListOf<ShadowMediaPlayer>()

    @Before
    fun setUp() {
        bindMainProcessService()
        FinAppClient.init(app, FinAppConfig(), null)
        activity = open(offlineApplet())
        host = activity.getAppHost()
        ShadowMediaPlayer.setCreateListener { _: MediaPlayer, shadow: ShadowMediaPlayer -> players += shadow }
    }

    /**
     * Binds the shared host so tests pass only the event and its params.
     */
    private fun call(event: String, params: String = "{}") = call(host, event, params)

    /** The answer as sent at once, before the events it may cause run. */
    private fun errMsg(event: String, params: String = "{}"): String {
        bridge(host).invokeHandler(event, params, "cb")
        // The last script has the form prefix("cb", {json}), and cutting after the first ", " and
        // dropping the final ")" leaves the JSON argument. For example,
        // ServiceJSBridge.invokeCallbackHandler("cb", {"errMsg":"x:ok"}) gives {"errMsg":"x:ok"}.
        // The answer is parsed before idle(), so state events queued by the call cannot overwrite
        // lastEvaluatedJavascript first.
        return JSONObject(sent().substringAfter(", ").removeSuffix(")")).getString("errMsg").also { idle() }
    }

    private fun local(finfile: String) = File(host.appConfig.getLocalFileAbsolutePath(activity, finfile))

    private fun sent() = web(host.appService).lastEvaluatedJavascript.orEmpty()

    /**
     * Advances the main looper 200 ms, past the 100 ms preparation delay registered by audio(), so
     * the shadow player finishes preparing.
     */
    private fun prepare() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))

    /**
     * Writes 16 bytes so the file exists. It then registers a MediaInfo for the path with a 5000
     * ms duration and 100 ms preparation delay, without which the shadow player cannot load it.
     */
    private fun audio(name: String) = local("finfile://$name").apply {
        parentFile!!.mkdirs()
        writeBytes(ByteArray(16))
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), MediaInfo(5000, 100))
    }

    /**
     * Writes a square, single-colour JPEG at quality 100, 800 px wide unless a size is given.
     */
    private fun image(name: String, size: Int = 800) = local("finfile://$name").apply {
        parentFile!!.mkdirs()
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).apply { eraseColor(0xff3366cc.toInt()) }
        outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it) }
    }

    /** Starts an API whose answer comes after a screen's result, and returns that screen's intent. */
    private fun start(event: String, params: String): Intent {
        bridge(host).invokeHandler(event, params, "cb")
        idle()
        // Peeks rather than pops, so the intent stays queued for result() to consume.
        return shadowOf(activity).peekNextStartedActivityForResult().intent
    }

    private fun result(code: Int, data: Intent?): JSONObject {
        val started = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(started.intent, code, data)
        // The answer arrives only after the activity result is handled, so this polls until the
        // service receives the callback for id "cb".
        waitFor { sent().startsWith("ServiceJSBridge.invokeCallbackHandler(\"cb\"") }
        return JSONObject(sent().substringAfter(", ").removeSuffix(")"))
    }

    @Test
    fun voicePlaysOnePathAtATime() {
        audio("voice.mp3")
        assertEquals("playVoice:ok", errMsg("playVoice", """{"filePath":"finfile://voice.mp3","duration":5}"""))
        // The play state event is sent only once preparation completes.
        prepare()
        // The state payload is a JSON string inside the script, so its quotes appear
        // backslash-escaped.
        assertTrue(sent(), sent().contains("\\\"state\\\":\\\"play"))
        assertEquals(State.STARTED, players.last().state)
        assertEquals("pauseVoice:ok", errMsg("pauseVoice"))
        assertEquals(State.PAUSED, players.last().state)
        assertEquals("stopVoice:ok", errMsg("stopVoice"))
        // After stopVoice there is nothing left to pause, so the call fails.
        assertEquals("pauseVoice:fail", errMsg("pauseVoice"))
        // A missing duration is rejected with this bare message, without the "playVoice:" prefix.
        assertEquals("duration invalid", errMsg("playVoice", """{"filePath":"finfile://voice.mp3"}"""))
        // A remote https path is refused with playVoice:fail.
        assertEquals("playVoice:fail", errMsg("playVoice", """{"filePath":"https://a.b/v.mp3","duration":5}"""))
        assertEquals(5, call("getAvailableAudioSources").getJSONArray("audioSources").length())
    }

    @Test
    fun innerAudioFollowsItsMethodsAndReportsState() {
        audio("song.mp3")
        // Shared id fragment spliced into every call so they all address the same audio context.
        val id = """"innerAudioContextId":"a1""""
        assertEquals("innerAudio:ok", errMsg("innerAudio", """{"method":"create",$id,"data":{"src":"finfile://song.mp3","loop":true}}"""))
        prepare()
        // After prepare() the context reports a canplay state through onAudioStateChange.
        assertTrue(sent(), sent().contains("onAudioStateChange") && sent().contains("canplay"))
        val player = players.last()
        assertEquals(State.PREPARED, player.state)
        assertEquals("innerAudio:ok", errMsg("innerAudio", """{"method":"play",$id,"data":{"src":"finfile://song.mp3","playbackRate":1}}"""))
        assertEquals(State.STARTED, player.state)
        errMsg("innerAudio", """{"method":"seek",$id,"data":{"position":2}}""")
        // The seek position is given in seconds, so position 2 becomes 2000 ms on the player.
        assertEquals(2000, player.currentPositionRaw)
        errMsg("innerAudio", """{"method":"pause",$id}""")
        assertEquals(State.PAUSED, player.state)
        errMsg("innerAudio", """{"method":"stop",$id}""")
        // Stop both halts playback and rewinds to 0.
        assertEquals(0, player.currentPositionRaw)
        errMsg("innerAudio", """{"method":"destroy",$id}""")
        // Destroy releases the player, which the shadow reports as END.
        assertEquals(State.END, player.state)
        assertEquals("setInnerAudioOption:ok", errMsg("setInnerAudioOption", """{"speakerOn":false}"""))

        // A call without an id answers with this exact text, trailing space included.
        assertEquals("innerAudioContextId is ", errMsg("innerAudio", """{"method":"play","data":{}}"""))
        // Seek needs a data object; without one the call fails with "data is null".
        assertEquals("data is null", errMsg("innerAudio", """{"method":"seek",$id}"""))
        // A method name the API does not know fails without a detail message.
        assertEquals("innerAudio:fail", errMsg("innerAudio", """{"method":"rewind",$id}"""))
    }

    @Test
    fun compressImageWritesASmallerJpeg() {
        val src = image("big.jpg")
        val answer = call("compressImage", """{"src":"finfile://big.jpg","quality":10}""")
        val out = local(answer.getString("tempFilePath"))
        // Quality 10 must yield a non-empty file strictly smaller than the quality-100 source.
        assertTrue(out.length() in 1 until src.length())
        // Compression lowers only the quality, so the 800 px width is kept.
        assertEquals(800, BitmapFactory.decodeFile(out.path).width)
        assertEquals("compressImage:fail file not exist", errMsg("compressImage", """{"src":"finfile://none.jpg"}"""))
    }

    @Test
    fun chooseImageCopiesThePickedImagesIntoTempFiles() {
        val picked = image("picked.jpg", 100)
        // chooseImage opens the system content picker.
        assertEquals(Intent.ACTION_GET_CONTENT, start("chooseImage", """{"count":1,"sizeType":["original"]}""").action)
        val answer = result(Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        val path = answer.getJSONArray("tempFilePaths").getString(0)
        // The picked file is copied under a "tmp_" name rather than returned by its own path.
        assertTrue(path.startsWith("finfile://tmp_"))
        // Equal lengths show that the copy is complete.
        assertEquals(picked.length(), local(path).length())

        start("chooseImage", "{}")
        // A cancelled picker answers with the bare errMsg "cancel".
        assertEquals("cancel", result(Activity.RESULT_CANCELED, null).getString("errMsg"))
    }

    @Test
    fun cropImageReturnsTheCroppedFileOfTheEditScreen() {
        image("photo.jpg", 400)
        val intent = start("cropImage", """{"src":"finfile://photo.jpg","cropScale":"2:1"}""")
        assertEquals(ImageEditeActivity::class.java.name, intent.component!!.className)
        // Starts the edit screen with the exact intent the API launched, so it reads the same
        // extras.
        val screen = Robolectric.buildActivity(ImageEditeActivity::class.java, intent).setup().get()
        // Passes the full uncropped bitmap from the filePath extra, so the crop ratio comes from
        // the cropScale the API sent.
        screen.done(BitmapFactory.decodeFile(intent.getStringExtra("filePath")))
        val answer = result(Activity.RESULT_OK, shadowOf(screen).resultIntent)
        val cropped = BitmapFactory.decodeFile(local(answer.getString("tempFilePath")).path)
        // Worked example: the source is 400×400 and cropScale is "2:1", so the crop keeps the
        // width of 400 and has a height of 400 / 2 = 200.
        assertEquals(400 to 200, cropped.width to cropped.height)
        // The missing-file failure is reported under the editImage event name.
        assertEquals("editImage:fail file not exist", errMsg("editImage", """{"src":"finfile://none.jpg"}"""))
    }

    @Test
    fun previewAndSaveToAlbum() {
        image("a.jpg", 10)
        // current matches the second url, so the viewer should open at index 1; only the answer is
        // read here.
        assertEquals("previewImage:ok", errMsg("previewImage", """{"urls":["finfile://a.jpg","https://x.y/b.png"],"current":"https://x.y/b.png"}"""))
        val viewer = shadowOf(activity).nextStartedActivity
        assertEquals(MediaViewerActivity::class.java.name, viewer.component!!.className)
        assertEquals(1, viewer.getIntExtra("index", -1))
        // Builds the viewer from that intent to check that it can set up with a mixed local and
        // remote list.
        Robolectric.buildActivity(MediaViewerActivity::class.java, viewer).setup()
        assertEquals("previewMedia:fail urls is empty", errMsg("previewMedia", """{"sources":[]}"""))

        // Records the writePhotosAlbum scope as granted, so the save below is not stopped by
        // authorization.
        AppletScopeManager(app, "demo").authResultCallback("scope.writePhotosAlbum", true)
        assertEquals("saveImageToPhotosAlbum:ok", errMsg("saveImageToPhotosAlbum", """{"filePath":"finfile://a.jpg"}"""))
        // Exactly one row is inserted, into the external images table, named after the source
        // file.
        val insert = shadowOf(activity.contentResolver).insertStatements.single()
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI to "a.jpg", insert.uri to insert.contentValues.getAsString(MediaStore.Images.Media.DISPLAY_NAME))
        assertEquals("saveImageToPhotosAlbum:fail file not exist", errMsg("saveImageToPhotosAlbum", """{"filePath":"finfile://none.jpg"}"""))
    }

    @Test
    fun chooseMediaCopiesThePickedImageIntoATempFile() {
        val picked = image("gallery.jpg", 100)
        // Issues chooseMedia like start() but reads the request code. With album as the only
        // source the picker starts directly, with code 1021.
        assertEquals(1021, let { bridge(host).invokeHandler("chooseMedia", """{"sourceType":["album"],"mediaType":["image"],"sizeType":["original"]}""", "cb"); idle(); shadowOf(activity).peekNextStartedActivityForResult().requestCode })
        val file = result(Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked))).getJSONArray("tempFiles").getJSONObject(0)
        assertEquals("image", file.getString("fileType"))
        assertEquals(picked.length(), local(file.getString("tempFilePath")).length())
    }

    @Test
    fun chooseMediaReadsAVideoThatCouldNotBeCopiedFromItsSourcePath() {
        val path = "/external/video/media/clip.mp4"
        // Registers a duration of 12500 ms and a 40×20 frame for the path the content URI below
        // points to.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, "12500")
        ShadowMediaMetadataRetriever.addFrame(path, -1, Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888))
        start("chooseMedia", """{"sourceType":["album"],"mediaType":["video"]}""")
        val file = result(Activity.RESULT_OK, Intent().setData(Uri.parse("content://media$path"))).getJSONArray("tempFiles").getJSONObject(0)
        // The source path is returned as a file: URI, with width taken from the frame. getInt
        // yields 12 whether the answer carries 12 or 12.5.
        assertEquals(listOf("file:$path", 12, 40), listOf(file.getString("tempFilePath"), file.getInt("duration"), file.getInt("width")))
    }

    @Test
    fun chooseMediaFromBothSourcesShowsTheSheetAndAlbumStartsThePicker() {
        // With no sourceType given, a bottom sheet is shown instead of starting a picker.
        bridge(host).invokeHandler("chooseMedia", "{}", "cb")
        idle()
        val sheet = ShadowDialog.getLatestDialog() as BottomSheet
        assertTrue(sheet.isShowing)
        // Clicks the touchable TextView labelled with the album string. single() fails if no view,
        // or more than one, matches.
        sheet.window!!.decorView.touchables.filterIsInstance<TextView>().single { it.text == activity.getString(R.string.fin_applet_album) }.performClick()
        idle()
        // Choosing album starts the same picker, with request code 1021, as an album-only call.
        assertEquals(1021, shadowOf(activity).peekNextStartedActivityForResult().requestCode)
    }

    @Test
    fun nativeViewsAreShownAndTaskedFromThePage() {
        val page = host.currentPage()!!.pageCore!!
        val pageBridge = web(page.pageWebView).getJavascriptInterface("PageJSBridge") as com.syvonix.lib.applet.page.PageJSBridge
        // Sends a call through the page bridge with callback id "7" and returns the last script
        // run on the page web view.
        fun native(event: String, params: String): String {
            pageBridge.invokeHandler(event, params, "7")
            idle()
            return web(page.pageWebView).lastEvaluatedJavascript.orEmpty()
        }
        val show = """{"nativeViewId":"n1","type":"camera","position":{"width":100,"height":50},"params":{}}"""
        assertTrue(native("showNativeView", show).contains("showNativeView:ok"))
        // Only known view types are accepted, and the answer names the rejected type.
        assertTrue(native("showNativeView", show.replace("camera", "map")).contains("showNativeView:fail unknown native view type map"))
        assertTrue(native("invokeNativeViewTask", """{"nativeViewId":"n9","eventName":"takeCameraPhoto"}""").contains("native view not found"))
        // The same unknown-id failure is reported when the task comes through the service bridge.
        assertEquals("invokeNativeViewTask:fail native view not found", errMsg("invokeNativeViewTask", """{"nativeViewId":"n9","eventName":"takeCameraPhoto"}"""))
        assertTrue(native("hideNativeView", """{"nativeViewId":"n1"}""").contains("hideNativeView:ok"))
        // The first hide removed n1, so hiding it again fails.
        assertTrue(native("hideNativeView", """{"nativeViewId":"n1"}""").contains("hideNativeView:fail"))
    }
}
