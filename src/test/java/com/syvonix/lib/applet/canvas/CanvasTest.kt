/*
 * Tests the canvas stack of an opened offline applet through its real JS bridges. Page canvases
 * are inserted, moved and removed by page events. Batches of {method, data} actions go to
 * drawCanvas, while pixel reads, exports and measurements go through drawCanvasSync and
 * invokeCanvasApi. Helpers build actions as JSON and give each async call its own callback id.
 * They then wait for the matching answer in the service web view's last script. Native graphics
 * mode makes bitmap pixels real, and further tests drive offscreen, game and X5 embedded canvases
 * and surface recreation directly.
 */
package com.syvonix.lib.applet.canvas

import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.PixelFormat
import android.media.ImageReader
import android.util.Base64
import android.view.View
import android.widget.FrameLayout
import com.syvonix.lib.applet.TestApplets.app
import com.syvonix.lib.applet.TestApplets.bindMainProcessService
import com.syvonix.lib.applet.TestApplets.bridge
import com.syvonix.lib.applet.TestApplets.call
import com.syvonix.lib.applet.TestApplets.callSync
import com.syvonix.lib.applet.TestApplets.idle
import com.syvonix.lib.applet.TestApplets.offlineApplet
import com.syvonix.lib.applet.TestApplets.open
import com.syvonix.lib.applet.TestApplets.waitFor
import com.syvonix.lib.applet.TestApplets.web
import com.syvonix.lib.applet.appletdir.AppletTempDirProvider
import com.syvonix.lib.applet.canvas.core.OffscreenCanvas2D
import com.syvonix.lib.applet.canvas.widget.CanvasWidget
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.FinAppViews
import com.syvonix.lib.applet.main.host.AppHost
import com.syvonix.lib.applet.page.PageJSBridge
import com.syvonix.lib.applet.page.components.canvas.CanvasManager
import com.syvonix.lib.applet.page.components.canvas._2d.Canvas2DView
import com.syvonix.lib.applet.page.components.canvas.offscreen.OffScreenCanvas
import com.syvonix.lib.applet.page.components.canvas.offscreen.OffScreenCanvasV8
import com.tencent.smtt.export.external.embeddedwidget.interfaces.IEmbeddedWidget
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.lang.reflect.Proxy
import kotlin.concurrent.thread

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CanvasTest {

    private lateinit var activity: FinAppHomeActivity
    private lateinit var host: AppHost
    /**
     * Getters, not stored values, so each use looks up host's current page afresh.
     */
    private val pageCore get() = host.currentPage()!!.pageCore
    private val page get() = web(pageCore.pageWebView)

    @Before
    fun setUp() {
        bindMainProcessService()
        FinAppClient.init(app, FinAppConfig(), null)
        activity = open(offlineApplet())
        host = activity.getAppHost()
    }

    /**
     * Sends a page-side bridge event with callback id 7, then idles the main looper so handling
     * and answer are done before returning.
     */
    private fun pageEvent(event: String, params: String) {
        (page.getJavascriptInterface("PageJSBridge") as PageJSBridge).invokeHandler(event, params, "7")
        idle()
    }

    /**
     * A page answer may be delivered as evaluated script or as a loaded url; joining both lets
     * callers search either.
     */
    private fun pageAnswer() = page.lastEvaluatedJavascript.orEmpty() + page.lastLoadedUrl.orEmpty()

    /**
     * Inserts a canvas at the origin and waits until layout gives its view the requested width, so
     * bitmap reads see the final size.
     */
    private fun insert(id: String = "c", width: Int = 100, height: Int = 100): Canvas2DView {
        pageEvent("insertCanvas", """{"canvasId":"$id","position":{"left":0,"top":0,"width":$width,"height":$height}}""")
        return pageCore.findViewWithTag<Canvas2DView>(id).also { waitFor { it.width == width } }
    }

    /**
     * One draw action: a("rect", 1, 2, 3, 4) becomes {"method":"rect","data":[1,2,3,4]}.
     */
    private fun a(method: String, vararg data: Any) = JSONObject().put("method", method).put("data", JSONArray(data.toList()))

    /**
     * Sends the batch through the synchronous drawCanvas entry and then the asynchronous one,
     * returning only the latter's errMsg. With reserve false a batch starts from an empty canvas
     * with default styles, as the black pixel after a plain redraw below shows.
     */
    private fun draw(id: String, vararg actions: JSONObject, reserve: Boolean = false): String {
        val params = JSONObject().put("canvasId", id).put("actions", JSONArray(actions.toList())).put("reserve", reserve).toString()
        callSync(host, "drawCanvas", params)
        return call(host, "drawCanvas", params).getString("errMsg")
    }

    private fun pixels(id: String = "c", vararg actions: JSONObject) = insert(id).let { draw(id, *actions); it.bitmap }

    private fun rgba(vararg c: Int) = JSONArray(c.toList())
    private val red = rgba(255, 0, 0, 255)
    /**
     * A path action whose data are the sub-actions building the path, such as fillPath of a rect.
     */
    private fun path(kind: String, vararg actions: JSONObject) = a(kind, *actions)
    private fun rect(x: Int, y: Int, w: Int, h: Int) = a("rect", x, y, w, h)

    /**
     * Gives every async call its own callback id (async0, async1, ...), so a wait cannot match an
     * earlier answer.
     */
    private var callbacks = 0

    private fun async(event: String, params: String): JSONObject {
        val id = "async${callbacks++}"
        bridge(host).invokeHandler(event, params, id)
        // Waits until the service's last script names this id, then parses everything after the
        // first ", " minus the closing parenthesis as the JSON answer.
        waitFor { web(host.appService).lastEvaluatedJavascript.orEmpty().contains("\"$id\"") }
        return JSONObject(web(host.appService).lastEvaluatedJavascript!!.substringAfter(", ").removeSuffix(")"))
    }

    /**
     * Calls the synchronous handler from a separate thread and polls until its string answer is
     * set.
     */
    private fun syncOffMain(params: String): JSONObject {
        var answer: String? = null
        thread { answer = bridge(host).invokeHandlerSync("drawCanvasSync", params) }
        waitFor { answer != null }
        return JSONObject(answer!!)
    }

    @Test
    fun pageCanvasesArePlacedResizedAndRemoved() {
        pageEvent("insertCanvas", """{"canvasId":"c","position":{"left":10,"top":20,"width":100,"height":50}}""")
        assertTrue(pageAnswer().contains("insertCanvas:ok"))
        val view = pageCore.findViewWithTag<View>("c")
        val lp = view.layoutParams as FrameLayout.LayoutParams
        // Margins come from left and top, the size from width and height: 10, 20, 100, 50.
        assertEquals(listOf(10, 20, 100, 50), listOf(lp.leftMargin, lp.topMargin, lp.width, lp.height))
        pageEvent("updateCanvas", """{"canvasId":"c","position":{"left":0,"top":0,"width":60,"height":30}}""")
        assertTrue(pageAnswer().contains("updateCanvas:ok"))
        assertEquals(60, view.layoutParams.width)
        pageEvent("removeCanvas", """{"canvasId":"c"}""")
        assertTrue(pageAnswer().contains("removeCanvas:ok"))
        assertNull(pageCore.findViewWithTag<View>("c"))
        // With isNewCanvasSupported the canvas is also registered in FinCanvasManager under its
        // id.
        pageEvent("insertCanvas", """{"canvasId":"n","isNewCanvasSupported":true,"position":{"width":20,"height":20}}""")
        assertTrue(FinCanvasManager.getInstance(activity).getCanvas("n") != null)
    }

    @Test
    fun drawCanvasReplaysPathsTextAndStylesOnThePageCanvas() {
        val view = insert()
        // The batch fills a red square from 10 to 40 and draws a 4-wide blue line along y 10 from
        // x 60 to 90. It writes Hi in a green gradient at (10,60) with a top baseline, undoes
        // alpha 0 with restore, and empties 15..20 with clearRect.
        assertEquals("drawCanvas:ok", draw("c",
            a("setFillStyle", "normal", red), path("fillPath", rect(10, 10, 30, 30)),
            a("setStrokeStyle", "normal", rgba(0, 0, 255, 255)), a("setLineWidth", 4),
            path("strokePath", a("moveTo", 60, 10), a("lineTo", 90, 10)),
            a("setFillStyle", "linear", JSONArray(listOf(0, 0, 100, 0)), JSONArray(listOf(JSONArray(listOf(0, rgba(0, 255, 0, 255))), JSONArray(listOf(1, rgba(0, 255, 0, 255)))))),
            a("setFontSize", 20), a("setTextBaseline", "top"), a("fillText", "Hi", 10, 60),
            a("save"), a("setGlobalAlpha", 0), a("restore"), a("clearRect", 15, 15, 5, 5)))
        val bitmap = view.bitmap
        assertEquals(Color.RED, bitmap.getPixel(12, 12))
        assertEquals(0, bitmap.getPixel(17, 17))
        assertEquals(Color.BLUE, bitmap.getPixel(75, 10))
        // Glyph shapes vary, so any green pixel inside the text's area counts.
        assertTrue((60..80).any { y -> (10..30).any { x -> bitmap.getPixel(x, y) == Color.GREEN } })
        assertEquals(0, bitmap.getPixel(5, 5))
        // reserve true draws over the existing content, so the earlier red survives.
        draw("c", a("setFillStyle", "normal", red), path("fillPath", rect(50, 50, 10, 10)), reserve = true)
        assertEquals(Color.RED, view.bitmap.getPixel(12, 12))
        // Without reserve the canvas is cleared and styles reset: red is gone and the new rect
        // uses the default black fill.
        draw("c", path("fillPath", rect(50, 50, 10, 10)))
        assertEquals(0, view.bitmap.getPixel(12, 12))
        assertEquals(Color.BLACK, view.bitmap.getPixel(55, 55))
        // A missing canvasId gives the same failure message before and after a synchronous attempt
        // with the same empty params.
        assertEquals("drawCanvas:fail canvasId is null", call(host, "drawCanvas", "{}").getString("errMsg").also { callSync(host, "drawCanvas", "{}") }.let { call(host, "drawCanvas", "{}").getString("errMsg") })
    }

    @Test
    fun transformsFollowCanvasOrder() {
        // translate 10 then scale 2 maps the 5x5 rect to x 10..20, y 0..10.
        // setTransform(1,0,1,1,0,0) shifts x by y, so the 2x2 square at (0,60) covers x 60..64.
        // rotate π after moving to (80,80) puts the last square at 78..80.
        val bitmap = pixels("c", a("translate", 10, 0), a("scale", 2, 2), path("fillPath", rect(0, 0, 5, 5)),
            a("setTransform", 1, 0, 1, 1, 0, 0), path("fillPath", rect(0, 60, 2, 2)),
            a("setTransform", 1, 0, 0, 1, 0, 0), a("transform", 1, 0, 0, 1, 80, 80), a("rotate", Math.PI), path("fillPath", rect(0, 0, 2, 2)))
        assertEquals(Color.BLACK, bitmap.getPixel(18, 8))
        assertEquals(0, bitmap.getPixel(25, 5))
        assertEquals(Color.BLACK, bitmap.getPixel(62, 61))
        assertEquals(0, bitmap.getPixel(1, 61))
        assertEquals(Color.BLACK, bitmap.getPixel(79, 79))
    }

    @Test
    fun arcsDashesAndCompositeFollowTheCanvasRules() {
        val view = insert()
        // Clockwise from π to 0 sweeps through the top (y grows downward), filling the first
        // circle's upper half; anticlockwise sweeps the bottom for the second.
        draw("c", path("fillPath", a("arc", 30, 30, 20, Math.PI, 0, false)), path("fillPath", a("arc", 80, 30, 15, Math.PI, 0, true)))
        var bitmap = view.bitmap
        assertEquals(Color.BLACK, bitmap.getPixel(30, 20))
        assertEquals(0, bitmap.getPixel(30, 40))
        assertEquals(Color.BLACK, bitmap.getPixel(80, 40))
        assertEquals(0, bitmap.getPixel(80, 20))
        // A 4 on, 4 off dash of width 2 leaves x 4..8 empty, so x 6 is blank. An empty dash list
        // returns to a solid line.
        draw("c", a("setLineWidth", 2), a("setLineDash", JSONArray(listOf(4, 4)), 0), path("strokePath", a("moveTo", 0, 10), a("lineTo", 100, 10)),
            a("setLineDash", JSONArray(), 0), path("strokePath", a("moveTo", 0, 20), a("lineTo", 100, 20)))
        bitmap = view.bitmap
        assertEquals(0, bitmap.getPixel(6, 10))
        assertTrue((0..99).all { bitmap.getPixel(it, 20) == Color.BLACK })
        // After half-transparent blue is drawn over opaque red under an unknown composite name,
        // the pixel keeps full alpha.
        draw("c", a("setFillStyle", "normal", red), path("fillPath", rect(0, 0, 10, 10)),
            a("setGlobalCompositeOperation", "nonsense"), a("setFillStyle", "normal", rgba(0, 0, 255, 128)), path("fillPath", rect(0, 0, 10, 10)))
        assertEquals(255, Color.alpha(view.bitmap.getPixel(5, 5)))
    }

    @Test
    fun canvasToTempFilePathWritesTheAreaIntoTheTempDir() {
        insert()
        draw("c", a("setFillStyle", "normal", red), path("fillPath", rect(0, 0, 50, 50)))
        // Area (25,25)-(75,75) is half red. Scaled to 20x20 by 0.4, the red part covers 0..10, so
        // (2,2) is red and (17,17) empty.
        val answer = async("invokeCanvasApi", """{"method":"canvasToTempFilePath","canvasId":"c","x":25,"y":25,"width":50,"height":50,"destWidth":20,"destHeight":20,"fileType":"png"}""")
        val name = answer.getString("tempFilePath").removePrefix("finfile://")
        val file = File(AppletTempDirProvider.createByAppConfig(activity, host.appConfig).dirForWrite, name)
        val image = file.readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        assertEquals(20 to 20, image.width to image.height)
        assertEquals(Color.RED, image.getPixel(2, 2))
        assertEquals(0, image.getPixel(17, 17))
        // Without an area the whole canvas is saved; fileType jpg yields a .jpg name.
        val jpg = async("invokeCanvasApi", """{"method":"canvasToTempFilePath","canvasId":"c","fileType":"jpg","quality":0.5}""")
        assertTrue(jpg.getString("tempFilePath").endsWith(".jpg"))
    }

    @Test
    fun imageDataAndTextAreReadAndWrittenSynchronously() {
        insert()
        draw("c", a("setFillStyle", "normal", red), path("fillPath", rect(0, 0, 10, 10)))
        // Reads a 10x10 area from (5,5); only its top-left 5x5 overlaps the red square.
        val data = syncOffMain("""{"canvasId":"c","method":"getImageData","data":{"x":5,"y":5,"width":10,"height":10}}""").getJSONObject("data")
        val bytes = Base64.decode(data.getString("data"), Base64.NO_WRAP)
        // 10 * 10 pixels * 4 RGBA bytes = 400; byte 399 is the alpha of (14,14), outside the red.
        assertEquals(400, bytes.size)
        assertEquals(listOf(255, 0, 0, 255), bytes.take(4).map { it.toInt() and 0xFF })
        assertEquals(0, bytes[399].toInt())
        // Without width and height the read fails with an errMsg instead of data.
        assertTrue(syncOffMain("""{"canvasId":"c","method":"getImageData","data":{}}""").getString("errMsg").contains("No width or height"))
        // 16 bytes for 2x2 RGBA pixels with G and A at 0xFF (-1 as a byte), i.e. opaque green
        // placed at (50,50).
        val green = Base64.encodeToString(ByteArray(16) { if (it % 4 == 1 || it % 4 == 3) -1 else 0 }, Base64.NO_WRAP)
        callSync(host, "drawCanvasSync", """{"canvasId":"c","method":"putImageData","data":{"x":50,"y":50,"imgData":{"data":"$green","width":2,"height":2}}}""")
        idle()
        assertEquals(Color.GREEN, pageCore.findViewWithTag<Canvas2DView>("c").bitmap.getPixel(51, 51))
        val byFont = callSync(host, "drawCanvasSync", """{"canvasId":"c","method":"measureText","data":{"text":"Hello","font":"20px sans-serif"}}""")
        val byCanvas = callSync(host, "drawCanvasSync", """{"canvasId":"c","method":"measureText","data":{"text":"Hello"}}""")
        // A 20px font measures wider than the canvas's own current font.
        assertTrue(byFont.getJSONObject("data").getDouble("width") > byCanvas.getJSONObject("data").getDouble("width"))
        // toDataURL on this page canvas fails with a bare errMsg.
        assertEquals("drawCanvasSync:fail", callSync(host, "drawCanvasSync", """{"canvasId":"c","method":"toDataURL","data":["image/png"]}""").getString("errMsg"))
    }

    @Test
    fun commandCanvasesDrawAtOnceAndAreCaptured() {
        // Command canvases take canvas-2D calls directly (fillRect, beginPath, fill) and draw at
        // once.
        assertEquals("invokeCanvasApi:ok", async("invokeCanvasApi", """{"method":"createOffscreenCanvas","canvasId":"off","width":40,"height":40}""").getString("errMsg"))
        assertEquals("drawCanvas:ok", draw("off", a("setFillStyle", rgba(0, 0, 255, 255)), a("fillRect", 0, 0, 20, 20),
            a("beginPath"), a("arc", 30, 30, 5, Math.PI, 0, false), a("fill"), a("setLineDash", JSONArray()), a("setTransform", 1, 0, 0, 1, 0, 0)))
        val data = syncOffMain("""{"canvasId":"off","method":"getImageData","data":{"x":10,"y":0,"width":40,"height":10}}""").getJSONObject("data")
        // The read is clipped at the canvas edge: x 10 plus width 40 passes 40, so width becomes
        // 40 - 10 = 30.
        assertEquals(30, data.getInt("width"))
        assertEquals(listOf(0, 0, 255, 255), Base64.decode(data.getString("data"), Base64.NO_WRAP).take(4).map { it.toInt() and 0xFF })
        // toDataURL returns a data: URL whose base64 payload is a PNG.
        val url = callSync(host, "drawCanvasSync", """{"canvasId":"off","method":"toDataURL","data":["image/png"]}""").getString("data")
        val png = Base64.decode(url.removePrefix("data:image/png;base64,"), Base64.NO_WRAP)
        val image = BitmapFactory.decodeByteArray(png, 0, png.size)
        assertEquals(Color.BLUE, image.getPixel(5, 5))
        // (30,27) lies in the upper half-disc of radius 5 around (30,30); (30,33) is in the
        // unfilled lower half.
        assertEquals(Color.BLUE, image.getPixel(30, 27))
        assertEquals(0, image.getPixel(30, 33))
        val file = async("invokeCanvasApi", """{"method":"canvasToTempFilePath","canvasId":"off","fileType":"png"}""").getString("tempFilePath")
        assertTrue(file.startsWith("finfile://tmp_"))
    }

    @Test
    fun newModePageCanvasesAreReadBack() {
        // New-mode canvases carry no left or top, so the view is awaited until layout gives width
        // 20.
        pageEvent("insertCanvas", """{"canvasId":"n","isNewCanvasSupported":true,"position":{"width":20,"height":20}}""")
        waitFor { pageCore.findViewWithTag<View>("n").width == 20 }
        draw("n", a("setFillStyle", red), a("fillRect", 0, 0, 10, 10))
        val data = syncOffMain("""{"canvasId":"n","method":"getImageData","data":{"x":5,"y":5,"width":10,"height":10}}""").getJSONObject("data")
        val bytes = Base64.decode(data.getString("data"), Base64.NO_WRAP)
        assertEquals(listOf(255, 0, 0, 255), bytes.take(4).map { it.toInt() and 0xFF })
        assertEquals(0, bytes[399].toInt())
    }

    @Test
    fun offscreenCanvasesRenderIntoTheirBitmaps() {
        // Built directly, outside any bridge; newDrawEvent with false replays the batch onto its
        // bitmap.
        val canvas = OffScreenCanvas("o", activity, 50, 50)
        canvas.canvasContext.newDrawEvent(JSONArray().put(a("setFillStyle", "normal", red)).put(path("fillPath", rect(0, 0, 10, 10))), false)
        assertEquals(Color.RED, canvas.bitmap.getPixel(5, 5))
        var failed: Throwable? = null
        // This canvas reports canvasToTempFilePath as unsupported through the failure callback
        // instead of writing a file.
        canvas.canvasContext.canvasToTempFilePath(app.cacheDir, 0F, 0F, 1F, 1F, 1, 1, "png", 1F, {}) { failed = it }
        assertTrue(failed is UnsupportedOperationException)
    }

    @Test
    fun gameCanvasesComeFromTheCanvasManager() {
        // With projectType game, drawing on screen uses a Canvas2DView from the FinAppViews pool.
        host.finAppInfo.projectType = "game"
        assertEquals("drawCanvas:ok", draw("screen", a("setFillStyle", "normal", red), path("fillPath", rect(0, 0, 10, 10))))
        // The pooled view is laid out to 20x20 by hand before its bitmap is read.
        val screen = FinAppViews.getPool(activity).getView().apply { layout(0, 0, 20, 20) } as Canvas2DView
        assertEquals(Color.RED, screen.bitmap.getPixel(5, 5))
        // Other ids come from CanvasManager as OffScreenCanvasV8; fillRect and clearRect work on
        // its context without the V8 runtime being set up.
        val game = CanvasManager.obtain(activity).getCanvas("g") as OffScreenCanvasV8
        game.canvasContext.fillRect(0.0, 0.0, 10.0, 10.0)
        game.canvasContext.clearRect(0.0, 0.0, 5.0, 5.0)
        assertEquals(0, game.bitmap.getPixel(2, 2))
        assertEquals(Color.BLACK, game.bitmap.getPixel(7, 7))
        assertFalse(game.canvasContext.isV8RuntimeInitialized())
    }

    @Test
    fun x5CanvasTagsGetACanvasWidget() {
        val factory = pageCore.embeddedManager.widgetClientFactory
        // Every call on this proxy widget returns null.
        val widget = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IEmbeddedWidget::class.java)) { _, _, _ -> null } as IEmbeddedWidget
        val data = mapOf("data" to """{"canvasId":"w","position":{"width":30,"height":20}}""")
        // Only the canvas tag gets a client; video gets null.
        assertNull(factory.createWidgetClient("video", data, widget))
        val client = factory.createWidgetClient("canvas", data, widget) as CanvasWidget
        // Creating the surface, even a null one, registers the widget under its canvasId and
        // answers the page with an insert event and insertCanvas:ok.
        client.onSurfaceCreated(null)
        idle()
        assertTrue(FinCanvasManager.getInstance(activity).getCanvas("w") === client)
        assertTrue(pageAnswer().contains("canvas_insert_w") && pageAnswer().contains("insertCanvas:ok"))
        // Destroying the surface removes the canvas from FinCanvasManager.
        client.onSurfaceDestroyed(null)
        assertNull(FinCanvasManager.getInstance(activity).getCanvas("w"))
    }

    @Test
    fun aRecreatedSurfaceGetsItsOwnFrames() {
        val widget = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IEmbeddedWidget::class.java)) { _, _, _ -> null } as IEmbeddedWidget
        val client = CanvasWidget(pageCore, mapOf("data" to """{"canvasId":"w","position":{"width":30,"height":20}}"""), widget)
        // Two real 30x20 RGBA surfaces, so create, destroy and create again use distinct surfaces.
        val surfaces = List(2) { ImageReader.newInstance(30, 20, PixelFormat.RGBA_8888, 2).surface }
        client.onSurfaceCreated(surfaces[0])
        val first = client.getAndroidCanvas()
        client.onSurfaceDestroyed(surfaces[0])
        client.onSurfaceCreated(surfaces[1])
        // After recreation the Android canvas belongs to the new surface, and postCanvas is then
        // called on it.
        assertNotSame(first, client.getAndroidCanvas())
        client.postCanvas()
        surfaces.forEach { it.release() }
    }

    @Test
    fun oneEntryDashPatternsRepeat() {
        val view = insert()
        // A one-entry pattern [4] repeats as 4 on, 4 off, so x 2 is drawn and x 6 is blank, on
        // page and command canvases alike.
        draw("c", a("setLineWidth", 2), a("setLineDash", JSONArray(listOf(4)), 0), path("strokePath", a("moveTo", 0, 10), a("lineTo", 100, 10)))
        assertEquals(listOf(Color.BLACK, 0), listOf(view.bitmap.getPixel(2, 10), view.bitmap.getPixel(6, 10)))
        async("invokeCanvasApi", """{"method":"createOffscreenCanvas","canvasId":"off","width":40,"height":40}""")
        draw("off", a("setLineWidth", 2), a("setLineDash", JSONArray(listOf(4)), 0), a("beginPath"), a("moveTo", 0, 10), a("lineTo", 40, 10), a("stroke"))
        val bitmap = (FinCanvasManager.getInstance(activity).getCanvas("off") as OffscreenCanvas2D).bitmap
        assertEquals(listOf(Color.BLACK, 0), listOf(bitmap.getPixel(2, 10), bitmap.getPixel(6, 10)))
    }

    @Test
    fun callsOnAMissingCanvasFail() {
        // Unknown canvas ids make both the async and the sync entries fail.
        assertTrue(async("invokeCanvasApi", """{"method":"canvasToTempFilePath","canvasId":"none"}""").getString("errMsg").startsWith("invokeCanvasApi:fail"))
        assertTrue(syncOffMain("""{"canvasId":"none","method":"getImageData","data":{"width":1,"height":1}}""").getString("errMsg").startsWith("drawCanvasSync:fail"))
    }
}
