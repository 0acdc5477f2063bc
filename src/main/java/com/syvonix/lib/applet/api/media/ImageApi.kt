/*
 * Exposes the applet's image events (choose, preview, compress, save to album, edit and crop) and
 * forwards each one to a single ImageModuleHandler bound to the host. handleEvent logs the call,
 * drops calls that have a null param without any callback, and answers unknown names with onFail.
 * Activity results and destruction are also passed to the handler. Saving to the album first goes
 * through a writePhotosAlbum scope request.
 */
package com.syvonix.lib.applet.api.media

import android.content.Intent
import com.syvonix.lib.applet.api.EventApi
import com.syvonix.lib.applet.api.authDeny
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.ScopeRequest
import com.syvonix.lib.applet.modules.log.FLog
import org.json.JSONObject

class ImageApi(private val host: Host) : EventApi(host.activity) {

    // Kept as its own field so onDestroy can tell whether the handler was ever created.
    private val imageModuleHandlerLazy = lazy {
        ImageModuleHandler(host)
    }
    private val imageModuleHandler by imageModuleHandlerLazy

    override fun handleEvent(event: String?, param: JSONObject?, callback: EventApi.EventCallback) {
        FLog.d("ImageModule", "invoke event=$event param=$param callback=$callback")

        // A null param ends the call with neither a success nor a failure callback.
        if (param == null) {
            return
        }

        // editImage and cropImage share one handler method and differ only in the mode string
        // passed as its event: unFixedCrop or fixedCrop.
        when (event) {
            "chooseImage" -> chooseImage(event, param, callback)
            "previewImage" -> previewImage(param, callback)
            "previewMedia" -> previewMedia(param, callback)
            "compressImage" -> compressImage(param, callback)
            "saveImageToPhotosAlbum" -> saveImageToPhotosAlbum(event, param, callback)
            "editImage" -> cropImage("unFixedCrop", param, callback)
            "cropImage" -> cropImage("fixedCrop", param, callback)
            else -> callback.onFail()
        }
    }


    override fun apis() = arrayOf(
            "chooseImage",
            "previewImage",
            "previewMedia",
            "compressImage",
            "saveImageToPhotosAlbum",
            "editImage",
            "cropImage"
    )

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?, callback: ICallback) {
        // Reading imageModuleHandler here creates the handler if no event has used it yet.
        imageModuleHandler.onActivityResult(requestCode, resultCode, data, callback)
    }

    override fun onDestroy() {
        // Skipping a handler that was never created avoids building one only to destroy it.
        if (!imageModuleHandlerLazy.isInitialized()) return
        imageModuleHandler.onDestroy()
    }

    private fun chooseImage(event: String, param: JSONObject, callback: EventApi.EventCallback) {
        FLog.d("ImageModule", "chooseImage param=$param")
        imageModuleHandler.chooseImage(event, param, callback)
    }

    private fun previewImage(param: JSONObject, callback: ICallback) {
        imageModuleHandler.previewImage(param, callback)
    }

    private fun saveImageToPhotosAlbum(event: String, param: JSONObject, callback: ICallback) {
        // A new scope manager is made on each call for this applet's appId. After a grant, it is
        // handed on to the handler together with the request.
        val appletScopeManager = AppletScopeManager(context, host.appId)
        val requests = ScopeRequest().apply {
            addScope("scope.writePhotosAlbum")
        }
        appletScopeManager.requestScope(host, requests) { authorize: Boolean ->
            if (authorize) {
                imageModuleHandler.saveImageToPhotosAlbum(event, param, appletScopeManager, requests, callback)
            } else {
                // On denial, the refused scope is reported back to the manager as false before the
                // caller receives the authDeny failure for this event.
                appletScopeManager.authResultCallback("scope.writePhotosAlbum", false)
                authDeny(callback, event)
            }
        }
    }

    private fun compressImage(param: JSONObject, callback: ICallback) {
        imageModuleHandler.compressImage(param, callback)
    }

    private fun cropImage(event: String, param: JSONObject, callback: ICallback) {
        imageModuleHandler.cropImage(event, param, callback)
    }

    private fun previewMedia(param: JSONObject, callback: ICallback) {
        imageModuleHandler.previewMedia(param, callback)
    }
}
