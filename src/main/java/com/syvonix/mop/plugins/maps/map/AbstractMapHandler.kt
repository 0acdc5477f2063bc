/*
 * Implements the shared map API on top of a MapFragment, Activity and API name that subclasses
 * supply. Plain calls either turn map values into small JSONObject results or forward marker and
 * settings changes to the fragment, then report through ICallback. Two methods animate a marker:
 * one along a path of points with a single reused ValueAnimator, the other to one destination with
 * an AnimatorSet that moves and rotates it. Running animations are kept in companion maps keyed by
 * marker id and shared by every handler instance. A new animation for the same id cancels the old
 * one.
 */
package com.syvonix.mop.plugins.maps.map

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.FloatEvaluator
import android.animation.ValueAnimator
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Point
import android.support.v4.app.FragmentActivity
import android.view.animation.LinearInterpolator
import android.webkit.URLUtil
import android.util.DisplayMetrics
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.modules.imageloader.BitmapCallback
import com.syvonix.lib.applet.modules.imageloader.ImageLoader
import com.syvonix.mop.plugins.maps.R
import com.syvonix.mop.plugins.maps.map.model.LatLng
import com.syvonix.mop.plugins.maps.map.model.Marker
import com.syvonix.mop.plugins.maps.map.util.CoordTypeUtils
import com.syvonix.mop.plugins.maps.map.util.DistanceUtils
import com.syvonix.mop.plugins.maps.map.util.LatLngEvaluator
import com.syvonix.mop.plugins.maps.map.util.MapNavigator
import com.syvonix.mop.plugins.maps.map.util.MapUtils
import org.json.JSONObject
import java.io.File
import kotlin.math.roundToLong

/**
 * Base implementation of the map api.
 */
abstract class AbstractMapHandler : MapApi {

    /**
     * Created lazily on first use and set back to null once their last entry is removed. The key
     * is a nullable Long, so a null marker id is stored like any other key.
     */
    companion object {
        private var markerAnimators: MutableMap<Long?, ValueAnimator>? = null
        private var markerAnimatorSets: MutableMap<Long?, AnimatorSet>? = null
    }


    protected abstract fun getMapView(): MapFragment

    protected abstract fun getActivity(): FragmentActivity

    protected abstract fun getApiName(): String?

    override fun getMapCenter(callback: ICallback) {
        // The result is the {"rotate": value} object built from the fragment's current rotation.
        callback.onSuccess(rotateToJson(getMapView().getMapRotation()))
    }

    /**
     * Converts the current angle to 360 degrees, namely 360 degrees to 0.
     */
    private fun normalizeAngle(angle: Float): Float {
        // Kotlin's % keeps the sign of the dividend, so -90 % 360 is -90, and adding 360 gives
        // 270. 725 % 360 gives 5, so the result always lies in [0, 360).
        var newAngle = angle % 360
        if (newAngle < 0) {
            newAngle += 360
        }
        return newAngle
    }

    /**
     * Calculates the bearing angle between start point and end point.
     */
    private fun bearing(start: LatLng, end: LatLng): Float {
        // The raw bearing from MapUtils is normalized into [0, 360) before callers add the map
        // rotation to it.
        var bearing = MapUtils.computeBearing(start, end)
        return normalizeAngle(bearing.toFloat())
    }

    /**
     * Convert longitude and latitude coordinates to a JSONObject object.
     */
    protected fun latLngToJson(longitude: Double, latitude: Double): JSONObject {
        val json = JSONObject()
        json.put("longitude", longitude)
        json.put("latitude", latitude)
        return json
    }

    /**
     * A rectangular area on the planar consisting of two diagonal points created by latitude and longitude.
     * @param swlongitude: the longitude of the diagonal point in the southwest direction.
     * @param swlatitude: the latitude of the diagonal point in the southwest direction.
     * @param nelongitude: the longitude of the diagonal point in the northeast direction.
     * @param nelatitude: the latitude of the diagonal point in the northeast direction.
     */
    protected fun boundsToJson(swlongitude: Double, swlatitude: Double, nelongitude: Double, nelatitude: Double): JSONObject {
        // Produces {"southwest": {"longitude", "latitude"}, "northeast": {"longitude",
        // "latitude"}}.
        val json = JSONObject()
        val southwest = JSONObject()
        southwest.put("longitude", swlongitude)
        southwest.put("latitude", swlatitude)
        json.put("southwest", southwest)
        val northeast = JSONObject()
        northeast.put("longitude", nelongitude)
        northeast.put("latitude", nelatitude)
        json.put("northeast", northeast)
        return json
    }

