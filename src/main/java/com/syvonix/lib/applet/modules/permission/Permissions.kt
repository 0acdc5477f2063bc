/*
 * Builds a runtime permission request: chained setters store the callbacks, then go checks the
 * manifest and skips permissions already held. From Android M, go adds a headless
 * PermissionFragment that asks the system and hands the answer to onResult.
 */
package com.syvonix.lib.applet.modules.permission

import android.app.Activity
import android.app.Fragment
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.support.v4.content.ContextCompat

fun Context.isPermissionGranted(permission: String): Boolean =
    ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED

fun Activity.askForPermissions(vararg permissions: String) = PermissionRequest(this, arrayOf(*permissions))

/**
 * The extension and this function compile to the same static signature, so JvmName keeps them
 * apart for Java callers.
 */
@JvmName("askForPermissionsOf")
fun askForPermissions(activity: Activity, vararg permissions: String) = activity.askForPermissions(*permissions)

/**
 * Runtime permission request. "Disallowed by applet": a permission the app's manifest does not
 * request, so it can never be granted.
 */
class PermissionRequest(private val activity: Activity, private val permissions: Array<String>) {

    private var granted: () -> Unit = {}
    private var denied: (Array<String>) -> Unit = {}
    private var disallowed: () -> Unit = {}

    fun onGranted(block: () -> Unit) = apply { granted = block }

    fun onDenied(block: (Array<String>) -> Unit) = apply { denied = block }

    fun onDisallowByApplet(block: () -> Unit) = apply { disallowed = block }

    fun go() {
        val declared = activity.packageManager
            .getPackageInfo(activity.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions.orEmpty()
        // One undeclared permission fails the whole request before anything is asked. Apps that
        // declare no permissions give null here, which is read as an empty list.
        if (permissions.any { it !in declared }) {
            disallowed()
            return
        }
        val missing = permissions.filterNot { activity.isPermissionGranted(it) }.toTypedArray()
        // An empty request, or one whose permissions are all held already, is granted at once.
        if (missing.isEmpty()) {
            granted()
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            denied(missing)
        } else {
            activity.fragmentManager.beginTransaction()
                .add(PermissionFragment().also { it.request = this; it.permissions = missing }, TAG)
                .commitAllowingStateLoss()
        }
    }

    internal fun onResult(permissions: Array<out String>, results: IntArray) {
        // A missing result counts as refused. For example, [CAMERA, RECORD_AUDIO] with results
        // [GRANTED, DENIED] gives denied([RECORD_AUDIO]). Empty arrays, which the system sends
        // when the request is interrupted, give denied with an empty array.
        val refused = permissions.filterIndexed { i, _ -> results.getOrNull(i) != PackageManager.PERMISSION_GRANTED }
        if (permissions.isEmpty() || refused.isNotEmpty()) denied(refused.toTypedArray()) else granted()
    }

    private companion object {
        const val TAG = "permission_request_fragment"
    }
}

@Suppress("DEPRECATION")
class PermissionFragment : Fragment() {

    internal var request: PermissionRequest? = null
    internal var permissions: Array<String> = emptyArray()

    override fun onCreate(savedInstanceState: android.os.Bundle?) {
        super.onCreate(savedInstanceState)
        // A fragment restored by the system has no request, so it removes itself instead of
        // asking.
        if (request == null) {
            fragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(permissions, REQUEST_CODE)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode != REQUEST_CODE) return
        fragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()
        request?.onResult(permissions, grantResults)
        request = null
    }

    private companion object {
        const val REQUEST_CODE = 0x7e1
    }
}
