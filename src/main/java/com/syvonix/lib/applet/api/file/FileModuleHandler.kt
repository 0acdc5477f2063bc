package com.syvonix.lib.applet.api.file

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.OpenableColumns
import android.util.Base64
import android.webkit.MimeTypeMap
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.security.MessageDigest
import java.util.zip.ZipFile

/**
 * Path and saved-file events over [AppletFiles]; a sync event answers the JSON text, an async one
 * through its callback.
 */
class FileModuleHandler(private val context: Context, host: Host) {

    private val files = AppletFiles(context, host)

    /**
     * Shared by chooseFile and openDocument; a second call before the first result arrives
     * replaces it.
     */
    private var pendingEvent = ""

    /**
     * How many picked documents onActivityResult keeps.
     */
    private var chooseCount = 1

    fun writeFileSync(event: String, param: JSONObject) = sync(event, param)

    fun readFileSync(event: String, param: JSONObject) = sync(event, param)

    fun accessSync(event: String, param: JSONObject) = sync(event, param)

    fun appendFileSync(event: String, param: JSONObject) = sync(event, param)

    fun mkdirSync(event: String, param: JSONObject) = sync(event, param)

    fun rmdirSync(event: String, param: JSONObject) = sync(event, param)

    fun renameSync(event: String, param: JSONObject) = sync(event, param)

    fun copyFileSync(event: String, param: JSONObject) = sync(event, param)

    fun readdirSync(event: String, param: JSONObject) = sync(event, param)

    fun saveFileSync(event: String, param: JSONObject) = sync(event, param)

    fun unlinkSync(event: String, param: JSONObject) = sync(event, param)

    fun saveFile(event: String, param: JSONObject, callback: ICallback) = async(event, param, callback)

    fun removeSavedFile(event: String, param: JSONObject, callback: ICallback) = async(event, param, callback)

    fun getFileInfo(event: String, param: JSONObject, callback: ICallback) = async(event, param, callback)

    fun writeFile(event: String, param: JSONObject, callback: ICallback) = async(event, param, callback)

    fun readFile(event: String, param: JSONObject, callback: ICallback) = async(event, param, callback)

    fun access(event: String, param: JSONObject, callback: ICallback) = async(event, param, callback)

    fun appendFile(event: String, param: JSONObject, callback: ICallback) = async(event, param, callback)

    fun mkdir(event: String, param: JSONObject, callback: ICallback) = async(event, param, callback)

    fun rmdir(event: String, param: JSONObject, callback: ICallback) = async(event, param, callback)

    fun rename(event: String, param: JSONObject, callback: ICallback) = async(event, param, callback)

    fun copyFile(event: String, param: JSONObject, callback: ICallback) = async(event, param, callback)

    fun readdir(event: String, param: JSONObject, callback: ICallback) = async(event, param, callback)

    fun readZipEntry(event: String, param: JSONObject, callback: ICallback) = async(event, param, callback)

    fun unlink(event: String, param: JSONObject, callback: ICallback) = async(event, param, callback)

    fun unzip(event: String, param: JSONObject, callback: ICallback) = async(event, param, callback)

    /**
     * These entries take no event argument, so their errMsg uses the fixed name, such as
     * "getSavedFileList:ok".
     */
    fun getSavedFileList(callback: ICallback) = async("getSavedFileList", JSONObject(), callback)

    fun getSavedFileInfo(param: JSONObject, callback: ICallback) = async("getSavedFileInfo", param, callback)

    fun fileToBase64(param: JSONObject, callback: ICallback) = async("fileToBase64", param, callback)

    fun openDocument(param: JSONObject, callback: ICallback) {
        val result = fsResult("openDocument") {
            val file = files.existing("open", param.optString("filePath"))
            val type = param.optString("fileType").ifEmpty { file.extension }
            pendingEvent = "openDocument"
            callback.startActivity(Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.fromFile(file), MimeTypeMap.getSingleton().getMimeTypeFromExtension(type.lowercase()) ?: "*/*")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
            null
        }
        // On success nothing is answered here; onActivityResult answers when the viewer returns.
        if (!result.getString("errMsg").endsWith(":ok")) callback.onFail(result)
    }