    /**
     * Convert the rotation angle to the json format.
     */
    protected fun rotateToJson(rotate: Float): JSONObject {
        val json = JSONObject()
        json.put("rotate", rotate)
        return json
    }

    protected fun scaleToJson(scale: Float): JSONObject {
        val json = JSONObject()
        json.put("scale", scale)
        return json
    }

    protected fun skewToJson(skew: Float): JSONObject {
        val json = JSONObject()
        json.put("skew", skew)
        return json
    }

    protected fun pointToJson(point: Point): JSONObject {
        val json = JSONObject()
        json.put("x", point.x)
        json.put("y", point.y)
        return json
    }

    override fun addMarkers(markers: List<Marker>, clear: Boolean, callback: ICallback) {
        getMapView().addMarkers(markers, clear)
        // Success is reported as soon as the fragment call returns, with no result data.
        callback.onSuccess(null)
    }

    override fun updateMapSettings(showLocation: Boolean, scaleControl: Boolean, logoPosition: Int, callback: ICallback) {
        getMapView().updateScaleControl(scaleControl)
        getMapView().updateLocationSettings(showLocation, logoPosition)
        callback.onSuccess(null)
    }

    override fun openMapNavigation(longitude: Double, latitude: Double, destination: String, callback: ICallback) {
        // The coordinate type passed to the chooser comes from CoordTypeUtils when MapUtils
        // reports a Baidu fragment. Otherwise it is the fixed string "gcj02".
        val coordType = if (MapUtils.isBaiduMapFragment(getMapView())) { //navigation for baidu map
            CoordTypeUtils.getCoordType(getActivity())
        } else { //navigation for tencent map
            "gcj02"
        }
        MapNavigator.showMapChooser(
            getActivity(), coordType, longitude, latitude, destination, callback)
    }

