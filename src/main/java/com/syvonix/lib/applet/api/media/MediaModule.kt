/*
 * Serves the applet "chooseMedia" call by reading its count, media type, source, duration, size
 * and camera options, then opening the album picker or the camera; a bottom sheet lets the user
 * choose when both sources are allowed. The camera path first checks the applet scope and then
 * Android runtime permissions. The picked or captured files come back through onActivityResult as
 * FileInfo entries, and assembleResults is queued on a single worker thread. assembleResults
 * copies each file into the applet temp directory, compresses it unless only "original" size was
 * asked, builds one JSON entry per file and reports them through the callback while a loading
 * dialog is shown. maxCount and isCompressed are set by handleChooseMedia and read when results
 * are assembled, so a request must come before its matching activity result.
 */
package com.syvonix.lib.applet.api.media

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ContentResolver
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.text.TextUtils
import android.util.Log
import android.view.MenuItem
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.authDeny
import com.syvonix.lib.applet.api.cancelAsFail
import com.syvonix.lib.applet.api.disableAuthorized
import com.syvonix.lib.applet.api.unauthorized
import com.syvonix.lib.applet.appletdir.AppletTempDirProvider
import com.syvonix.lib.applet.dialog.media.camera.CameraPicker
import com.syvonix.lib.applet.dialog.media.camera.result.PhotoPicker
import com.syvonix.lib.applet.externallib.bottomsheet.BottomSheet
import com.syvonix.lib.applet.externallib.bottomsheet.BottomSheetListener
import com.syvonix.lib.applet.externallib.bottomsheet.menu.BottomSheetMenuItem
import com.syvonix.lib.applet.video.compress.VideoCompressConfigs
import com.syvonix.lib.applet.video.compress.VideoCompressor
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.model.FileInfo
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.ScopeRequest
import com.syvonix.lib.applet.modules.ext.AppletTextUtils
import com.syvonix.lib.applet.modules.ext.DimensionUtils
import com.syvonix.lib.applet.modules.ext.FileUtils
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.modules.permission.askForPermissions
import com.syvonix.lib.applet.utils.FileHelper
import com.syvonix.lib.applet.utils.HashUtils
import com.syvonix.lib.applet.utils.MediaPicker
import com.syvonix.lib.applet.utils.TaskRunner
import com.syvonix.lib.applet.utils.ThemeModeUtil
import com.syvonix.lib.applet.widget.LoadingDialog
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * Exposes one API name and keeps the options of each call in fields until the activity result
 * arrives, so overlapping calls would share these fields.
 */
internal class MediaModule(private val host: Host) : BaseApi(host.activity) {

    companion object {
        private const val TAG = "MediaModule"
        /**
         * The two request codes tell album picks from camera captures when onActivityResult runs.
         */
        private const val CHOOSE_MEDIA_REQUEST_CODE = 1021
        private const val CAPTURE_MEDIA_REQUEST_CODE = 1022
    }

    private val activity = host.activity
    /**
     * Written only by the capture branch, where it holds the latest photo taken.
     */
    private var fileInfo: FileInfo? = null
    /**
     * With a single thread, result assembly requests are queued and started one at a time in
     * arrival order; onDestroy shuts it down.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()

    private val contentResolver: ContentResolver by lazy { activity.contentResolver }

    /**
     * One retriever is reused for every video result and is released only in onDestroy.
     */
    private val retriever = MediaMetadataRetriever()

    /**
     * Set from "count" on each call; assembleResults keeps only the first maxCount entries, and
     * zero or a negative value removes the cap.
     */
    private var maxCount: Int = 0

    private var loadingDialog: LoadingDialog? = null

    /**
     * True unless sizeType is exactly ["original"]; it switches image and video compression and
     * picks the loading message.
     */
    private var isCompressed = false

    /**
     * Built on first use from the app config; camera output, copied images, videos and thumbnails
     * are all written to its write directory.
     */
    private val tempDirProvider by lazy {
        AppletTempDirProvider.createByAppConfig(activity, host.appConfig)
    }

