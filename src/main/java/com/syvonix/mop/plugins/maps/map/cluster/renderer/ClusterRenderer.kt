/*
 * render() clears the manager's marker layer and then adds one marker per cluster through the
 * layer's creator. A single-item marker is recorded in layer.items and carries that item's model.
 * A multi-item marker is recorded in layer.clusters, which lets click handling map a marker back
 * to its item or cluster. Map-SDK steps such as options, icon conversion, positions and projection
 * are left to subclasses.
 */
package com.syvonix.mop.plugins.maps.map.cluster.renderer

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import com.syvonix.mop.plugins.maps.map.cluster.Cluster
import com.syvonix.mop.plugins.maps.map.cluster.ClusterManager
import com.syvonix.mop.plugins.maps.map.model.LatLng
import com.syvonix.mop.plugins.maps.map.model.MyClusterItem

/** Draws each cluster as a count bubble and each lone item as its own marker. */
abstract class ClusterRenderer<T : MyClusterItem, M : Any, MO, BD>(val context: Context, private val clusterManager: ClusterManager<T, M, MO>) {
    open fun initialize() {}

    open fun configureClusterOptions(cluster: Cluster<T>, markerOptions: MO) {
        // The bubble is 40 dp square. At density 2.5 that is 100 px.
        val size = (40 * context.resources.displayMetrics.density).toInt()
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(0x1E, 0x90, 0xFF) }
        Canvas(bitmap).apply {
            drawCircle(size / 2F, size / 2F, size / 2F, paint)
            paint.color = Color.WHITE
            paint.textSize = size / 2.5F
            paint.textAlign = Paint.Align.CENTER
            // Shifting the baseline down by a third of the text size roughly centres the digits.
            // For size 100 the text size is 40, so the baseline falls at 63.3.
            drawText(cluster.items.size.toString(), size / 2F, size / 2F + paint.textSize / 3, paint)
        }
        setMarkerIcon(markerOptions, toBitmapDescriptor(bitmap))
    }

    fun render(clusters: List<Cluster<T>>) {
        val layer = clusterManager.markerLayer
        // Clearing first removes the markers from the previous zoom, so they are not left behind.
        layer.clear()
        val creator = layer.newCreator()
        clusters.forEach { cluster ->
            val options = createMarkerOptions(cluster.position)
            if (cluster.items.size == 1) {
                // A lone item keeps the icon from createMarkerOptions and carries its own model.
                layer.items[creator.addMarker(options, cluster.items.first().model)] = cluster.items.first()
            } else {
                configureClusterOptions(cluster, options)
                // Cluster markers carry no model, only the count icon.
                @Suppress("UNCHECKED_CAST")
                layer.clusters[creator.addMarker(options, null)] = cluster as Cluster<MyClusterItem>
            }
        }
    }

    abstract fun getBounds(projection: Any): Any
    abstract fun containsPoint(visibleBounds: Any, point: LatLng): Boolean
    abstract fun toBitmapDescriptor(bitmap: Bitmap): BD
    abstract fun setMarkerIcon(markerOptions: MO, bd: BD)
    abstract fun getMarkerPosition(marker: M): LatLng
    abstract fun setMarkerPosition(marker: M, position: LatLng)
    abstract fun createMarkerOptions(position: LatLng): MO
    abstract fun getProjection(): Any
    abstract fun getZoom(): Float
}
