/*
 * Shows a bottom sheet that lists whichever of four navigation apps are installed, then hands a
 * destination to the app the user taps. showMapChooser converts bd09ll coordinates when asked, and
 * ChooserItemBinder shows or hides each row by an install check and links its click to one launch
 * function. Each launch function checks the install again, fills that app's URL template and
 * starts an intent. It returns false and shows a toast when the app is missing or the start
 * throws. The binder turns that boolean into success or failure on the optional callback and
 * dismisses the sheet.
 */
package com.syvonix.mop.plugins.maps.map.util

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.net.Uri
import android.support.design.widget.BottomSheetDialog
import android.support.v4.app.FragmentActivity
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.mop.plugins.maps.R
import com.syvonix.mop.plugins.maps.location.CoordinateConverter
import java.util.Locale

object MapNavigator {
    fun showMapChooser(
        activity: FragmentActivity,
        coordType: String,
        longitude: Double,
        latitude: Double,
        destination: String,
        callback: ICallback? = null
    ) {
        // These mutable copies let the bd09ll branch replace the coordinates that the click
        // lambdas below capture; any other coordType, in any letter case, passes the inputs
        // through unchanged.
        var longitudeTmp = longitude
        var latitudeTmp = latitude
        when (coordType.toLowerCase(Locale.getDefault())) {
            "bd09ll" -> {
                val coordinateConverter = CoordinateConverter()
                val converter = coordinateConverter.convert(latitude, longitude)

                latitudeTmp = converter.latitude
                longitudeTmp = converter.longitude
            }
        }
        // One binder shares the optional callback across all four rows, so any tapped row reports
        // to the same caller.
        val itemBinder = ChooserItemBinder(callback)
        val bottomSheetDialog = BottomSheetDialog(activity)

        bottomSheetDialog.setContentView(R.layout.fin_mop_plugins_map_chooser_dialog)
        bottomSheetDialog.show()
        // Clears the background of the sheet's container view, which is found by the design
        // library's id; if that view is absent, nothing changes.
        bottomSheetDialog.findViewById<View>(R.id.design_bottom_sheet)?.apply {
            background = null
        }

        // Every item is bound, so "or" is used instead of "||" to avoid short-circuiting
        var anyInstalled = false
        anyInstalled = anyInstalled or itemBinder.bindItem(
            bottomSheetDialog.findViewById(R.id.amapBtn),
            bottomSheetDialog,
            {
                MapUtils.isAmapInstalled(activity.packageManager)
            },
            {
                // The chooser never passes a start point, so each launcher takes its no-origin
                // branch; the destination name goes only to the three apps whose launchers accept
                // one.
                launchAmap(
                    activity,
                    null,
                    null,
                    null,
                    longitudeTmp,
                    latitudeTmp,
                    destination
                )
            }
        )
        anyInstalled = anyInstalled or itemBinder.bindItem(
            bottomSheetDialog.findViewById(R.id.baiduMapBtn),
            bottomSheetDialog,
            {
                MapUtils.isBaiduMapInstalled(activity.packageManager)
            },
            {
                launchBaiduMap(
                    activity,
                    null,
                    null,
                    null,
                    longitudeTmp,
                    latitudeTmp,
                    destination
                )
            }
        )
        anyInstalled = anyInstalled or itemBinder.bindItem(
            bottomSheetDialog.findViewById(R.id.tencentMapBtn),
            bottomSheetDialog,
            {
                MapUtils.isTencentMapInstalled(activity.packageManager)
            },
            {
                launchTencentMap(
                    activity,
                    null,
                    null,
                    null,
                    longitudeTmp,
                    latitudeTmp,
                    destination
                )
            }
        )

        anyInstalled = anyInstalled or itemBinder.bindItem(
            bottomSheetDialog.findViewById(R.id.googleMapBtn),
            bottomSheetDialog,
            {
                MapUtils.isGoogleMapInstalled(activity.packageManager)
            },
            {
                launchGoogleMaps(
                    activity,
                    null,
                    null,
                    longitudeTmp,
                    latitudeTmp
                )
            }
        )
        // The empty tip is shown only when none of the four install checks returned true.
        if (anyInstalled) {
            bottomSheetDialog.findViewById<View>(R.id.emptyTip)?.visibility = View.GONE
        } else {
            bottomSheetDialog.findViewById<View>(R.id.emptyTip)?.visibility = View.VISIBLE
        }
        val itemsLayout = bottomSheetDialog.findViewById<ViewGroup>(R.id.itemsLayout)
        // The !! requires the layout to contain itemsLayout; otherwise this throws after the sheet
        // is already shown. The first visible row gets the top-item background because hidden rows
        // above it would otherwise leave it at the top; if every row is hidden, no row is changed.
        for (i in 0 until itemsLayout!!.childCount) {
            val child = itemsLayout.getChildAt(i)
            if (child.visibility == View.VISIBLE) {
                child.setBackgroundResource(R.drawable.fin_mop_plugins_dialog_item_top)
                break
            }
        }
        // Dismisses the sheet, then reports "cancel" to the callback as a failure.
        bottomSheetDialog.findViewById<View>(R.id.cancelBtn)?.setOnClickListener {
            bottomSheetDialog.dismiss()
            callback?.fail("cancel")
        }
    }