    override fun moveMarkerAlongPath(markerId: Long?, path: List<LatLng>, autoRotation: Boolean, duration: Int, callback: ICallback) {
        // Lookup order is plain fragment markers first, then the cluster manager's marker
        // collection. The first marker whose id equals markerId is used.
        val markers = getMapView().getMapMarkers()
        var marker = markers.firstOrNull { markerId == MapUtils.getMarkerId(it) }
        if (marker == null) {
            val clusterItems = getMapView().clusterManager?.markerCollection?.markers
            marker = clusterItems?.firstOrNull { markerId == MapUtils.getMarkerId(it) }
        }
        if (marker == null) {
            callback.onFail(apiFail(getApiName(), "marker with markerId($markerId) dose not exist"))
            return
        }
        // A path needs at least two points to form one segment.
        if (path.size < 2) {
            callback.onFail(apiFail(getApiName(), "invalid path"))
            return
        }
        // Listeners are removed before cancel, because cancel fires onAnimationEnd. Without this,
        // the old listener would start its next segment or drop the map entry that is about to be
        // replaced.
        val oldAnimator = markerAnimators?.get(markerId)
        if (oldAnimator != null) {
            oldAnimator.removeAllListeners()
            oldAnimator.cancel()
        }

        // Each segment gets a share of the total duration in proportion to its length, so the
        // marker moves at constant speed over the whole path.
        var totalDistance = 0.0
        for (i in 0 until path.size - 1) {
            totalDistance += DistanceUtils.getDistance(path[i], path[i + 1])
        }
        // Captured and updated by the closure below. It holds the sum of the unshortened durations
        // of every segment started so far.
        var sumDuration = 0L
        // Sets the segment on the animator and shortens its duration by the time already overrun.
        val setObjectValues = fun(animator: ValueAnimator, start: LatLng, end: LatLng, overrun: Long): ValueAnimator {
            val d = DistanceUtils.getDistance(start, end)
            // Example: segments of 100 m and 300 m with duration 2000 give 500 ms and 1500 ms. If
            // every point is the same, totalDistance is 0 and each segment gets 0 ms.
            var du = if (totalDistance > 0) ((d / totalDistance) * duration).roundToLong() else 0L
            sumDuration += du
            // Time already lost is taken out of this segment. For example, 1500 ms with 40 ms
            // overrun becomes 1460 ms, and an overrun larger than the share clamps to 0.
            val rd = du - overrun
            if (rd < 0L) {
                du = 0L
            } else {
                du = rd
            }
            animator.setObjectValues(start, end)
            animator.duration = du
            return animator
        }

        // The marker is placed and rotated for the first segment before the animator starts.
        var start: LatLng = path.first()
        var end: LatLng = path[1]
        if (autoRotation) {
            // The marker rotation is the segment bearing plus the current map rotation, and it is
            // not normalized here.
            MapUtils.setMarkerRotation(marker, this.bearing(start, end) + getMapView().getMapRotation())
        }
        MapUtils.setMarkerPosition(marker, start)
        val animator = ValueAnimator.ofObject(LatLngEvaluator(), start, end)
        animator.interpolator = LinearInterpolator()
        if (markerAnimators == null) {
            markerAnimators = mutableMapOf()
        }
        // The animator is registered before it starts, so a later call for the same id can find
        // and cancel it.
        markerAnimators!![markerId] = animator
        setObjectValues.invoke(animator, start, end, 0L)
        animator.addListener(object : AnimatorListenerAdapter() {
            // next is the index of the start point of the next segment. lastTime is the wall-clock
            // time the whole path began, not when each segment began.
            private var next = 1
            private var lastTime = System.currentTimeMillis()
            override fun onAnimationEnd(animation: Animator) {
                val currentTime = System.currentTimeMillis()
                // Another segment exists while next <= size - 2. With 3 points, the first end
                // moves to segment 1→2 and next becomes 2. The second end fails the test and
                // cleans up.
                if (next <= path.size - 2) {
                    start = path[next]
                    end = path[next + 1]
                    next++
                    if (autoRotation) {
                        MapUtils.setMarkerRotation(marker, bearing(start, end) + getMapView().getMapRotation())
                    }
                    // Overrun is the time elapsed since the path began minus the planned time so
                    // far. Example: with segments of 500 and 1500 ms, the first ends at 520 ms, so
                    // overrun is 20 and the second segment runs 1480 ms.
                    val overrun = currentTime - lastTime - sumDuration
                    // The same animator is reused. Its endpoints and duration are replaced, then
                    // it is restarted from inside its own end callback.
                    setObjectValues.invoke(animator, start, end, overrun)
                    animator.start()
                } else {
                    // After the last segment only the registry entry is cleared, and no callback
                    // is made at completion.
                    markerAnimators?.remove(markerId)
                    if (markerAnimators?.isEmpty() == true) {
                        markerAnimators = null
                    }
                }
            }
        })
        animator.addUpdateListener { animation ->
            var latLng = animation.getAnimatedValue() as LatLng
            MapUtils.setMarkerPosition(marker, latLng)
        }
        animator.start()
        // Success is reported right after the first segment starts, not when the path finishes.
        callback.onSuccess(null)
    }

    override fun removeMarkers(markerIds: Array<Long>, callback: ICallback?) {
        // When the map options carry a markers value, the ids are only removed from the fragment's
        // id list, and the method returns before any marker search.
        val kMarkers = getMapView().getMapOptions().markers
        if (kMarkers != null) {
            getMapView().getMarkerIds().removeAll(markerIds)
            callback?.onSuccess(null)
            return
        }
        var markersRemoved = false
        var clusterItemsRemoved = false
        // Each id is looked up first among the plain markers and then among the cluster
        // algorithm's items, matched by model.id. Ids found in neither place are skipped silently.
        markerIds.forEach {
            val markers = getMapView().getMapMarkers()
            val marker = markers.firstOrNull { mapMarker ->
                it == MapUtils.getMarkerId(mapMarker)
            }
            if (marker != null) {
                getMapView().removeMarker(marker)
                markers.remove(marker)
                markersRemoved = true
            } else {
                val manager = getMapView().clusterManager
                if (manager != null) {
                    val algorithm = manager.algorithm
                    val clusterItem = algorithm.items.firstOrNull { clusterItem ->
                        it == clusterItem.model.id
                    }
                    if (clusterItem != null) {
                        manager.algorithm.removeItem(clusterItem)
                        clusterItemsRemoved = true
                    }
                }
            }
        }
        // Refresh and re-clustering each run once after the loop, and only when that kind of item
        // was actually removed.
        if (markersRemoved) {
            getMapView().refreshMarkers()
        }
        if (clusterItemsRemoved) {
            getMapView().clusterManager?.cluster()
        }
        callback?.onSuccess(null)
    }

