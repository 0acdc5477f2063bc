/*
 * Each applet path is resolved against a root chosen by its prefix, and the real file is refused
 * if it lies outside that root. A path that is written must also be a usr path. Failures are
 * thrown as FileSystemError and turned by fsResult into a fail object. answer then sends an object
 * to onSuccess or onFail according to its errMsg. The byte helpers convert between the JSON form
 * of data and raw bytes in both directions.
 */
package com.syvonix.lib.applet.api.file

import android.content.Context
import android.util.Base64
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.appletdir.AppletTempDirProvider
import com.syvonix.lib.applet.appletdir.AppletUsrDirProvider
import com.syvonix.lib.applet.appletdir.appletDir
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * The applet's file space: writable `finfile://usr/...`, readable temp and saved files and the
 * unpacked package. Errors are thrown as [FileSystemError] with the message the applet sees.
 */
internal class AppletFiles(private val context: Context, private val host: Host) {

    /**
     * The directory is fetched again on each access because these are getters, not stored values.
     */
    private val usrDir: File get() = AppletUsrDirProvider.createByAppConfig(context, host.appConfig).dirForWrite

    val tmpDir: File get() = AppletTempDirProvider.createByAppConfig(context, host.appConfig).dirForWrite

    val storeDir: File get() = appletDir(context.filesDir, host.appConfig, "store")

    fun isUsr(path: String) = path == USR || path.startsWith("$USR/")

    fun file(op: String, path: String, write: Boolean = false): File {
        val root = when {
            isUsr(path) -> usrDir
            path.startsWith(STORE) -> storeDir
            path.startsWith("finfile://") -> tmpDir
            else -> File(host.appConfig.getMiniAppSourcePath(context))
        }
        // The canonical form collapses ".." and symbolic links, so the containment check below
        // compares real locations.
        val file = File(host.appConfig.getLocalFileAbsolutePath(context, path)).canonicalFile
        // && binds tighter than ||: the call fails if it writes outside usr, or if the file lies
        // outside the chosen root.
        if (write && !isUsr(path) || !file.startsWith(root.canonicalFile)) fsError("permission denied, $op $path")
        return file
    }

    fun existing(op: String, path: String, write: Boolean = false): File =
        file(op, path, write).also { if (!it.exists()) fsError("no such file or directory, $op $path") }

    companion object {
        const val USR = "finfile://usr"
        const val STORE = "finfile://store_"
    }
}

internal class FileSystemError(message: String) : Exception(message)

internal fun fsError(message: String): Nothing = throw FileSystemError(message)

internal fun fsResult(event: String, block: () -> JSONObject?): JSONObject =
    try {
        (block() ?: JSONObject()).put("errMsg", "$event:ok")
    } catch (e: Exception) {
        apiFail(event, e.message)
    }

/**
 * Assumes an errMsg key, which every fsResult object carries.
 */
internal fun ICallback.answer(result: JSONObject) =
    if (result.getString("errMsg").endsWith(":ok")) onSuccess(result) else onFail(result)

/**
 * The bytes of `data`: an ArrayBuffer arrives in `__nativeBuffers__` as `{key, base64}`, a string
 * in its `encoding` (utf8 when absent).
 */
internal fun bytesOf(param: JSONObject, key: String = "data"): ByteArray {
    // The first buffer whose key matches is used, and it wins over any plain value under the same
    // key.
    val buffers = param.optJSONArray("__nativeBuffers__")
    for (i in 0 until (buffers?.length() ?: 0)) {
        val buffer = buffers!!.getJSONObject(i)
        if (buffer.optString("key") == key) return Base64.decode(buffer.optString("base64"), Base64.NO_WRAP)
    }
    val data = param.optString(key)
    // The encoding name is lowercased. Hex reads two digits per byte, so "0aff" gives 0x0a and
    // 0xff. An unknown or missing encoding reads the text as UTF-8.
    return when (param.optString("encoding").lowercase()) {
        "base64" -> Base64.decode(data, Base64.NO_WRAP)
        "hex" -> data.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
        "ascii", "latin1", "binary" -> data.toByteArray(Charsets.ISO_8859_1)
        "ucs2", "ucs-2", "utf16le", "utf-16le" -> data.toByteArray(Charsets.UTF_16LE)
        else -> data.toByteArray()
    }
}

/**
 * Puts bytes as text in the encoding, or without one as an ArrayBuffer in `__nativeBuffers__`.
 */
internal fun JSONObject.putBytes(key: String, bytes: ByteArray, encoding: String?): JSONObject = when (encoding?.lowercase()) {
    // With no encoding, __nativeBuffers__ is set to a fresh array that holds only this key.
    null, "" -> put("__nativeBuffers__", JSONArray().put(JSONObject().put("key", key).put("base64", Base64.encodeToString(bytes, Base64.NO_WRAP))))
    "base64" -> put(key, Base64.encodeToString(bytes, Base64.NO_WRAP))
    "hex" -> put(key, bytes.joinToString("") { "%02x".format(it) })
    "ascii", "latin1", "binary" -> put(key, String(bytes, Charsets.ISO_8859_1))
    "ucs2", "ucs-2", "utf16le", "utf-16le" -> put(key, String(bytes, Charsets.UTF_16LE))
    else -> put(key, String(bytes))
}

/**
 * Directories report size 0. Both times are the modification time in seconds, and mode is one of
 * two fixed values chosen by isDirectory.
 */
internal fun statsOf(file: File): JSONObject = JSONObject()
    .put("mode", if (file.isDirectory) 16877 else 33188)
    .put("size", if (file.isDirectory) 0 else file.length())
    .put("lastAccessedTime", file.lastModified() / 1000)
    .put("lastModifiedTime", file.lastModified() / 1000)
    .put("isDirectory", file.isDirectory)
    .put("isFile", file.isFile)