    /**
     * Opens Google Maps driving directions by limiting a directions URL to the Google Maps
     * package; returns true only if the activity started.
     */
    fun launchGoogleMaps(
        activity: Activity,
        startLongitude: Double?,
        startLatitude: Double?,
        endLongitude: Double,
        endLatitude: Double
    ): Boolean {
        val notInstalled = activity.getString(R.string.fin_mop_plugin_google_map_not_installed)
        if (MapUtils.isGoogleMapInstalled(activity.packageManager)) {
            // The origin stays empty unless both start values are given; for example,
            // startLatitude 31.2 and startLongitude 121.5 give "31.2,121.5" through toString.
            var start = ""
            if (startLongitude != null && startLatitude != null) {
                start = startLatitude.toString() + "," + startLongitude.toString()
            }
            // With Locale.US, %f prints six decimals with a dot separator whatever the device
            // locale, so 39.9 becomes 39.900000.
            val url =
                "https://www.google.com/maps/dir/?api=1&origin=%s&destination=%f,%f&travelmode=driving".format(
                    Locale.US,
                    start,
                    endLatitude,
                    endLongitude
                )
            try {
                activity.startActivity(
                    Intent(Intent.ACTION_VIEW).setPackage("com.google.android.apps.maps")
                        .setData(Uri.parse(url))
                )
            } catch (e: Exception) {
                // A failing start, such as no activity in that package handling the URL, shows the
                // same not-installed toast as a missing app.
                Toast.makeText(activity, notInstalled, Toast.LENGTH_SHORT).show()
                return false
            }
            return true
        } else {
            Toast.makeText(activity, notInstalled, Toast.LENGTH_SHORT).show()
            return false
        }
    }

    /**
     * 导航到高德地图
     */
    fun launchAmap(
        activity: Activity,
        startLongitude: Double?,
        startLatitude: Double?,
        startName: String?,
        endLongitude: Double,
        endLatitude: Double,
        endName: String
    ): Boolean {
        val notInstalled = activity.getString(R.string.fin_mop_plugin_amap_not_installed)
        if (MapUtils.isAmapInstalled(activity.packageManager)) {
            var sourceName = ""
            // The start name is used only when both start coordinates and the name are present;
            // otherwise sname is empty.
            if (startLongitude != null && startLatitude != null && startName != null) {
                sourceName = startName
            }
            var url = "amapuri://route/plan?sid=sourceApplication=&slat=%s&slon=%s&sname=%s&did=&dlat=%f&dlon=%f&dname=%s&dev=0&t=0&rideType="
            // Missing start coordinates become empty strings, which is why slat and slon use %s
            // and not %f; coordinates that are present print through toString.
            val slon = startLongitude ?: ""
            val slat = startLatitude ?: ""
            // Names are URI-encoded so that spaces or non-ASCII text survive inside the query;
            // latitude comes before longitude in both pairs to match the template.
            url = url.format(Locale.US, slat, slon, Uri.encode(sourceName), endLatitude, endLongitude, Uri.encode(endName))
            try {
                activity.startActivity(
                    Intent(Intent.ACTION_VIEW).setPackage("com.autonavi.minimap")
                        .addCategory(Intent.CATEGORY_DEFAULT).setData(Uri.parse(url))
                )
            } catch (e: Exception) {
                Toast.makeText(activity, notInstalled, Toast.LENGTH_SHORT).show()
                return false
            }
            return true
        } else {
            Toast.makeText(activity, notInstalled, Toast.LENGTH_SHORT).show()
            return false
        }
    }