    override fun setMarkerAnchor(offset: Array<Double>, callback: ICallback) {
        val x = offset.get(0)
        val y = offset.get(1)
        // Each of the first two entries is clamped into [0.25, 0.75], so 0.9 becomes 0.75 and 0.1
        // becomes 0.25. The array needs at least two entries, and the clamped values are written
        // back into it.
        val anchorX = Math.min(0.75, Math.max(0.25, x))
        val anchorY = Math.min(0.75, Math.max(0.25, y))
        offset[0] = anchorX
        offset[1] = anchorY
    }

    override fun setLocationMarkerIcon(host: Host, iconPath: String, callback: ICallback) {
        val targetDensity = getActivity().resources.displayMetrics.densityDpi
        if (URLUtil.isNetworkUrl(iconPath)) {
            ImageLoader.get(getActivity()).load(iconPath,
                object : BitmapCallback {
                    override fun onLoadSuccess(bitmap: Bitmap) {
                        getActivity().runOnUiThread {
                            // The image is scaled by screen dpi divided by 480 (DENSITY_XXHIGH).
                            // On a 320 dpi screen, a 96 px icon becomes 64 px.
                            var scale = targetDensity * 1.0f / DisplayMetrics.DENSITY_XXHIGH
                            var scaledBitmap = Bitmap.createScaledBitmap(
                                bitmap,
                                (bitmap.width * scale).toInt(),
                                (bitmap.height * scale).toInt(),
                                true
                            )
                            setLocationMarkerBitmap(scaledBitmap)
                        }
                    }

                    override fun onLoadFailure() {
                        // If the network load fails, the bundled default icon is used instead of
                        // reporting failure.
                        getActivity().runOnUiThread {
                            val icon = BitmapFactory.decodeResource(
                                getActivity().resources,
                                R.drawable.fin_mop_plugins_map_location_marker
                            )
                            setLocationMarkerBitmap(icon)
                        }
                    }
                }
            )
        } else {
            // An empty iconPath, or a local path that resolves to an empty string, falls back to
            // the default icon.
            var path = ""
            if (iconPath.isNotEmpty()) {
                path = host.appConfig.getLocalFileAbsolutePath(getActivity(), iconPath)
            }
            if (path.isEmpty()) {
                val icon = BitmapFactory.decodeResource(
                    getActivity().resources,
                    R.drawable.fin_mop_plugins_map_location_marker
                )
                setLocationMarkerBitmap(icon)
            } else {
                if (File(path).exists()) {
                    // With inDensity 480 and inTargetDensity set to the screen dpi, BitmapFactory
                    // applies the same scale as the network branch.
                    val opts = BitmapFactory.Options()
                    // 480px = 160 * 3
                    opts.inDensity = DisplayMetrics.DENSITY_XXHIGH
                    opts.inTargetDensity = targetDensity
                    val icon = BitmapFactory.decodeFile(path, opts)
                    if (icon == null) {
                        // Decoding can return null, for example when the file is not an image.
                        // That case fails without data, unlike the not-found case below.
                        callback.onFail()
                        return
                    }
                    setLocationMarkerBitmap(icon)
                } else {
                    val data = JSONObject()
                    data.put("errMsg", "setLocMarkerIcon: fail file not found")
                    callback.onFail(data)
                    return
                }
            }
        }
        // The network branch reaches this line right after starting the load, so success is
        // reported before the icon is set.
        callback.onSuccess(null)
    }

