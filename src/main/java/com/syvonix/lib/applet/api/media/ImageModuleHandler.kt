package com.syvonix.lib.applet.api.media

import android.app.Activity
import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.MediaStore
import android.webkit.URLUtil
import com.syvonix.lib.applet.api.EventApi
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.cancelAsFail
import com.syvonix.lib.applet.appletdir.AppletTempDirProvider
import com.syvonix.lib.applet.dialog.media.camera.result.PhotoPicker
import com.syvonix.lib.applet.externallib.easyphotos.easyphotos.ui.EasyCameraActivity
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.ScopeRequest
import com.syvonix.lib.applet.modules.ext.FileUtils
import com.syvonix.lib.applet.modules.mediaviewer.ImageEditeActivity
import com.syvonix.lib.applet.modules.mediaviewer.MediaViewerActivity
import com.syvonix.lib.applet.modules.mediaviewer.MediaViewerData
import com.syvonix.lib.applet.utils.FileHelper
import com.syvonix.lib.applet.utils.HashUtils
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * The work of ImageApi: pickers and screens are started through the callback, and the one
 * pending event decides how their result is answered.
 */
class ImageModuleHandler(private val host: Host) {

    private val activity = host.activity
    /**
     * Resolved from the applet config on first use and shared by every method that writes or
     * caches files.
     */
    private val tempDir by lazy { AppletTempDirProvider.createByAppConfig(activity, host.appConfig).dirForWrite }
    /**
     * Set just before a picker or editor is launched and cleared when its result arrives; while it
     * is null, results are ignored.
     */
    private var pendingEvent: String? = null
    /**
     * Upper limit on images kept from a multi-select result, applied in onActivityResult.
     */
    private var count = 9
    private var compressed = true