    fun launchTencentMap(
        activity: Activity,
        startLongitude: Double?,
        startLatitude: Double?,
        startName: String?,
        endLongitude: Double,
        endLatitude: Double,
        endName: String
    ): Boolean {
        val notInstalled = activity.getString(R.string.fin_mop_plugin_tencent_map_not_installed)
        if (MapUtils.isTencentMapInstalled(activity.packageManager)) {
            var url = "qqmap://map/routeplan?type=drive&from=%s&fromcoord=%s&to=%s&tocoord=%f,%f&referer="
            // Without start coordinates, the literal CurrentLocation is sent as fromcoord; with
            // them it becomes "lat,lon".
            var fromCoord = "CurrentLocation"
            if (startLongitude != null && startLatitude != null) {
                fromCoord = "$startLatitude,$startLongitude"
            }
            url = url.format(Locale.US, Uri.encode(startName ?: ""), fromCoord, Uri.encode(endName), endLatitude, endLongitude)
            try {
                // Unlike the Amap and Google intents, this one sets no action, only the package
                // and the data URI.
                activity.startActivity(
                    Intent().setPackage("com.tencent.map").setData(Uri.parse(url))
                )
            } catch (e: Exception) {
                Toast.makeText(activity, notInstalled, Toast.LENGTH_SHORT).show()
                return false
            }
            return true
        } else {
            Toast.makeText(activity, notInstalled, Toast.LENGTH_SHORT).show()
            return false
        }
    }

    fun launchBaiduMap(
        activity: Activity,
        startLongitude: Double?,
        startLatitude: Double?,
        startName: String?,
        endLongitude: Double,
        endLatitude: Double,
        endName: String
    ): Boolean {
        val notInstalled = activity.getString(R.string.fin_mop_plugin_baidu_map_not_installed)
        if (MapUtils.isBaiduMapInstalled(activity.packageManager)) {
            var latLng = ""
            // The origin is filled only when both start coordinates exist, in the form
            // name:<encoded name>|latlng:lat,lon, with an empty name if startName is null;
            // otherwise origin stays empty.
            if (startLongitude != null && startLatitude != null) {
                latLng = "name:" + Uri.encode(startName ?: "") + "|latlng:" + startLatitude + "," + startLongitude
            }
            var url =
                "baidumap://map/direction?origin=%s&destination=name:%s|latlng:%f,%f&coord_type=gcj02&mode=driving"
            url = url.format(Locale.US, latLng, Uri.encode(endName), endLatitude, endLongitude)
            try {
                activity.startActivity(
                    Intent().setPackage("com.baidu.BaiduMap")
                        .setData(Uri.parse(url))
                )
            } catch (e: Exception) {
                Toast.makeText(activity, notInstalled, Toast.LENGTH_SHORT).show()
                return false
            }
            return true
        } else {
            Toast.makeText(activity, notInstalled, Toast.LENGTH_SHORT).show()
            return false
        }
    }

    /**
     * Binds one chooser row: the install check runs once, at bind time. Its result sets the row's
     * visibility and is returned for the empty-tip decision, even when the view is null.
     */
    private class ChooserItemBinder(val callback: ICallback?) {
        fun bindItem(
            view: View?,
            dialog: Dialog,
            visible: () -> Boolean,
            action: () -> Boolean
        ): Boolean {

            val result = visible.invoke()
            view?.visibility = if (result) View.VISIBLE else View.GONE
            // On click, the launcher's boolean chooses between onSuccess(null) and the failure
            // message, and the dialog is dismissed in either case after the callback.
            view?.setOnClickListener {
                if (action.invoke()) {
                    callback?.onSuccess(null)
                } else {
                    callback?.fail("map app may not be installed")
                }
                dialog.dismiss()
            }
            return result
        }
    }
}
