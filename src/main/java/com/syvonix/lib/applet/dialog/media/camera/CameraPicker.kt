/*
 * Builder around one Intent for EasyCameraActivity. Each setter adds an extra and returns this for
 * chaining, so the setters must come before start. start adds the app id under EXTRA_APP_ID and
 * launches for a result, which returns to the activity's onActivityResult with requestCode.
 */
package com.syvonix.lib.applet.dialog.media.camera

import android.app.Activity
import android.content.Intent
import com.syvonix.lib.applet.externallib.easyphotos.easyphotos.ui.EasyCameraActivity

/**
 * Starts the in-app camera; the captured file comes back through PhotoPicker.getPhoto.
 */
class CameraPicker(private val activity: Activity) {

    private val intent = Intent(activity, EasyCameraActivity::class.java)

    fun setMediaType(type: String) = apply { intent.putExtra("mediaType", type) }

    fun setMaxDuration(millis: Int) = apply { intent.putExtra("maxDuration", millis) }

    fun setFrontCamera(front: Boolean) = apply { intent.putExtra("frontCamera", front) }

    fun setOutputDir(dir: String) = apply { intent.putExtra("outputDir", dir) }

    fun start(appId: String, requestCode: Int) = activity.startActivityForResult(intent.putExtra("EXTRA_APP_ID", appId), requestCode)
}