    fun chooseImage(event: String, param: JSONObject, callback: EventApi.EventCallback) {
        count = param.optInt("count", 9)
        // Compression is off only when sizeType is exactly ["original"]; a missing or empty array,
        // or ["original","compressed"], keeps it on.
        compressed = param.optJSONArray("sizeType")?.let { it.length() == 1 && it.optString(0) == "original" } != true
        pendingEvent = event
        // Only a sourceType of exactly ["camera"] opens the in-app camera; anything else,
        // including ["album","camera"], opens the system content picker.
        val camera = param.optJSONArray("sourceType")?.let { it.length() == 1 && it.optString(0) == "camera" } == true
        if (camera) {
            callback.startActivity(
                Intent(activity, EasyCameraActivity::class.java).putExtra("mediaType", "IMAGE").putExtra("outputDir", tempDir.path)
            )
        } else {
            // Multi-select is requested only when count is above 1, and the result is cut to count
            // again in onActivityResult.
            callback.startActivity(
                Intent(Intent.ACTION_GET_CONTENT).addCategory(Intent.CATEGORY_OPENABLE).setType("image/*")
                    .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, count > 1)
            )
        }
    }

    fun previewImage(param: JSONObject, callback: ICallback) {
        val urls = param.optJSONArray("urls") ?: JSONArray()
        val items = (0 until urls.length()).map { MediaViewerData("image", toUrl(urls.optString(it))) }
        val current = param.optString("current")
        // The start index is the first url equal to current; no match gives -1, which preview
        // raises to 0.
        preview("previewImage", items, (0 until urls.length()).indexOfFirst { urls.optString(it) == current }, callback)
    }

    fun previewMedia(param: JSONObject, callback: ICallback) {
        val sources = param.optJSONArray("sources") ?: JSONArray()
        val items = (0 until sources.length()).mapNotNull { sources.optJSONObject(it) }
            .map { MediaViewerData(it.optString("type", "image"), toUrl(it.optString("url"))) }
        // Here current is an index, not a url, and defaults to 0.
        preview("previewMedia", items, param.optInt("current"), callback)
    }

    private fun preview(event: String, items: List<MediaViewerData>, index: Int, callback: ICallback) {
        if (items.isEmpty()) return callback.onFail(apiFail(event, "urls is empty"))
        // The viewer is started straight from the activity, not through a callback, so no result
        // comes back and success is answered at once.
        activity.startActivity(
            Intent(activity, MediaViewerActivity::class.java).putExtra("EXTRA_APP_ID", host.appId)
                .putParcelableArrayListExtra("mediaData", ArrayList(items)).putExtra("index", index.coerceAtLeast(0))
                .putExtra("mediaFileCacheDir", tempDir.path)
        )
        callback.onSuccess(null)
    }

    fun compressImage(param: JSONObject, callback: ICallback) {
        // Fails when src is blank, is not an existing file, or cannot be decoded as a bitmap.
        val bitmap = localFile(param.optString("src"))?.let { BitmapFactory.decodeFile(it.path) }
            ?: return callback.onFail(apiFail("compressImage", "file not exist"))
        // The name hashes src together with the current nanosecond time, so repeated compressions
        // of one source get different files.
        val file = File(tempDir, "tmp_${HashUtils.hash("compressImage_${param.optString("src")}_${System.nanoTime()}")}.jpg")
        // Quality defaults to 80 and is clamped into 0..100; a value of 150 becomes 100.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, param.optInt("quality", 80).coerceIn(0, 100), it) }
        callback.onSuccess(JSONObject().put("tempFilePath", "finfile://${file.name}"))
    }

    fun saveImageToPhotosAlbum(
        event: String, param: JSONObject, scopeManager: AppletScopeManager, request: ScopeRequest, callback: ICallback
    ) {
        val file = localFile(param.optString("filePath")) ?: return callback.onFail(apiFail(event, "file not exist"))
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, file.name)
            // The MIME type comes from the extension, so "PNG" gives image/png and "jpg" gives
            // image/jpeg.
            put(MediaStore.Images.Media.MIME_TYPE, "image/${file.extension.lowercase().replace("jpg", "jpeg")}")
        }
        // A null insert uri or output stream throws through !!, and any I/O error does the same;
        // both end as "save failed".
        val saved = runCatching {
            val uri = activity.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)!!
            activity.contentResolver.openOutputStream(uri)!!.use { out -> file.inputStream().use { it.copyTo(out) } }
        }.isSuccess
        if (!saved) return callback.onFail(apiFail(event, "save failed"))
        // The album scope is reported as granted only after a successful write.
        scopeManager.authResultCallback("scope.writePhotosAlbum", true)
        callback.onSuccess(null)
    }

    fun cropImage(mode: String, param: JSONObject, callback: ICallback) {
        // The "fixedCrop" mode answers as cropImage; every other mode answers as editImage.
        val event = if (mode == "fixedCrop") "cropImage" else "editImage"
        val file = localFile(param.optString("src")) ?: return callback.onFail(apiFail(event, "file not exist"))
        pendingEvent = event
        callback.startActivity(
            Intent(activity, ImageEditeActivity::class.java).putExtra("EXTRA_APP_ID", host.appId).putExtra("filePath", file.path)
                .putExtra("imgFileCacheDir", tempDir.path).putExtra("imgEditeMode", mode)
                .putExtra("imgCropScale", param.optString("cropScale", "1:1"))
        )
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?, callback: ICallback) {
        // Without a pending event, the result belongs to no request made here and is dropped
        // without calling back.
        val event = pendingEvent ?: return
        pendingEvent = null
        if (resultCode != Activity.RESULT_OK || data == null) return callback.cancelAsFail()
        // Results are tried in order: a camera photo, then an editor file path, then picker uris.
        PhotoPicker.getPhoto(data)?.let { return answerImages(listOf(Uri.fromFile(File(it.path))), callback) }
        data.getStringExtra("filePath")?.let {
            return callback.onSuccess(JSONObject().put("tempFilePath", "finfile://${File(it).name}"))
        }
        // A multi-selection arrives in clipData and a single pick in data; if 12 images are picked
        // and count is 9, the first 9 are kept.
        val uris = data.clipData?.let { clip -> (0 until clip.itemCount).map { clip.getItemAt(it).uri } } ?: listOfNotNull(data.data)
        if (uris.isEmpty()) return callback.onFail(apiFail(event))
        answerImages(uris.take(count), callback)
    }

    /**
     * Copies each uri into tempDir and answers both the path list and path-with-size objects. A
     * uri whose copy fails is skipped, so the arrays can be shorter than the input, or even empty,
     * and still succeed.
     */
    private fun answerImages(uris: List<Uri>, callback: ICallback) {
        val paths = JSONArray()
        val files = JSONArray()
        uris.forEach { uri ->
            val path = FileHelper.getPathFromUri(activity, uri)
            // The name hashes only the source path, so choosing the same source again writes to
            // the same file; the source extension is kept, or ".jpg" is used if there is none.
            val file = File(tempDir, "tmp_${HashUtils.hash("chooseImage_$path")}${FileHelper.extensionOf(path).ifEmpty { ".jpg" }}")
            if (!FileHelper.copyStream(activity.contentResolver.openInputStream(uri), file.path)) return@forEach
            // When compression is on, the copy is recompressed in place as JPEG toward 512 KiB
            // (524288 bytes).
            if (compressed) FileUtils.compressImageToTargetSize(file.path, file.path, Bitmap.CompressFormat.JPEG, 1024L * 512L)
            paths.put("finfile://${file.name}")
            files.put(JSONObject().put("path", "finfile://${file.name}").put("size", file.length()))
        }
        callback.onSuccess(JSONObject().put("tempFilePaths", paths).put("tempFiles", files))
    }

    /**
     * Network urls pass through unchanged; any other path is resolved to the applet's absolute
     * file and turned into a file uri.
     */
    private fun toUrl(path: String): String =
        if (URLUtil.isNetworkUrl(path)) path else Uri.fromFile(File(host.appConfig.getLocalFileAbsolutePath(activity, path))).toString()

    /**
     * Returns null for a blank path or when the resolved path is not an existing regular file.
     */
    private fun localFile(path: String): File? =
        path.takeIf { it.isNotBlank() }?.let { File(host.appConfig.getLocalFileAbsolutePath(activity, it)) }?.takeIf { it.isFile }

    fun onDestroy() {
        // Clears the pending event so that a result arriving after destruction is ignored.
        pendingEvent = null
    }
}
