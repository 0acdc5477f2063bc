/*
 * Each public method only picks the MIME types and hands everything to pick. pick builds one
 * GET_CONTENT intent and starts it from the fragment when one is given, else from the activity, so
 * the result arrives at that component's onActivityResult with requestCode.
 */
package com.syvonix.lib.applet.utils

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.support.v4.app.Fragment

/**
 * Opens the system picker for images, videos or both.
 */
object MediaPicker {

    fun pickImage(activity: Activity, allowMultiple: Boolean, requestCode: Int, fragment: Fragment?, onError: () -> Unit) =
        pick(activity, allowMultiple, requestCode, fragment, onError, "image/*")

    fun pickVideo(activity: Activity, allowMultiple: Boolean, requestCode: Int, fragment: Fragment?, onError: () -> Unit) =
        pick(activity, allowMultiple, requestCode, fragment, onError, "video/*")

    fun pickMix(activity: Activity, allowMultiple: Boolean, requestCode: Int, fragment: Fragment?, onError: () -> Unit) =
        pick(activity, allowMultiple, requestCode, fragment, onError, "image/*", "video/*")

    private fun pick(activity: Activity, allowMultiple: Boolean, requestCode: Int, fragment: Fragment?, onError: () -> Unit, vararg types: String) {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType(if (types.size == 1) types[0] else "*/*")
            .putExtra(Intent.EXTRA_MIME_TYPES, types)
            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, allowMultiple)
        try {
            fragment?.startActivityForResult(intent, requestCode) ?: activity.startActivityForResult(intent, requestCode)
        } catch (e: ActivityNotFoundException) {
            onError()
        }
    }
}
