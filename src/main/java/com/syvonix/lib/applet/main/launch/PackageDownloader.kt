/*
 * Hands the applet's package file to the callback: the existing file at applet.path, or one
 * downloaded from the store in a doAsync task. An existing file is reported at once on the
 * caller's thread; a download reports from within the task, after an optional MD5 check.
 */
package com.syvonix.lib.applet.main.launch

import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.ext.doAsync
import com.syvonix.lib.applet.modules.ext.replaceAppletText
import com.syvonix.lib.applet.network.api.RestClient
import java.io.File
import java.security.MessageDigest

/**
 * Gets an applet's package file: one already on the device as it is, else the whole package of
 * its sequence from the store, checked against the record's MD5.
 */
class PackageDownloader(private val host: Host) {

    fun download(subPackage: Boolean, applet: FinApplet, frameworkVersion: String?, callback: FinSimpleCallback<File>) {
        val local = applet.path?.let(::File)
        // A null path, or one that is not a regular file, leads to a download.
        if (local?.isFile == true) {
            callback.onSuccess(local)
            return
        }
        val activity = host.activity
        val store = gSon.toJson(host.finAppInfo.finStoreConfig)
        doAsync {
            // One file per id and sequence: id "a1" with sequence 3 is stored as
            // applet/packages/a1-3.zip, and a later download of that pair overwrites it.
            val file = File(activity.filesDir, "applet/packages/${applet.id}-${applet.sequence}.zip")
            val ok = runCatching {
                val body = RestClient.getService().download(store, "runtime/applet/${applet.id}/${applet.sequence}/package.zip").execute().body()!!
                file.parentFile?.mkdirs()
                body.byteStream().use { input -> file.outputStream().use { input.copyTo(it) } }
            }.isSuccess && (applet.fileMd5.isNullOrEmpty() || md5(file) == applet.fileMd5)
            if (ok) {
                callback.onSuccess(file)
            } else {
                // A failed or mismatching file is deleted rather than left on disk.
                file.delete()
                callback.onError(ERROR_CODE_DOWNLOAD_FAILED, activity.getString(R.string.fin_applet_error_code_download_applet_file_failed)
                    .replaceAppletText(host.finAppConfig.appletText))
            }
        }
    }

    /**
     * Lowercase hex, two digits per byte, 32 characters for the 16-byte digest.
     */
    private fun md5(file: File) = MessageDigest.getInstance("MD5").digest(file.readBytes()).joinToString("") { "%02x".format(it) }

    companion object {
        const val ERROR_CODE_DOWNLOAD_FAILED = 12024
    }
}
