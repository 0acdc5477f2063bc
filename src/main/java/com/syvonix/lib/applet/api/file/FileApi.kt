/*
 * Routes applet file-system calls to two lazily created handlers. Path-based work such as reading,
 * writing, copying, listing, saving and unzipping goes to FileModuleHandler. open, close, stat,
 * fstat, truncate, ftruncate, read and write, with their Sync forms, go to FileDescriptorHandler.
 * Synchronous events arrive through the two-argument invoke and return the handler's string as is.
 * Asynchronous ones pass the callback on for the handler to complete. Activity results are
 * forwarded only to the module handler, so only that handler sees results from activities started
 * during these calls.
 */
package com.syvonix.lib.applet.api.file

import android.content.Intent
import com.syvonix.lib.applet.api.SyncApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.log.FLog
import org.json.JSONObject

class FileApi(host: Host) : SyncApi(host.activity) {

    /**
     * Created on first use from both the context and the host, then reused by every module event
     * and by onActivityResult.
     */
    private val fileModuleHandler by lazy {
        FileModuleHandler(context, host)
    }

    /**
     * Also lazy; one instance serves all descriptor events, so whatever it holds between calls
     * lasts as long as this FileApi.
     */
    private val fileDescriptorHandler by lazy {
        FileDescriptorHandler(host)
    }

    /**
     * Every name here must also appear in one of the two invoke branches; otherwise a synchronous
     * call yields "" and an asynchronous one fails.
     */
    override fun apis(): Array<String> {
        return arrayOf("saveFile",
                "removeSavedFile",
                "getFileInfo",
                "getSavedFileList",
                "getSavedFileInfo",
                "openDocument",
                "chooseFile",
                "fileToBase64",
                "writeFileSync",
                "writeFile",
                "readFileSync",
                "readFile",
                "access",
                "accessSync",
                "appendFile",
                "appendFileSync",
                "mkdir",
                "mkdirSync",
                "rmdir",
                "rmdirSync",
                "rename",
                "renameSync",
                "copyFile",
                "copyFileSync",
                "readdir",
                "readdirSync",
                "readZipEntry",
                "saveFileSync",
                "unlink",
                "unlinkSync",
                "unzip",
                "open",
                "openSync",
                "close",
                "closeSync",
                "stat",
                "statSync",
                "fstat",
                "fstatSync",
                "truncate",
                "truncateSync",
                "ftruncate",
                "ftruncateSync",
                "write",
                "writeSync",
                "read",
                "readSync")
    }

    override fun invoke(event: String, param: JSONObject): String {
        // Logs the full param at debug level, including whatever payload the caller placed in it.
        FLog.d(TAG, "invoke(sync) event=$event param=$param")
        // The event name is passed on to the handler along with param; an unmatched name returns
        // an empty string rather than null.
        return when (event) {
            "writeFileSync" -> fileModuleHandler.writeFileSync(event, param)
            "readFileSync" -> fileModuleHandler.readFileSync(event, param)
            "accessSync" -> fileModuleHandler.accessSync(event, param)
            "appendFileSync" -> fileModuleHandler.appendFileSync(event, param)
            "mkdirSync" -> fileModuleHandler.mkdirSync(event, param)
            "rmdirSync" -> fileModuleHandler.rmdirSync(event, param)
            "renameSync" -> fileModuleHandler.renameSync(event, param)
            "copyFileSync" -> fileModuleHandler.copyFileSync(event, param)
            "readdirSync" -> fileModuleHandler.readdirSync(event, param)
            "saveFileSync" -> fileModuleHandler.saveFileSync(event, param)
            "unlinkSync" -> fileModuleHandler.unlinkSync(event, param)
            "openSync" -> fileDescriptorHandler.openSync(event, param)
            "closeSync" -> fileDescriptorHandler.closeSync(event, param)
            "statSync" -> fileDescriptorHandler.statSync(event, param)
            "fstatSync" -> fileDescriptorHandler.fstatSync(event, param)
            "truncateSync" -> fileDescriptorHandler.truncateSync(event, param)
            "ftruncateSync" -> fileDescriptorHandler.ftruncateSync(event, param)
            "writeSync" -> fileDescriptorHandler.writeSync(event, param)
            "readSync" -> fileDescriptorHandler.readSync(event, param)

            else -> ""
        }
    }

    /**
     * Unmatched events fail at once through onFail; getSavedFileList, getSavedFileInfo,
     * openDocument and fileToBase64 are the only branches called without the event name.
     */
    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        FLog.d(TAG, "invoke(async) event=$event param=$param")
        when (event) {
            "saveFile" -> fileModuleHandler.saveFile(event, param, callback)
            "removeSavedFile" -> fileModuleHandler.removeSavedFile(event, param, callback)
            "getFileInfo" -> fileModuleHandler.getFileInfo(event, param, callback)
            "getSavedFileList" -> fileModuleHandler.getSavedFileList(callback)
            "getSavedFileInfo" -> fileModuleHandler.getSavedFileInfo(param, callback)
            "openDocument" -> fileModuleHandler.openDocument(param, callback)
            "chooseFile" -> fileModuleHandler.chooseFile(event, param, callback)
            "fileToBase64" -> fileModuleHandler.fileToBase64(param, callback)
            "writeFile" -> fileModuleHandler.writeFile(event, param, callback)
            "readFile" -> fileModuleHandler.readFile(event, param, callback)
            "access" -> fileModuleHandler.access(event, param, callback)
            "appendFile" -> fileModuleHandler.appendFile(event, param, callback)
            "mkdir" -> fileModuleHandler.mkdir(event, param, callback)
            "rmdir" -> fileModuleHandler.rmdir(event, param, callback)
            "rename" -> fileModuleHandler.rename(event, param, callback)
            "copyFile" -> fileModuleHandler.copyFile(event, param, callback)
            "readdir" -> fileModuleHandler.readdir(event, param, callback)
            "readZipEntry" -> fileModuleHandler.readZipEntry(event, param, callback)
            "unlink" -> fileModuleHandler.unlink(event, param, callback)
            "unzip" -> fileModuleHandler.unzip(event, param, callback)
            "open" -> fileDescriptorHandler.open(event, param, callback)
            "close" -> fileDescriptorHandler.close(event, param, callback)
            "stat" -> fileDescriptorHandler.stat(event, param, callback)
            "fstat" -> fileDescriptorHandler.fstat(event, param, callback)
            "truncate" -> fileDescriptorHandler.truncate(event, param, callback)
            "ftruncate" -> fileDescriptorHandler.ftruncate(event, param, callback)
            "write" -> fileDescriptorHandler.write(event, param, callback)
            "read" -> fileDescriptorHandler.read(event, param, callback)
            else -> callback.onFail()
        }
    }
    
    /**
     * The request code, result code and intent go only to the module handler, which completes the
     * callback passed here.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?, callback: ICallback) {
        fileModuleHandler.onActivityResult(requestCode, resultCode, intent, callback)
    }

    companion object {
        /**
         * Log tag shared by both invoke paths.
         */
        private const val TAG = "FileModule"
    }

}
