package com.syvonix.lib.applet.api.file

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.util.Base64
import com.syvonix.lib.applet.TestApplets.app
import com.syvonix.lib.applet.TestApplets.bindMainProcessService
import com.syvonix.lib.applet.TestApplets.bridge
import com.syvonix.lib.applet.TestApplets.call
import com.syvonix.lib.applet.TestApplets.callSync
import com.syvonix.lib.applet.TestApplets.idle
import com.syvonix.lib.applet.TestApplets.offlineApplet
import com.syvonix.lib.applet.TestApplets.open
import com.syvonix.lib.applet.TestApplets.web
import com.syvonix.lib.applet.TestApplets.zip
import com.syvonix.lib.applet.appletdir.AppletTempDirProvider
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.host.AppHost
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class FileApisTest {

    private lateinit var activity: FinAppHomeActivity
    private lateinit var host: AppHost

    @Before
    fun setUp() {
        bindMainProcessService()
        FinAppClient.init(app, FinAppConfig(), null)
        activity = open(offlineApplet())
        host = activity.getAppHost()
    }

    private fun call(event: String, params: String = "{}") = call(host, event, params)

    private fun sync(event: String, params: String = "{}") = callSync(host, event, params)

    private fun errMsg(event: String, params: String = "{}") = call(event, params).getString("errMsg")

    private fun file(path: String) = File(host.appConfig.getLocalFileAbsolutePath(app, path))

    /**
     * Decodes only the first native buffer, which is where a single binary result is placed.
     */
    private fun buffer(answer: JSONObject) = String(Base64.decode(answer.getJSONArray("__nativeBuffers__").getJSONObject(0).getString("base64"), Base64.NO_WRAP))

    /**
     * Writes straight into the applet's temp directory, standing in for a temp file produced
     * earlier by another API.
     */
    private fun tempFile(name: String, text: String) =
        File(AppletTempDirProvider.createByAppConfig(app, host.appConfig).dirForWrite, name).apply { writeText(text) }

    /** Starts an API that opens a screen, answers the screen, and returns the started intent and the API's answer. */
    private fun withResult(event: String, params: String, resultCode: Int, data: Intent?): Pair<Intent, JSONObject> {
        // The callback id "screen" keeps this answer apart from the "cb" answers of call.
        bridge(host).invokeHandler(event, params, "screen")
        idle()
        // Takes the intent the API started for a result, and fails if no activity was started.
        val started = shadowOf(activity).nextStartedActivityForResult.intent
        // Delivers the result to the activity as if the started screen had finished.
        shadowOf(activity).receiveResult(started, resultCode, data)
        idle()
        val script = web(host.appService).lastEvaluatedJavascript.orEmpty()
        assertTrue(script, script.startsWith("ServiceJSBridge.invokeCallbackHandler(\"screen\", "))
        return started to JSONObject(script.substringAfter(", ").removeSuffix(")"))
    }

    @Test
    fun userFilesInTheirEncodings() {
        // Without an encoding, the text is written as UTF-8.
        assertEquals("writeFile:ok", errMsg("writeFile", """{"filePath":"finfile://usr/a.txt","data":"héllo"}"""))
        // Hex "2121" appends two '!' characters, giving "héllo!!".
        assertEquals("appendFileSync:ok", sync("appendFileSync", """{"filePath":"finfile://usr/a.txt","data":"2121","encoding":"hex"}""").getString("errMsg"))
        assertEquals("héllo!!", file("finfile://usr/a.txt").readText())
        assertEquals("héllo!!", call("readFile", """{"filePath":"finfile://usr/a.txt","encoding":"utf8"}""").getString("data"))
        // The same bytes come back in base64 form.
        assertEquals("aMOpbGxvISE=", sync("readFileSync", """{"filePath":"finfile://usr/a.txt","encoding":"base64"}""").getString("data"))
        // é takes bytes 1 and 2, so 2 bytes from position 3 are "ll", or "6c6c" in hex.
        assertEquals("6c6c", call("readFile", """{"filePath":"finfile://usr/a.txt","encoding":"hex","position":3,"length":2}""").getString("data"))
        // With no encoding, the bytes come back as a native buffer instead of data.
        assertEquals("héllo!!", buffer(call("readFile", """{"filePath":"finfile://usr/a.txt"}""")))

        val bytes = Base64.encodeToString("raw".toByteArray(), Base64.NO_WRAP)
        // Binary input is given as a native buffer whose key names the data parameter.
        assertEquals("writeFileSync:ok", sync("writeFileSync", """{"filePath":"finfile://usr/b.bin","__nativeBuffers__":[{"key":"data","base64":"$bytes"}]}""").getString("errMsg"))
        assertEquals("raw", file("finfile://usr/b.bin").readText())
        // A plain path reads the index.html packed into the applet.
        assertEquals("<p/>", call("readFile", """{"filePath":"index.html","encoding":"utf8"}""").getString("data"))
    }

    @Test
    fun directoriesAndPathOperations() {
        // recursive creates d and e together.
        assertEquals("mkdirSync:ok", sync("mkdirSync", """{"dirPath":"finfile://usr/d/e","recursive":true}""").getString("errMsg"))
        call("writeFile", """{"filePath":"finfile://usr/d/x.txt","data":"x"}""")
        assertEquals("rename:ok", errMsg("rename", """{"oldPath":"finfile://usr/d/x.txt","newPath":"finfile://usr/d/y.txt"}"""))
        assertEquals("copyFileSync:ok", sync("copyFileSync", """{"srcPath":"finfile://usr/d/y.txt","destPath":"finfile://usr/d/e/z.txt"}""").getString("errMsg"))
        // Only e and y.txt remain in d, since x.txt was renamed and z.txt went into e.
        assertEquals("""["e","y.txt"]""", call("readdir", """{"dirPath":"finfile://usr/d"}""").getJSONArray("files").toString())
        assertEquals("access:ok", errMsg("access", """{"path":"finfile://usr/d/e/z.txt"}"""))
        val info = call("getFileInfo", """{"filePath":"finfile://usr/d/y.txt"}""")
        // The digest is fixed for the one-byte content "x".
        assertEquals("9dd4e461268c8034f5c8564e155c67a6", info.getString("digest"))
        assertEquals(1, info.getInt("size"))
        assertEquals(true, call("stat", """{"path":"finfile://usr/d"}""").getJSONObject("stats").getBoolean("isDirectory"))
        // A recursive stat keys entries by their path relative to the directory, such as /e/z.txt.
        assertEquals(1, sync("statSync", """{"path":"finfile://usr/d","recursive":true}""").getJSONObject("stats").getJSONObject("/e/z.txt").getInt("size"))

        assertEquals("unlinkSync:ok", sync("unlinkSync", """{"filePath":"finfile://usr/d/y.txt"}""").getString("errMsg"))
        // A non-recursive rmdir refuses a directory that still holds e.
        assertEquals("rmdir:fail directory not empty, rmdir finfile://usr/d", errMsg("rmdir", """{"dirPath":"finfile://usr/d"}"""))
        // recursive removes the directory together with what is in it.
        assertEquals("rmdirSync:ok", sync("rmdirSync", """{"dirPath":"finfile://usr/d","recursive":true}""").getString("errMsg"))
        assertFalse(file("finfile://usr/d").exists())
    }

    @Test
    fun errorsInTheMiniProgramWording() {
        // Failures name the API, a reason and the operation with the path exactly as given.
        assertEquals("readFile:fail no such file or directory, open finfile://usr/none", errMsg("readFile", """{"filePath":"finfile://usr/none"}"""))
        assertEquals("access:fail no such file or directory, access finfile://usr/none", errMsg("access", """{"path":"finfile://usr/none"}"""))
        assertEquals("writeFileSync:fail no such file or directory, open finfile://usr/no/a.txt",
            sync("writeFileSync", """{"filePath":"finfile://usr/no/a.txt","data":"x"}""").getString("errMsg"))
        // A tmp_ path cannot be written through writeFile.
        assertEquals("writeFile:fail permission denied, open finfile://tmp_a.txt", errMsg("writeFile", """{"filePath":"finfile://tmp_a.txt","data":"x"}"""))
        // ".." that leaves usr is refused rather than resolved.
        assertEquals("writeFile:fail permission denied, open finfile://usr/../x", errMsg("writeFile", """{"filePath":"finfile://usr/../x","data":"x"}"""))
        // Package files cannot be removed.
        assertEquals("unlink:fail permission denied, unlink index.html", errMsg("unlink", """{"filePath":"index.html"}"""))
        // A path climbing out of the package is refused even for reading.
        assertEquals("readFile:fail permission denied, open ../demo.zip", errMsg("readFile", """{"filePath":"../demo.zip"}"""))
        call("mkdir", """{"dirPath":"finfile://usr/d"}""")
        assertEquals("mkdir:fail file already exists, mkdir finfile://usr/d", errMsg("mkdir", """{"dirPath":"finfile://usr/d"}"""))
        // 99 was never opened, so it is a bad descriptor.
        assertEquals("read:fail bad file descriptor", errMsg("read", """{"fd":"99"}"""))
    }

    @Test
    fun savedFilesComeFromTempFiles() {
        tempFile("tmp_1.txt", "one")
        // Without a target, a tmp_ file is saved under a store_ name.
        val saved = call("saveFile", """{"tempFilePath":"finfile://tmp_1.txt"}""").getString("savedFilePath")
        assertEquals("finfile://store_1.txt", saved)
        assertEquals("one", file(saved).readText())
        tempFile("tmp_2.txt", "two")
        // With a target, the file moves there and its temp copy is gone.
        assertEquals("finfile://usr/2.txt", sync("saveFileSync", """{"tempFilePath":"finfile://tmp_2.txt","filePath":"finfile://usr/2.txt"}""").getString("savedFilePath"))
        assertFalse(file("finfile://tmp_2.txt").exists())

        // Only store_ files are listed, so usr/2.txt is absent and the list has one entry.
        val list = call("getSavedFileList").getJSONArray("fileList")
        assertEquals(1, list.length())
        assertEquals(saved, list.getJSONObject(0).getString("filePath"))
        // The saved file holds "one", which is 3 bytes.
        assertEquals(3, call("getSavedFileInfo", """{"filePath":"$saved"}""").getInt("size"))
        assertEquals("removeSavedFile:ok", errMsg("removeSavedFile", """{"filePath":"$saved"}"""))
        // A removed saved file reports no such file.
        assertEquals("getSavedFileInfo:fail no such file or directory, getSavedFileInfo $saved", errMsg("getSavedFileInfo", """{"filePath":"$saved"}"""))
        // Only temp files can be saved, so a usr path is refused.
        assertEquals("saveFile:fail permission denied, saveFile finfile://usr/2.txt", errMsg("saveFile", """{"tempFilePath":"finfile://usr/2.txt"}"""))
    }

    @Test
    fun zipArchivesUnpackIntoUserFiles() {
        // Creates the archive at the real path behind usr/a.zip.
        zip(file("finfile://usr/a.zip"), "dir/one.txt" to "1", "two.txt" to "22")
        assertEquals("unzip:ok", errMsg("unzip", """{"zipFilePath":"finfile://usr/a.zip","targetPath":"finfile://usr/out"}"""))
        // Entry directories are recreated under the target.
        assertEquals("1", file("finfile://usr/out/dir/one.txt").readText())
        // A tmp_ target is refused.
        assertEquals("unzip:fail permission denied, unzip finfile://tmp_out", errMsg("unzip", """{"zipFilePath":"finfile://usr/a.zip","targetPath":"finfile://tmp_out"}"""))

        // Each requested entry gets its own result, and a missing one reports an errMsg instead of
        // failing the whole call.
        val entries = call("readZipEntry", """{"filePath":"finfile://usr/a.zip","entries":[{"path":"two.txt","encoding":"utf8"},{"path":"none"}]}""").getJSONObject("entries")
        assertEquals("22", entries.getJSONObject("two.txt").getString("data"))
        assertEquals("readZipEntry:fail no such file or directory, none", entries.getJSONObject("none").getString("errMsg"))
        // Without an entries list every entry is returned, and those with no encoding come back as
        // buffers.
        assertEquals("1", buffer(call("readZipEntry", """{"filePath":"finfile://usr/a.zip"}""").getJSONObject("entries").getJSONObject("dir/one.txt")))
    }

    @Test
    fun descriptorsReadWriteAndTruncate() {
        // w+ creates the file for reading and writing.
        val fd = sync("openSync", """{"filePath":"finfile://usr/f.txt","flag":"w+"}""").getString("fd")
        assertEquals(5, sync("writeSync", """{"fd":"$fd","data":"hello"}""").getInt("bytesWritten"))
        // From position 1, 3 bytes of "hello" are "ell".
        val read = call("read", """{"fd":"$fd","position":1,"length":3}""")
        assertEquals(3, read.getInt("bytesRead"))
        assertEquals("ell", buffer(read))
        // Truncating to 4 leaves "hell", which fstat reports as size 4.
        assertEquals("ftruncate:ok", errMsg("ftruncate", """{"fd":"$fd","length":4}"""))
        assertEquals(4, call("fstat", """{"fd":"$fd"}""").getJSONObject("stats").getInt("size"))
        assertEquals("closeSync:ok", sync("closeSync", """{"fd":"$fd"}""").getString("errMsg"))
        // A closed descriptor can no longer be written.
        assertEquals("write:fail bad file descriptor", errMsg("write", """{"fd":"$fd","data":"x"}"""))

        // Truncating to 2 leaves "he".
        assertEquals("truncateSync:ok", sync("truncateSync", """{"filePath":"finfile://usr/f.txt","length":2}""").getString("errMsg"))
        val append = call("open", """{"filePath":"finfile://usr/f.txt","flag":"a"}""").getString("fd")
        // In append mode the write goes to the end despite position 0, giving "he!".
        call("write", """{"fd":"$append","data":"!","position":0}""")
        // A descriptor opened with "a" cannot be read.
        assertEquals("read:fail bad file descriptor", errMsg("read", """{"fd":"$append"}"""))
        assertEquals("he!", file("finfile://usr/f.txt").readText())
        // Without a flag, opening a missing file fails.
        assertEquals("open:fail no such file or directory, open finfile://usr/none", errMsg("open", """{"filePath":"finfile://usr/none"}"""))
        // Opening a package file for writing is refused.
        assertEquals("open:fail permission denied, open index.html", errMsg("open", """{"filePath":"index.html","flag":"r+"}"""))
    }

    @Test
    fun base64DocumentsAndChosenFiles() {
        call("writeFile", """{"filePath":"finfile://usr/doc.pdf","data":"pdf"}""")
        // "pdf" encodes as "cGRm".
        assertEquals("cGRm", call("fileToBase64", """{"filePath":"finfile://usr/doc.pdf"}""").getString("data"))

        // The viewer is cancelled, yet the API is expected to answer ok.
        val (viewer, opened) = withResult("openDocument", """{"filePath":"finfile://usr/doc.pdf"}""", Activity.RESULT_CANCELED, null)
        assertEquals(Intent.ACTION_VIEW, viewer.action)
        // The viewer gets the absolute path of the file on disk.
        assertEquals(file("finfile://usr/doc.pdf").path, viewer.data!!.path)
        assertEquals("openDocument:ok", opened.getString("errMsg"))
        assertEquals("openDocument:fail no such file or directory, open finfile://usr/none", errMsg("openDocument", """{"filePath":"finfile://usr/none"}"""))

        val picked = File(app.cacheDir, "picked.txt").apply { writeText("chosen") }
        // The picker returns a file URI for a file outside the applet's directories.
        val (picker, chosen) = withResult("chooseFile", """{"count":1}""", Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        assertEquals(Intent.ACTION_GET_CONTENT, picker.action)
        val temp = chosen.getJSONArray("tempFiles").getJSONObject(0)
        assertEquals("picked.txt", temp.getString("name"))
        // The returned temp path is readable through readFile.
        assertEquals("chosen", call("readFile", """{"filePath":"${temp.getString("path")}","encoding":"utf8"}""").getString("data"))
        // A cancelled picker fails with cancel.
        assertEquals("chooseFile:fail cancel", withResult("chooseFile", "{}", Activity.RESULT_CANCELED, null).second.getString("errMsg"))
    }
}
