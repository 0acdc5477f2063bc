/*
 * Robolectric tests that launch applets against a local AppletStoreServer and check what the
 * launched FinAppHomeActivity shows. setUp writes records under a cache directory, starts the
 * server on that directory, and initialises FinAppClient with one store that points at it;
 * tearDown closes the server. Each record is an app.json plus a zipped index.html for one applet
 * and sequence, and there is also a framework zip and a group certificate list. Most tests start
 * an applet and read the page or failure view by polling, because loading runs asynchronously. The
 * rest drive AppletInfoFetcher and ParallelGetter directly and block on latches.
 */
package com.syvonix.lib.applet.main

import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.appletinfo.AppletInfoFetcher
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.integration.localinterface.ILocalInterfaceAppletHandler
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.ipc.FinAppAIDLService
import com.syvonix.lib.applet.main.launch.FrameworkLoader
import com.syvonix.lib.applet.main.launch.PackageDownloader
import com.syvonix.lib.applet.main.load.CallbackResult
import com.syvonix.lib.applet.main.load.ParallelGetter
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.network.api.RestClient
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.rest.model.AppletInfoReq
import com.syvonix.lib.applet.rest.model.FrameworkInfo
import com.syvonix.lib.applet.rest.model.GrayAppletVersionConfig
import com.syvonix.lib.applet.sdk.api.request.IFinAppletRequest
import com.syvonix.lib.applet.sdk.model.FetchAppletInfo
import com.syvonix.lib.applet.store.StoreDatabase
import com.syvonix.lib.applet.utils.SdkCoreHolder
import com.syvonix.storeserver.AppletStoreServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import com.syvonix.lib.applet.TestApplets.app
import com.syvonix.lib.applet.TestApplets.bindMainProcessService
import com.syvonix.lib.applet.TestApplets.open
import com.syvonix.lib.applet.TestApplets.waitFor
import com.syvonix.lib.applet.TestApplets.web
import com.syvonix.lib.applet.TestApplets.zip
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class RemoteLaunchTest {

    /**
     * Directory handed to AppletStoreServer, so records written after setUp, as several tests do,
     * are still picked up by later launches.
     */
    private val root = File(app.cacheDir, "store")
    private lateinit var server: AppletStoreServer
    private lateinit var store: FinStoreConfig

    /**
     * Writes one sequence of an applet: app.json holds the given metadata, and package.zip holds
     * an index.html whose body is "<p>id sequence</p>". That body is the text the page assertions
     * compare against, for example record("demo", 1, ...) gives "<p>demo 1</p>".
     */
    private fun record(id: String, sequence: Int, json: String) {
        // mkdirs creates applets/id/sequence first, since writeText does not create missing parent
        // directories.
        File(root, "applets/$id/$sequence/app.json").apply { parentFile!!.mkdirs() }.writeText(json)
        zip(File(root, "applets/$id/$sequence/package.zip"), "index.html" to "<p>$id $sequence</p>")
    }

    @Before
    fun setUp() {
        // demo gets one sequence per launch type: 1 is a release applet in group g1 that needs
        // certificates, 2 is a trial and 3 is a development build.
        record("demo", 1, """{"name":"Demo","projectType":"applet","groupId":"g1","isNeedCrt":true}""")
        record("demo", 2, """{"name":"Demo trial","projectType":"offlineWeb","appletType":"trial"}""")
        record("demo", 3, """{"name":"Demo dev","projectType":"offlineWeb","appletType":"development"}""")
        record("gray", 1, """{"name":"Gray","projectType":"offlineWeb"}""")
        // Sequence 2 of gray is in gray release with a rule on xUserId u1;
        // infoFetchPlainEncryptedByVersionGrayAndLocal expects this sequence when the caller
        // passes that rule.
        record("gray", 2, """{"name":"Gray 2","projectType":"offlineWeb","inGrayRelease":true,"grayRules":{"xUserId":"u1"}}""")
        // Framework version 1.0; the first test checks that it ends up unpacked under
        // filesDir/framework/1.0.
        zip(File(root, "framework/1.0.zip"), "service.js" to "")
        // One certificate entry for group g1, which the first test waits to see stored.
        File(root, "groups/g1.json").apply { parentFile!!.mkdirs() }.writeText("""[{"domain":"example.com","crt":"${SdkCoreHolder.core.encodeContentBySM("pem")}"}]""")
        server = AppletStoreServer(root, "secret").start()
        // The store shares the server's sdk secret; a config with any other secret gets "sign
        // invalid" back, as the relaunch test shows.
        store = FinStoreConfig(storeName = "test", apiServer = server.url, sdkSecret = "secret")
        FinAppClient.init(app, FinAppConfig().apply { finStoreConfigs = listOf(store) }, null)
        bindMainProcessService()
    }

    @After
    fun tearDown() = server.close()

    /**
     * Starts an applet by id with the launch type parsed from its name (release by default), then
     * opens the activity the start call queued on the shadow application. The last line resolves
     * to the imported TestApplets.open, as do the calls that pass a FinAppInfo.
     */
    private fun open(appId: String, type: String = "release"): FinAppHomeActivity {
        FinAppClient.appletApiManager.startApplet(app, IFinAppletRequest.fromAppId(appId).apply {
            appType = com.syvonix.lib.applet.modules.store.FinAppletType.parse(type)
        })
        return open(shadowOf(app).nextStartedActivity)
    }

    /**
     * Waits for the host to have a current page, then returns the data last given to
     * loadDataWithBaseURL on that page's WebView, which is the applet's index.html.
     */
    private fun pageHtml(activity: FinAppHomeActivity): String {
        waitFor { activity.getAppHost().currentPage() != null }
        return web(activity.getAppHost().currentPage()!!.pageCore.pageWebView).lastLoadDataWithBaseURL.data
    }

    /**
     * Reads the text only once the failure view is VISIBLE, so it returns the final message rather
     * than an empty one.
     */
    private fun failure(activity: FinAppHomeActivity): String {
        val text = activity.findViewById<TextView>(R.id.fin_applet_failure_layout)
        waitFor { text.visibility == View.VISIBLE }
        return text.text.toString()
    }

    @Test
    fun launchByIdLoadsInfoFrameworkCertificatesAndPackage() {
        assertEquals("<p>demo 1</p>", pageHtml(open("demo")))
        assertEquals("Demo", StoreDatabase.getInstance(app).appletStore.getById("demo")!!.name)
        assertTrue(File(app.filesDir, "framework/1.0/service.js").exists())
        waitFor { StoreDatabase.getInstance(app).getDomainCrtStore("g1").getListById("g1")?.size == 1 }
    }

    @Test
    fun eachLaunchTypeFetchesItsOwnRecord() {
        assertEquals("<p>demo 2</p>", pageHtml(open("demo", "trial")))
        assertEquals("<p>demo 3</p>", pageHtml(open("demo", "development")))
    }

    @Test
    fun launchErrorsReachTheErrorScreen() {
        // An unknown id gives a fixed prefix, a newline, and then the server's message.
        assertTrue(failure(open("nope")).startsWith("Failed to get the applet info\napplet not found: nope"))

        // Overwriting the framework zip with plain text breaks the framework step. The FinAppInfo
        // below points at the local demo package, so the expected text is the framework error
        // alone.
        File(root, "framework/1.0.zip").writeText("not a zip")
        val info = FinAppInfo().apply { appId = "demo"; projectType = "applet"; appPath = File(root, "applets/demo/1/package.zip").path; finStoreConfig = store }
        assertEquals("Failed to download the framework", failure(open(info)))
    }

    @Test
    fun portraitRecordLocksPortrait() {
        record("port", 1, """{"name":"Port","projectType":"offlineWeb","deviceOrientation":"portrait"}""")
        val activity = open("port")
        // Called only to wait until the page has loaded before reading the orientation.
        pageHtml(activity)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
    }

    /**
     * Builds a local-interface request from the server url and id, with no launch type.
     */
    private fun openLocal(appId: String): FinAppHomeActivity {
        FinAppClient.appletApiManager.startApplet(app, IFinAppletRequest.fromLocalInterface(server.url, appId))
        return open(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun localInterfaceRequestOpensWhatTheHandlerGives() {
        // Only a package is written for loc, under sequence 0, with no app.json; the info comes
        // from LocalHandler.
        zip(File(root, "applets/loc/0/package.zip"), "index.html" to "<p>loc</p>")
        // Re-initialising with a handler class name lets the local request open; the second init
        // without one makes the next request fail with the fixed message.
        FinAppClient.init(app, FinAppConfig().apply { finStoreConfigs = listOf(store); localInterfaceAppletHandlerClass = LocalHandler::class.java.name }, null)
        assertEquals("<p>loc</p>", pageHtml(openLocal("loc")))
        FinAppClient.init(app, FinAppConfig().apply { finStoreConfigs = listOf(store) }, null)
        assertEquals("No local-interface applet handler is configured", failure(openLocal("other")))
    }

    @Test
    fun reviewLaunchOfAVersionOnAnEncryptedStoreWithNoUser() {
        // A review launch of sequence 2 through a store with encryptServerData set and no user id
        // still shows the trial record.
        val encrypted = FinStoreConfig(storeName = "test", apiServer = server.url, sdkSecret = "secret", encryptServerData = true)
        assertEquals("<p>demo 2</p>", pageHtml(open(FinAppInfo().apply { appId = "demo"; codeId = "demo"; appType = "review"; sequence = 2; finStoreConfig = encrypted })))
    }

    @Test
    fun storedAppletRelaunchesThroughTheStoresHashCheck() {
        record("upd", 1, """{"name":"Upd","projectType":"offlineWeb"}""")
        assertEquals("<p>upd 1</p>", pageHtml(open("upd")))
        // Sets the stored package's modification time to 0. After an unchanged relaunch the time
        // is still 0, which shows the file was not written again.
        val stored = File(StoreDatabase.getInstance(app).appletStore.getById("upd")!!.path!!).apply { setLastModified(0) }
        assertEquals("<p>upd 1</p>", pageHtml(open("upd")))
        assertEquals(0, stored.lastModified())

        // A new sequence on the server replaces the stored package on the next launch.
        record("upd", 2, """{"name":"Upd","projectType":"offlineWeb"}""")
        assertEquals("<p>upd 2</p>", pageHtml(open("upd")))

        val wrong = FinStoreConfig(storeName = "test", apiServer = server.url, sdkSecret = "wrong")
        assertEquals("Failed to get the applet info\nsign invalid", failure(open(FinAppInfo().apply { appId = "upd"; codeId = "upd"; finStoreConfig = wrong })))
    }

    @Test
    fun gameAppletGetsItsServiceAndCanvas() {
        // A game project gets a pooled view placed directly in the content layout and no page
        // view, checked once the applet loader reports loaded.
        record("game", 1, """{"name":"Game","projectType":"game"}""")
        val activity = open("game")
        waitFor { activity.getAppHost().getAppletLoader().isLoaded() }
        assertTrue(FinAppViews.getPool(activity).getView().parent === activity.getAppHost().getContentLayout())
        assertNull(activity.getAppHost().pageView)
    }

    /**
     * Runs one fetcher call and blocks on a latch until either callback fires. It returns the
     * FinApplet or ApiError for the caller to cast, and the assertion fails if nothing arrives
     * within 5 seconds.
     */
    private fun fetch(fetcher: AppletInfoFetcher, call: ((FinApplet) -> Unit, (ApiError) -> Unit) -> Unit): Any {
        var result: Any? = null
        val done = CountDownLatch(1)
        call({ result = it; done.countDown() }, { result = it; done.countDown() })
        assertTrue(done.await(5, TimeUnit.SECONDS))
        return result!!
    }

    @Test
    fun infoFetchPlainEncryptedByVersionGrayAndLocal() {
        // User id u1 matches the gray rule below; the handler class serves the local lookup at the
        // end.
        val config = FinAppConfig().apply { setUserId("u1"); localInterfaceAppletHandlerClass = LocalHandler::class.java.name }
        val plain = AppletInfoFetcher(app, config, store)
        val encrypted = AppletInfoFetcher(app, config, FinStoreConfig(apiServer = server.url, sdkSecret = "secret", encryptServerData = true))
        // The same three lookups must give the same answers with plain and encrypted server data.
        for (fetcher in listOf(plain, encrypted)) {
            assertEquals("Demo", (fetch(fetcher) { ok, err -> fetcher.loadAppletByCode(false, false, "demo", null, "release", "", null, ok, err) } as FinApplet).name)
            assertEquals("Demo trial", (fetch(fetcher) { ok, err -> fetcher.loadAppletVersion(false, false, false, "demo", "review", 2, null, null, null, null, ok, err) } as FinApplet).name)
            val gray = listOf(GrayAppletVersionConfig("xUserId", "u1"))
            // Passing the xUserId=u1 rule selects gray sequence 2 instead of 1.
            assertEquals(2, (fetch(fetcher) { ok, err -> fetcher.loadAppletVersion(false, false, false, "gray", "release", null, null, gray, null, null, ok, err) } as FinApplet).sequence)
        }
        // With the third flag true and an empty type, the answer comes from LocalHandler, so the
        // name is "Local".
        assertEquals("Local", (fetch(plain) { ok, err -> plain.loadAppletVersion(false, false, true, "loc", "", null, null, null, null, null, ok, err) } as FinApplet).name)

        // Sends a signed encrypted info request directly, with uuid "mine", and runs it
        // synchronously with execute(). The reply is handed to an EncryptedAppCallback built with
        // "other", and the test expects error code 12006 rather than an applet.
        val reply = RestClient.getEncryptedService().getAppletInfoEncrypted(gSon.toJson(store), "d", null, null,
            AppletInfoReq(server.url, "demo", listOf(), listOf(), "release").also { it.uuid = "mine"; it.generateSign("secret", "MD5") })
        assertEquals(12006, (fetch(encrypted) { ok, err ->
            encrypted.EncryptedAppCallback("other", "release", err, null, false, false, null, ok, "demo", "").onResponse(reply, reply.execute())
        } as ApiError).errorCode)
    }

    /**
     * Created from its class name in FinAppConfig; it always succeeds with the requested id and
     * the name "Local".
     */
    class LocalHandler : ILocalInterfaceAppletHandler {
        override fun getAppletInfo(application: android.app.Application, request: IFinAppletRequest, callback: FinCallback<FetchAppletInfo>) {
            callback.onSuccess(FetchAppletInfo(request.appId, "Local"))
        }
    }

    @Test
    fun parallelGetterFetchesInfoFrameworkAndPackageTogether() {
        // Opens a trial launch only to obtain a loaded host for the loaders below.
        val host = open("demo", "trial").getAppHost()
        pageHtml(host.activity)
        val fetcher = AppletInfoFetcher(app, FinAppConfig(), store)
        // Each getter counts down the latch it is given on both success and failure, so
        // ParallelGetter is not left waiting on a task that failed.
        ParallelGetter(host).setInfoTask(object : ParallelGetter.AppletInfoTask<FinApplet, ApiError>() {
            override fun execute(onSuccess: (FinApplet) -> Unit, onFailure: (ApiError) -> Unit) =
                fetcher.loadAppletByCode(false, false, "demo", null, "release", "", null, onSuccess, onFailure)
        }).setFrameworkGetter(object : ParallelGetter.FrameworkGetter<FinApplet>() {
            // The version argument is "1", yet the listener expects the served framework's version
            // "1.0".
            override fun fetch(params: FinApplet, frameworkCallback: ParallelGetter.FrameworkCallback, cd: CountDownLatch) =
                FrameworkLoader(host).load(params, "1", true, { frameworkCallback.onSuccess(CallbackResult(it, null)); cd.countDown() },
                    { msg, code -> frameworkCallback.onFailure(CallbackResult(null, ApiError.withError(msg, code))); cd.countDown() })
        }).setDownloadTask(object : ParallelGetter.DownloadAppletTask() {
            override fun downloadApplet(params: FinApplet, appletDownloadResult: ParallelGetter.AppletDownloadListener, cd: CountDownLatch) =
                PackageDownloader(host).download(false, params, null, object : FinSimpleCallback<File>() {
                    override fun onSuccess(data: File) = appletDownloadResult.onResult(CallbackResult(ParallelGetter.AppletStats(false, data), null)).also { cd.countDown() }
                    // A download error only releases the latch and reports no result.
                    override fun onError(errorCode: Int, errorMsg: String?) = cd.countDown()
                })
        }).start(object : ParallelGetter.GetAppletListener {
            override fun onSuccess(applet: FinApplet, frameworkInfo: FrameworkInfo?, stats: ParallelGetter.AppletStats) {
                assertEquals("1.0", frameworkInfo?.version)
                statsOf = stats
            }
            override fun onFrameworkError(error: ApiError) = Unit
            override fun onDownloadError(error: ApiError) = Unit
        })
        waitFor { statsOf != null }
        // The downloaded package is named id-sequence, so demo sequence 1 gives "demo-1.zip".
        assertTrue(statsOf!!.file!!.name == "demo-1.zip")
    }

    /**
     * Written from the listener and polled by the test; JUnit creates a new instance for each
     * test, so it starts null every time.
     */
    private var statsOf: ParallelGetter.AppletStats? = null

    @Test
    fun parallelGetterReportsAFailedInfoRequest() {
        val host = open("demo", "trial").getAppHost()
        var failure: ApiError? = null
        ParallelGetter(host).setInfoTask(object : ParallelGetter.AppletInfoTask<FinApplet, ApiError>() {
            // The info task fails at once with code 12001; no framework getter is set, and the
            // download task only releases its latch.
            override fun execute(onSuccess: (FinApplet) -> Unit, onFailure: (ApiError) -> Unit) = onFailure(ApiError.withError("offline", 12001))
        }).setDownloadTask(object : ParallelGetter.DownloadAppletTask() {
            override fun downloadApplet(params: FinApplet, appletDownloadResult: ParallelGetter.AppletDownloadListener, cd: CountDownLatch) = cd.countDown()
        }).start(object : ParallelGetter.GetAppletListener {
            override fun onSuccess(applet: FinApplet, frameworkInfo: FrameworkInfo?, stats: ParallelGetter.AppletStats) = Unit
            override fun onFrameworkError(error: ApiError) = Unit
            // The failed info request is expected to reach onDownloadError, carrying the original
            // code.
            override fun onDownloadError(error: ApiError) {
                failure = error
            }
        })
        waitFor { failure != null }
        assertEquals(12001, failure!!.errorCode)
    }
}