    override fun moveMarker(markerId: Long?, destination: LatLng, autoRotate: Boolean, rotate: Double, aboveMovement: Boolean, duration: Int, callback: ICallback) {
        val markers = getMapView().getMapMarkers()
        var marker = markers.firstOrNull { markerId == MapUtils.getMarkerId(it) }
        if (marker == null) {
            val clusterItems = getMapView().clusterManager?.markerCollection?.markers
            marker = clusterItems?.firstOrNull { markerId == MapUtils.getMarkerId(it) }
        }
        if (marker == null) {
            callback.onFail(apiFail(getApiName(), "marker with markerId($markerId) dose not exist"))
            return
        }
        // This uses the same cancellation pattern as the path animation. Removing the listeners
        // first stops the old set's end handler from clearing the new entry and calling the old
        // callback.
        var animatorSet = markerAnimatorSets?.get(markerId)
        if (animatorSet != null) {
            animatorSet.removeAllListeners()
            animatorSet.cancel()
        }
        animatorSet = AnimatorSet()
        // Unlike moveMarkerAlongPath, success is reported only when the whole set ends.
        animatorSet!!.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                markerAnimatorSets?.remove(markerId)
                if (markerAnimatorSets?.isEmpty() == true) {
                    markerAnimatorSets = null
                }
                callback.onSuccess(null)
            }
        })
        if (markerAnimatorSets == null) {
            markerAnimatorSets = mutableMapOf()
        }
        markerAnimatorSets!![markerId] = animatorSet
        // The move starts from wherever the marker currently sits, which may be mid-way through a
        // cancelled animation.
        val start = MapUtils.getMarkerPosition(marker)
        val evaluator = LatLngEvaluator()
        val moveAnimator = ValueAnimator.ofObject(evaluator, start, destination)
        moveAnimator.interpolator = LinearInterpolator()
        moveAnimator.duration = duration.toLong()
        moveAnimator.addUpdateListener { animation ->
            var latLng = animation.getAnimatedValue() as LatLng
            MapUtils.setMarkerPosition(marker, latLng)
        }

        var from = normalizeAngle(MapUtils.getMarkerRotation(marker))
        // With autoRotate, the target angle is normalized. Otherwise the caller's rotate value is
        // used as given.
        var to = if (autoRotate) {
            normalizeAngle(bearing(start, destination) + getMapView().getMapRotation())
        } else {
            rotate.toFloat()
        }
        // Rotate along the shorter direction.
        val d = kotlin.math.abs(to - from)
        // Example: from 350 to 10 gives d 340, so to becomes 370 and the marker turns 20 degrees.
        // From 10 to 350, from becomes 370 and the marker turns 370 to 350.
        if (d > 180) {
            if (to > from) {
                from += 360
            } else {
                to += 360
            }
        }
        val rotateDuration: Long
        // Angles that are equal modulo 360 need no turn, so no rotate animator is built.
        if (from % 360 == to % 360) {
            rotateDuration = 0L
        } else {
            rotateDuration = 500L
        }
        var rotateAnimator: ValueAnimator?
        if (rotateDuration != 0L) {
            rotateAnimator = ValueAnimator.ofObject(FloatEvaluator(), from, to)
            rotateAnimator!!.interpolator = LinearInterpolator()
            if (aboveMovement) {
                rotateAnimator.duration = moveAnimator.duration
            } else {
                rotateAnimator.duration = rotateDuration
            }
            rotateAnimator.addUpdateListener { animation ->
                var angle = animation.getAnimatedValue() as Float
                MapUtils.setMarkerRotation(marker, angle)
            }
        } else {
            rotateAnimator = null
        }

        // builder.after(rotateAnimator) starts the move once a 500 ms rotation ends. builder.with
        // runs the rotation alongside the move, over the move's duration.
        val builder = animatorSet.play(moveAnimator)
        if (rotateAnimator != null) {
            if (aboveMovement) {
                builder.with(rotateAnimator)
            } else {
                builder.after(rotateAnimator)
            }
        }
        animatorSet.start()
    }
}
