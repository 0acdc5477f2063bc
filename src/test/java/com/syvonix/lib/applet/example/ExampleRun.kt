/*
 * Lets ExampleApp start the SDK and then plays the rest of the launch by hand. It writes one
 * applet to disk and starts the store server on the port the app was given. It hands the
 * main-process binder to the app and builds the home activity from the intent the app fired. It
 * pumps the main looper until a page exists, then prints the page's HTML and saves a screenshot.
 */
package com.syvonix.lib.applet.example

import android.content.ComponentName
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import com.syvonix.lib.applet.ipc.FinAppAIDLService
import com.syvonix.lib.applet.main.FinAppHomeActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView
import org.robolectric.annotation.GraphicsMode
import com.syvonix.storeserver.AppletStoreServer
import java.io.File
import java.net.URI
import java.time.Duration
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Runs ExampleApp under Robolectric, which plays the system: it serves the main-process binder and
 * starts the activity the app asked for. The applet store is the stand-in server of stubs/, serving
 * one applet from target/example-store.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = ExampleApp::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ExampleRun {

    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        // Lays out the applet for the store server: its metadata in app.json and its pages in
        // package.zip, with index.html as the only entry.
        val root = File("target/example-store/applets/hello/1").apply { mkdirs() }
        File(root, "app.json").writeText("""{"name":"Hello applet","projectType":"offlineWeb"}""")
        ZipOutputStream(File(root, "package.zip").outputStream()).use {
            it.putNextEntry(ZipEntry("index.html"))
            it.write("<html><body><h1>Hello from an applet</h1></body></html>".toByteArray())
        }
        // Reads the same system property, with the same default, that ExampleApp passes as
        // apiServer, so the server listens on the port the app will call.
        val port = URI(System.getProperty("applet.store.url", "http://127.0.0.1:8781")).port
        val server = AppletStoreServer(File("target/example-store"), "example-secret", port).start()
        // Creates the service and registers its binder for that component, so the app's
        // bindService call is answered with it.
        val binder = Robolectric.setupService(FinAppAIDLService::class.java).onBind(null)
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, FinAppAIDLService::class.java), binder)
        // The intent comes from the startApplet call in ExampleApp.onCreate, so it carries the
        // request for the applet hello.
        val activity = Robolectric.buildActivity(FinAppHomeActivity::class.java, shadowOf(app).nextStartedActivity).setup().get()
        val host = activity.getAppHost()
        // The page is created asynchronously, so each pass advances the main looper by 50 ms and
        // also sleeps for background threads. The loop ends only when a page appears.
        while (host.currentPage() == null) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(50)
        }
        println("Page loaded: " + Shadow.extract<ShadowWebView>(host.currentPage()!!.pageCore.pageWebView).lastLoadDataWithBaseURL.data)
        val screen = activity.window.decorView
        // The bitmap is sized to the decor view as laid out by setup(). Native graphics mode makes
        // draw() render real pixels into it.
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        val file = File("target/example-screenshot.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.absolutePath}")
        server.close()
    }
}