    override fun apis(): Array<String> {
        return arrayOf("chooseMedia")
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        FLog.d(TAG, "invoke event=$event param=$param callback=$callback")
        when (event) {
            "chooseMedia" -> {
                handleChooseMedia(event, param, callback)
            }
            else -> {
                // Unknown event names fail without any error detail.
                callback.onFail()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?, callback: ICallback) {
        // A non-OK result, such as the user backing out, is reported as cancel-as-fail before the
        // request code is checked.
        if (resultCode != Activity.RESULT_OK) {
            callback.cancelAsFail()
            return
        }
        when (requestCode) {
            CHOOSE_MEDIA_REQUEST_CODE -> {
                if (intent == null) {
                    callback.onFail()
                    return
                }
                // With several items selected the URIs arrive in clipData; a single pick arrives
                // in intent.data.
                val clipData: ClipData? = intent.clipData
                val listInfo = if (clipData == null) {
                    val uri = intent.data
                    var path = FileHelper.getPathFromUri(activity, uri)
                    // A path with no dot gets the extension from the URI appended, so ".../1234"
                    // with "jpg" becomes ".../1234.jpg" and later gives the temp file a suffix and
                    // the mp4 check something to match; multi-select paths get no such patch.
                    if (!path.contains('.')) {
                        val ext = FileHelper.getExtensionFromUri(activity, uri)
                        path = "$path.$ext"
                    }
                    listOf(FileInfo(intent.data, path))
                } else {
                    (0 until clipData.itemCount).map { index ->
                        val data = clipData.getItemAt(index)
                        val dataUri = data.uri
                        val path = FileHelper.getPathFromUri(activity, dataUri)
                        FileInfo(dataUri, path)
                    }
                }
                // Copying and compressing run off the caller's thread on the single worker
                // executor.
                executor.execute {
                    assembleResults(listInfo, callback)
                }
            }
            CAPTURE_MEDIA_REQUEST_CODE -> {
                val photo = PhotoPicker.getPhoto(intent)
                if (photo == null) {
                    callback.onFail()
                    return
                }
                val file = File(photo.path)
                // The captured file is turned into a URI so that later openInputStream calls treat
                // it like an album entry.
                val uri = FileHelper.getUriForFile(activity, file)
                fileInfo = FileInfo(uri, file.absolutePath)
                executor.execute {
                    assembleResults(listOf(fileInfo), callback)
                }
            }
            else -> callback.cancelAsFail()
        }
    }

    private fun handleChooseMedia(event: String, param: JSONObject, callback: ICallback) {
        FLog.d(TAG, "chooseMedia event=${event} param=${param}")
        // Defaults to 9; a count above 1 lets the picker allow multiple selection.
        maxCount = param.optInt("count", 9)
        // A missing mediaType allows both images and videos.
        val mediaType = param.optJSONArray("mediaType")?.let {
            (0 until it.length()).map { index ->
                it.optString(index)
            }
        } ?: listOf("image", "video")
        val sourceType = param.optJSONArray("sourceType")?.let {
            (0 until it.length()).map { index ->
                it.optString(index)
            }
        } ?: listOf("album", "camera")
        // Given in seconds, default 10, and multiplied by 1000 before it reaches the camera.
        val maxDuration = param.optInt("maxDuration", 10)
        val sizeType = param.optJSONArray("sizeType")?.let {
            (0 until it.length()).map { index ->
                it.optString(index)
            }
        }
        // Compress unless only the original size was requested
        isCompressed = sizeType?.takeIf {
            // For example ["original"] passes takeIf, so isCompressed is false, while
            // ["original","compressed"], ["compressed"] or a missing sizeType all give null and
            // therefore true.
            it.size == 1 && it.first() == "original"
        } == null
        val camera = param.optString("camera", "back")
        // A single source skips the bottom sheet; any single value other than "album" opens the
        // camera.
        if (sourceType.size == 1) {
            if (sourceType.first() == "album") {
                pickMedia(event, mediaType, maxCount, callback)
            } else {
                requestCameraPermission(event, mediaType, maxDuration, camera, callback)
            }
        } else {
            // Item ids are indexes into sourceType, and unknown entries take an index but add no
            // item; the cancel item uses sourceType.size as its id.
            val items = mutableListOf<MenuItem>().apply {
                sourceType.forEachIndexed { index, it ->
                    when (it) {
                        "album" -> {
                            add(
                                BottomSheetMenuItem(activity, index, activity.getString(R.string.fin_applet_album), null)
                            )
                        }
                        "camera" -> {
                            add(
                                BottomSheetMenuItem(activity, index, activity.getString(R.string.fin_applet_camera), null)
                            )
                        }
                    }
                }
                add(
                    BottomSheetMenuItem(
                        activity,
                        sourceType.size,
                        activity.getString(R.string.fin_applet_cancel),
                        null
                    )
                )
            }
            BottomSheet.Builder(
                activity,
                ThemeModeUtil.getBottomSheetStyle(host.finAppConfig.uiConfig, activity)
            )
                .setMenuItems(items)
                .setListener(object : BottomSheetListener {

                    // Set once an item is chosen, so the dismiss that follows a selection does not
                    // also report a cancel.
                    private var handled = false

                    override fun onSheetShown(bottomSheet: BottomSheet, any: Any?) {
                    }

                    override fun onSheetItemSelected(bottomSheet: BottomSheet, menuItem: MenuItem, any: Any?) {
                        if (handled) return
                        // The selection is matched by its localized title, not by the item id, so
                        // the cancel item and any other title end in cancel-as-fail.
                        when (menuItem.title.toString()) {
                            activity.getString(R.string.fin_applet_album) -> {
                                pickMedia(event, mediaType, maxCount, callback)
                            }
                            activity.getString(R.string.fin_applet_camera) -> {
                                requestCameraPermission(event, mediaType, maxDuration, camera, callback)
                            }
                            else -> {
                                callback.cancelAsFail()
                            }
                        }
                        handled = true
                    }

                    // Closing the sheet without choosing an item counts as a cancel.
                    override fun onSheetDismissed(bottomSheet: BottomSheet, any: Any?, i: Int) {
                        if (!handled) {
                            callback.cancelAsFail()
                        }
                    }

                })
                .show()
        }
    }

    private fun pickMedia(event: String, mediaType: List<String>, count: Int, callback: ICallback) {
        // A set, so "mix" together with "image" still gives only two types.
        val accepts = mutableSetOf<String>()
        mediaType.forEach {
            when (it) {
                "image" -> {
                    accepts.add("image/*")
                }
                "video" -> {
                    accepts.add("video/*")
                }
                "mix" -> {
                    accepts.addAll(listOf("image/*", "video/*"))
                }
            }
        }
        val allowMultiple = count > 1
        // For example ["image","video"] gives two types and opens pickMix, ["image"] opens
        // pickImage, and ["video"] or a list with no known type falls through to pickVideo.
        if (accepts.size > 1) {
            MediaPicker.pickMix(activity, allowMultiple, CHOOSE_MEDIA_REQUEST_CODE, null) {
                callback.onFail(apiFail(event))
            }
        } else if (accepts.firstOrNull() == "image/*") {
            MediaPicker.pickImage(activity, allowMultiple, CHOOSE_MEDIA_REQUEST_CODE, null) {
                callback.onFail(apiFail(event))
            }
        } else {
            MediaPicker.pickVideo(activity, allowMultiple, CHOOSE_MEDIA_REQUEST_CODE, null) {
                callback.onFail(apiFail(event))
            }
        }
    }

    private fun requestCameraPermission(
        event: String,
        mediaType: List<String>,
        maxDuration: Int,
        camera: String,
        callback: ICallback
    ) {
        val appId = host.appId
        // Two gates apply in order: the applet scope "scope.camera", then the runtime CAMERA and
        // RECORD_AUDIO permissions; each outcome is recorded with authResultCallback before the
        // callback is told.
        AppletScopeManager(context, appId).apply {
            requestScope(host, ScopeRequest().apply { addScope("scope.camera") }) { allow ->
                if (allow) {
                    activity.askForPermissions(
                        Manifest.permission.CAMERA,
                        Manifest.permission.RECORD_AUDIO
                    )
                        .onGranted {
                            authResultCallback("scope.camera", true)
                            val picker = CameraPicker(activity).apply {
                                // ["image","video"] or anything containing "mix" captures ALL, a
                                // list with "video" but no "image" captures VIDEO, and anything
                                // else captures IMAGE.
                                if ((mediaType.contains("image") && mediaType.contains("video")) ||
                                    mediaType.contains("mix")
                                ) {
                                    setMediaType("ALL")
                                } else if (mediaType.contains("video")) {
                                    setMediaType("VIDEO")
                                } else {
                                    setMediaType("IMAGE")
                                }
                                // For example the default of 10 seconds becomes 10000
                                // milliseconds.
                                setMaxDuration(maxDuration * 1000)
                                setFrontCamera(camera == "front")
                                setOutputDir(tempDirProvider.dirForWrite.absolutePath)
                            }
                            picker.start(appId, CAPTURE_MEDIA_REQUEST_CODE)
                        }
                        .onDenied {
                            authResultCallback("scope.camera", false)
                            callback.unauthorized(event, it)
                        }
                        .onDisallowByApplet {
                            authResultCallback("scope.camera", false)
                            callback.disableAuthorized(event)
                        }
                        .go()
                } else {
                    authResultCallback("scope.camera", false)
                    callback.authDeny(event)
                }
            }
        }
    }

    private fun assembleResults(listInfo: List<FileInfo?>, callback: ICallback) {
        val tempFiles = JSONArray()
        // For example with maxCount 9 and 12 selected items only the first 9 are processed.
        val infos = if (maxCount > 0) {
            listInfo.take(maxCount)
        } else {
            listInfo
        }
        val types = mutableSetOf<String>()
        TaskRunner.create {
            infos.forEach { fileInfo ->
                fileInfo ?: return@forEach
                // A file counts as video when its path ends in "mp4" or the resolver reports a
                // type beginning with "video"; everything else is handled as an image.
                val isVideo = fileInfo.path?.endsWith("mp4") == true ||
                    contentResolver.getType(fileInfo.uri!!)?.startsWith("video") == true
                if (isVideo) {
                    types.add("video")
                    // Entries whose builder returns null, because the URI or path is missing, are
                    // left out of tempFiles, but their type is still recorded.
                    buildVideoResult(fileInfo)?.let { tempFiles.put(it) }
                } else {
                    types.add("image")
                    buildImageResult(fileInfo)?.let { tempFiles.put(it) }
                }
            }
            tempFiles
        }.onStart {
            // The message is chosen by isCompressed alone, whatever the mix of images and videos.
            showLoading(if (isCompressed) R.string.fin_applet_compress_video_tip else R.string.fin_applet_loading_tip)
        }.onSuccess {
            FLog.d(TAG, "handleResult onSuccess thread=${Thread.currentThread().name}")
            val resultData = JSONObject().apply {
                put("tempFiles", it)
                // "mix" is reported only when both videos and images were seen; otherwise the
                // single kind found is reported.
                put("type", if (types.size > 1) "mix" else types.elementAt(0))
            }
            Log.v(TAG, "resultData=${resultData}")
            callback.onSuccess(resultData)
        }.onError {
            FLog.d(TAG, "handleResult onError thread=${Thread.currentThread().name}")
            it.printStackTrace()
            FLog.e(TAG, "chooseMedia assemble result exception!")
            callback.onFail()
        }.onFinally {
            // Runs after both success and error, so the loading dialog never outlives the task.
            dismissDialog()
        }.start()
    }

    private fun buildImageResult(fileInfo: FileInfo): JSONObject? {
        val uri = fileInfo.uri ?: return null
        val path = fileInfo.path
        if (path.isNullOrBlank()) return null
        val json = JSONObject()
        // The temp name depends only on the source path, so picking the same path again writes
        // over the same file: "tmp_" plus the hash plus whatever extensionOf returns.
        val hashed = HashUtils.hash("chooseImage_$path")
        val tempFilename = "tmp_$hashed${FileHelper.extensionOf(path)}"
        var tempFile = File(tempDirProvider.dirForWrite, tempFilename)
        // If copying fails, the entry falls back to the source path as a "file:" URL, with the
        // size read from that path.
        val isCopied = FileHelper.copyStream(contentResolver.openInputStream(uri), tempFile.absolutePath)
        if (isCopied) {
            if (isCompressed) {
                // The EXIF rotation is read from the copy before compressing and then applied in
                // place to the compressed file.
                val angle = FileUtils.getExifRotation(tempFile)
                tempFile = compressImageFile(tempFile)
                FileUtils.fixImageOrientation(tempFile.absolutePath, tempFile.absolutePath, angle)
            }
            // Only the file name is given after the finfile scheme, so the path is relative to the
            // temp directory.
            json.put("tempFilePath", "finfile://${tempFile.name}")
            json.put("size", FileHelper.fileSize(tempFile.absolutePath))
            json.put("fileType", "image")
        } else {
            json.put("tempFilePath", "file:$path")
            json.put("size", FileHelper.fileSize(path))
            json.put("fileType", "image")
        }
        return json
    }

    private fun buildVideoResult(fileInfo: FileInfo): JSONObject? {
        val uri = fileInfo.uri ?: return null
        val path = fileInfo.path ?: return null
        if (TextUtils.isEmpty(path)) return null
        try {
            val hashed = HashUtils.hash("chooseVideo_$path")
            val result = JSONObject()
            val tempFilePath = "tmp_$hashed${FileHelper.extensionOf(path)}"
            val dirForWrite = tempDirProvider.dirForWrite
            val tempFile = File(dirForWrite, tempFilePath)
            FileUtils.ensureDirectory(tempFile.parentFile)
            // When compressing, VideoCompressor writes straight to the temp file and its execute
            // result stands in for the copy flag that copyStream returns otherwise.
            val copied = if (isCompressed) {
                VideoCompressor.compress(
                    context,
                    VideoCompressConfigs.build(
                        context,
                        uri,
                        tempFile.absolutePath
                    )
                ).execute()
            } else {
                FileHelper.copyStream(
                    contentResolver.openInputStream(uri),
                    tempFile.absolutePath
                )
            }
            // A failed copy or compression reports the original path, and the metadata below is
            // then read from that path.
            result.put("tempFilePath", if (copied) "finfile://$tempFilePath" else "file:$path")
            val source = if (copied) tempFile.absolutePath else path

            // Metadata and the thumbnail come from the file reported, not from the source uri.
            retriever.setDataSource(source)
            // A negative time tells MediaMetadataRetriever to return a representative frame of its
            // own choosing.
            val frame = retriever.getFrameAtTime(-1)
            // Width and height are passed through sanitize because the frame may be null when none
            // could be decoded.
            val width = DimensionUtils.sanitize(frame?.width)
            val height = DimensionUtils.sanitize(frame?.height)
            // The thumbnail is a quarter of each side, so 1920x1080 becomes 480x270.
            val thumb = frame?.let { Bitmap.createScaledBitmap(frame, width / 4, height / 4, false) }
            val thumbFilePath = "tmp_$hashed.png"
            val thumbFile = File(dirForWrite, thumbFilePath)
            // Android ignores the quality value for PNG, which is lossless, so 50 has no effect
            // here.
            FileHelper.saveBitmap(thumbFile, thumb, Bitmap.CompressFormat.PNG, 50)
            result.put("thumbTempFilePath", "finfile://$thumbFilePath")

            // The duration metadata is in milliseconds and integer division drops the rest, so
            // 12345 becomes 12 seconds.
            val duration = DimensionUtils.sanitize(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toInt())
            result.put("duration", duration / 1000)
            result.put("size", FileHelper.fileSize(source))
            result.put("width", width)
            result.put("height", height)
            result.put("fileType", "video")
            return result
        } catch (e: Exception) {
            FLog.e(TAG, "chooseVideo assemble result exception!")
            // Rethrowing lets the exception reach the TaskRunner error handler, which fails the
            // whole call.
            throw e
        }
    }

    /**
     * Compresses PNG and JPEG files in place toward a target of 1024*512 = 524288 bytes and
     * returns the same File; other extensions and names with no extension are returned untouched.
     */
    private fun compressImageFile(file: File): File {
        return AppletTextUtils.getExtension(file.name).takeIf {
            it.isNotBlank()
        }?.let { ext ->
            when {
                ext.endsWith("png", true) -> {
                    FileUtils.compressImageToTargetSize(file.absolutePath, file.absolutePath, Bitmap.CompressFormat.PNG, 1024L * 512L)
                    file
                }
                ext.endsWith("jpg", true) || ext.endsWith("jpeg", true) -> {
                    FileUtils.compressImageToTargetSize(file.absolutePath, file.absolutePath, Bitmap.CompressFormat.JPEG, 1024L * 512L)
                    file
                }
                else -> {
                    file
                }
            }
        } ?: file
    }

    private fun dismissDialog() {
        loadingDialog?.dismiss()
        loadingDialog = null
    }

    private fun showLoading(messageId: Int) {
        // Closes any dialog still open first, so at most one loading dialog is shown at a time.
        dismissDialog()
        loadingDialog = LoadingDialog(activity, host.appConfig)
            .setMessage(messageId)
        loadingDialog?.show()
    }

    /**
     * Closes the loading dialog if the module is destroyed while results are still being
     * assembled, and frees the worker thread and the retriever.
     */
    override fun onDestroy() {
        dismissDialog()
        executor.shutdown()
        retriever.release()
    }

}