    fun chooseFile(event: String, param: JSONObject, callback: ICallback) {
        pendingEvent = event
        // A count of 0 or less becomes 1.
        chooseCount = param.optInt("count", 1).coerceAtLeast(1)
        val type = when (param.optString("type")) {
            "image" -> "image/*"
            "video" -> "video/*"
            else -> "*/*"
        }
        // Multiple selection is requested only when more than one document may be kept.
        callback.startActivity(Intent(Intent.ACTION_GET_CONTENT).setType(type).addCategory(Intent.CATEGORY_OPENABLE)
            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, chooseCount > 1))
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?, callback: ICallback) {
        // openDocument is answered with success and no result, whatever the result code.
        if (pendingEvent == "openDocument") return callback.onSuccess(null)
        // A cancelled or empty result fails with the recorded event, for example "chooseFile:fail
        // cancel".
        if (resultCode != Activity.RESULT_OK || intent == null) return callback.onFail(apiFail(pendingEvent, "cancel"))
        val clip = intent.clipData
        // Several picks arrive in clipData and a single one in data; with neither, the list is
        // empty and tempFiles is [].
        val uris = if (clip != null) (0 until clip.itemCount).map { clip.getItemAt(it).uri } else listOfNotNull(intent.data)
        // Picks beyond chooseCount are dropped; one failed copy fails the whole answer.
        callback.answer(fsResult(pendingEvent) { JSONObject().put("tempFiles", JSONArray(uris.take(chooseCount).map(::copyToTemp))) })
    }

    private fun copyToTemp(uri: Uri): JSONObject {
        val resolver = context.contentResolver
        val name = resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { if (it.moveToFirst()) it.getString(0) else null } ?: uri.lastPathSegment.orEmpty()
        // A pick named "photo.jpg" becomes "tmp_<nanoTime>.jpg"; a name without a dot gets no
        // extension.
        val file = File(files.tmpDir, "tmp_${System.nanoTime()}" + (if ('.' in name) "." + name.substringAfterLast('.') else ""))
        // A null stream throws here, and fsResult turns that into a fail.
        resolver.openInputStream(uri)!!.use { input -> file.outputStream().use { input.copyTo(it) } }
        // Only image and video keep their MIME family; anything else is "file".
        val type = resolver.getType(uri)?.substringBefore('/')?.takeIf { it == "image" || it == "video" } ?: "file"
        return JSONObject().put("path", "finfile://${file.name}").put("size", file.length()).put("name", name)
            .put("type", type).put("time", System.currentTimeMillis() / 1000)
    }

    private fun sync(event: String, param: JSONObject) = fsResult(event) { run(event.removeSuffix("Sync"), param) }.toString()

    private fun async(event: String, param: JSONObject, callback: ICallback) = callback.answer(fsResult(event) { run(event, param) })

    private fun run(name: String, param: JSONObject): JSONObject? {
        // Each event reads its path from its own key; rename, for example, uses oldPath, and every
        // unlisted event uses filePath.
        val path = param.optString(when (name) {
            "access" -> "path"
            "mkdir", "rmdir", "readdir" -> "dirPath"
            "rename" -> "oldPath"
            "copyFile" -> "srcPath"
            "unzip" -> "zipFilePath"
            "saveFile" -> "tempFilePath"
            else -> "filePath"
        })
        return when (name) {
            "access" -> null.also { files.existing("access", path) }
            "readFile" -> {
                val file = files.existing("open", path)
                if (file.isDirectory) fsError("illegal operation on a directory, open $path")
                val bytes = file.readBytes()
                // With 10 bytes, position 3 and length 4 read bytes 3 to 7; length 20 reads to the
                // end; no length reads to the end.
                val start = param.optInt("position").coerceIn(0, bytes.size)
                val end = if (param.has("length")) (start + param.optInt("length")).coerceIn(start, bytes.size) else bytes.size
                JSONObject().putBytes("data", bytes.copyOfRange(start, end), param.optString("encoding"))
            }
            "writeFile", "appendFile" -> {
                // Writing needs a usr path.
                val file = files.file("open", path, write = true)
                if (file.isDirectory) fsError("illegal operation on a directory, open $path")
                // The parent directory must exist; appendFile also needs an existing file, while
                // writeFile creates or replaces it.
                if (file.parentFile?.isDirectory != true || name == "appendFile" && !file.exists()) fsError("no such file or directory, open $path")
                if (name == "writeFile") file.writeBytes(bytesOf(param)) else file.appendBytes(bytesOf(param))
                null
            }
            "mkdir" -> {
                val dir = files.file("mkdir", path, write = true)
                if (dir.exists()) fsError("file already exists, mkdir $path")
                // Without recursive, mkdir fails when the parent is missing, and that is reported
                // as no such file; recursive creates every missing parent.
                if (!(if (param.optBoolean("recursive")) dir.mkdirs() else dir.mkdir())) fsError("no such file or directory, mkdir $path")
                null
            }
            "rmdir" -> {
                val dir = files.existing("rmdir", path, write = true)
                if (!dir.isDirectory) fsError("not a directory, rmdir $path")
                // A non-empty directory needs recursive; the removal then deletes everything under
                // it.
                if (!dir.list().isNullOrEmpty() && !param.optBoolean("recursive")) fsError("directory not empty, rmdir $path")
                dir.deleteRecursively()
                null
            }
            "readdir" -> {
                val dir = files.existing("readdir", path)
                // list() is null for a file that is not a directory; names come back sorted.
                JSONObject().put("files", JSONArray((dir.list() ?: fsError("not a directory, readdir $path")).sorted()))
            }
            "rename", "copyFile" -> {
                // rename needs a usr source, because it removes the old entry; copyFile may read
                // from any root.
                val source = files.existing(name, path, write = name == "rename")
                val targetPath = param.optString(if (name == "rename") "newPath" else "destPath")
                val target = files.file(name, targetPath, write = true)
                // The target's parent directory must already exist.
                if (target.parentFile?.isDirectory != true) fsError("no such file or directory, $name $targetPath")
                if (name == "rename") {
                    if (!source.renameTo(target)) fsError("operation not permitted, rename $path")
                } else {
                    // An existing target is overwritten.
                    source.copyTo(target, true)
                }
                null
            }
            "unlink" -> {
                val file = files.existing("unlink", path, write = true)
                if (file.isDirectory) fsError("operation not permitted, unlink $path")
                file.delete()
                null
            }
            "getFileInfo" -> {
                val file = files.existing("getFileInfo", path)
                // Only "sha1" selects SHA-1; any other value uses MD5. The digest is lowercase hex
                // of the whole file, read into memory.
                val digest = MessageDigest.getInstance(if (param.optString("digestAlgorithm") == "sha1") "SHA-1" else "MD5")
                JSONObject().put("size", file.length()).put("digest", digest.digest(file.readBytes()).joinToString("") { "%02x".format(it) })
            }
            "fileToBase64" -> JSONObject().put("data", Base64.encodeToString(files.existing("open", path).readBytes(), Base64.NO_WRAP))
            "saveFile" -> {
                // Files already under usr or in the store cannot be saved again.
                if (files.isUsr(path) || path.startsWith(AppletFiles.STORE)) fsError("permission denied, saveFile $path")
                val source = files.existing("saveFile", path)
                val filePath = param.optString("filePath")
                val target = if (filePath.isEmpty()) File(files.storeDir, "store_" + source.name.removePrefix("tmp_")) else files.file("saveFile", filePath, write = true)
                if (target.parentFile?.isDirectory != true) fsError("no such file or directory, saveFile $filePath")
                source.copyTo(target, true)
                // Only a temp source is deleted, because usr and store paths were refused above;
                // package files stay.
                if (path.startsWith("finfile://")) source.delete()
                JSONObject().put("savedFilePath", filePath.ifEmpty { "finfile://${target.name}" })
            }
            "getSavedFileList" -> JSONObject().put("fileList", JSONArray(files.storeDir.listFiles().orEmpty().sortedBy { it.name }.map {
                JSONObject().put("filePath", "finfile://${it.name}").put("size", it.length()).put("createTime", it.lastModified() / 1000)
            }))
            "getSavedFileInfo", "removeSavedFile" -> {
                // Only store paths are accepted here.
                if (!path.startsWith(AppletFiles.STORE)) fsError("no such file or directory, $name $path")
                val file = files.existing(name, path)
                if (name == "removeSavedFile") null.also { file.delete() }
                else JSONObject().put("size", file.length()).put("createTime", file.lastModified() / 1000)
            }
            "unzip" -> {
                val zip = files.existing("unzip", path)
                val targetPath = param.optString("targetPath")
                // The target is a usr path and is created with its parents when missing.
                val dir = files.file("unzip", targetPath, write = true).apply { mkdirs() }
                ZipFile(zip).use { archive ->
                    archive.entries().asSequence().forEach { entry ->
                        val target = File(dir, entry.name).canonicalFile
                        // An entry whose real path leaves the target directory fails the whole
                        // unzip; entries extracted before it stay on disk.
                        if (!target.startsWith(dir)) fsError("permission denied, unzip $targetPath")
                        if (entry.isDirectory) {
                            target.mkdirs()
                        } else {
                            target.parentFile?.mkdirs()
                            archive.getInputStream(entry).use { input -> target.outputStream().use { input.copyTo(it) } }
                        }
                    }
                }
                null
            }
            "readZipEntry" -> {
                val zip = files.existing("readZipEntry", path)
                ZipFile(zip).use { archive ->
                    val requested = param.optJSONArray("entries")
                    // With no entries list, every non-directory entry in the archive is read.
                    val entries = if (requested == null) {
                        archive.entries().asSequence().filterNot { it.isDirectory }.map { JSONObject().put("path", it.name) }.toList()
                    } else {
                        (0 until requested.length()).map { requested.getJSONObject(it) }
                    }
                    val result = JSONObject()
                    entries.forEach { request ->
                        val entryPath = request.optString("path")
                        // Leading slashes are dropped for the lookup, but the result stays keyed
                        // by the path as requested.
                        val entry = archive.getEntry(entryPath.trimStart('/'))
                        result.put(entryPath, if (entry == null) {
                            // A missing entry gets its own fail object instead of failing the
                            // whole call.
                            apiFail("readZipEntry", "no such file or directory, $entryPath")
                        } else {
                            val bytes = archive.getInputStream(entry).use { it.readBytes() }
                            // An entry's own encoding overrides the top-level one; with neither,
                            // the bytes come back as an ArrayBuffer.
                            JSONObject().putBytes("data", bytes, request.optString("encoding", param.optString("encoding")))
                                .put("errMsg", "readZipEntry:ok")
                        })
                    }
                    JSONObject().put("entries", result)
                }
            }
            else -> fsError("not supported")
        }
    }
}
