package com.syvonix.lib.applet.example

import android.app.Application
import android.content.Intent
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.rest.model.Package
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * The embedding app's part: start the SDK, then open an applet, here a tiny offline web package
 * that the app ships.
 */
class ExampleApp : Application() {

    override fun onCreate() {
        super.onCreate()
        FinAppClient.init(this, FinAppConfig(), null)
        val pkg = File(cacheDir, "hello.zip")
        ZipOutputStream(pkg.outputStream()).use {
            it.putNextEntry(ZipEntry("index.html"))
            it.write("<html><body><h1>Hello from an applet</h1></body></html>".toByteArray())
        }
        val info = FinAppInfo().apply {
            appId = "hello"
            appTitle = "Hello applet"
            isOfflineWeb = true
            packages = listOf(Package("main"))
            appPath = pkg.path
        }
        startActivity(Intent(this, FinAppHomeActivity::class.java)
            .putExtra("EXTRA_FIN_APP_INFO", gSon.toJson(info))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}
