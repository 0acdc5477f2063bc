/*
 * Keeps all items in one flat list inside Algorithm and buckets them by a square grid sized from
 * the camera zoom. The renderer then redraws the marker layer from the resulting clusters. The
 * listener setters only store callbacks on that layer. renderer must be assigned before cluster()
 * or onCameraIdle runs.
 */
package com.syvonix.mop.plugins.maps.map.cluster

import com.syvonix.mop.plugins.maps.map.cluster.renderer.ClusterRenderer
import com.syvonix.mop.plugins.maps.map.model.LatLng
import com.syvonix.mop.plugins.maps.map.model.MyClusterItem
import kotlin.math.floor
import kotlin.math.pow

/**
 * Groups the markers that join clusters: items in the same [GRID_PX]-pixel square at the current
 * zoom become one cluster at their mean position, drawn by the renderer through the SDK's marker layer.
 */
abstract class ClusterManager<T : MyClusterItem, M : Any, MO>(val markerLayer: com.syvonix.mop.plugins.maps.map.markers.MarkerLayer<M, MO>) {
    interface MarkerClickListener<M> {
        fun onMarkerClick(marker: M): Boolean
    }

    interface ClusterItemClickListener<M> {
        fun onClusterItemClick(clusterItem: M): Boolean
    }

    interface ClusterClickListener<M, T> {
        fun onClusterClick(marker: M, cluster: Cluster<T>): Boolean
    }

    class Algorithm<T : MyClusterItem> {
        val items = mutableListOf<T>()
        fun addItem(item: T) = items.add(item)
        fun removeItem(item: T) = items.remove(item)

        fun getClusters(zoom: Float): List<Cluster<T>> {
            // Cell size in degrees: GRID_PX pixels over a 256 px world tile scaled by 2^zoom. At
            // zoom 0 this is 36000/256 = 140.625°; at zoom 10 it is about 0.137°.
            val grid = GRID_PX * 360 / (256 * 2.0.pow(zoom.toDouble()))
            // floor keeps cells contiguous across negative coordinates, so -0.05 and 0.05 land in
            // different cells. Each cluster sits at the plain mean of its items' coordinates. With
            // no items the result is empty.
            return items.groupBy { floor(it.position.latitude / grid) to floor(it.position.longitude / grid) }.values.map { cell ->
                StaticCluster(LatLng(cell.sumOf { it.position.latitude } / cell.size, cell.sumOf { it.position.longitude } / cell.size), cell)
            }
        }
    }

    private class StaticCluster<T>(override val position: LatLng, override val items: List<T>) : Cluster<T>

    /**
     * Accessing this before it is assigned throws, so cluster() must not run first.
     */
    lateinit var renderer: ClusterRenderer<T, M, MO, *>
    val algorithm = Algorithm<T>()
    val markerCollection get() = markerLayer

    abstract fun readZoom(cameraPosition: Any): Float

    abstract fun getCameraPosition(): Any

    fun setOnMarkerClickListener(listener: MarkerClickListener<M>) {
        markerLayer.markerClickListener = listener
    }

    fun setOnClusterItemClickListener(listener: ClusterItemClickListener<M>) {
        markerLayer.clusterItemClickListener = listener
    }

    @Suppress("UNCHECKED_CAST")
    fun setOnClusterClickListener(listener: ClusterClickListener<M, T>) {
        // The cast is unchecked because generics are erased, so no runtime check happens here.
        markerLayer.clusterClickListener = listener as ClusterClickListener<M, MyClusterItem>
    }

    /**
     * Only the item list is emptied. Markers already drawn remain until the next render or
     * destroy().
     */
    fun clearItems() = algorithm.items.clear()

    fun cluster() = renderer.render(algorithm.getClusters(readZoom(getCameraPosition())))

    fun onCameraIdle() {
        // With no items the layer is not re-rendered, so any markers already drawn are left as
        // they are.
        if (algorithm.items.isNotEmpty()) cluster()
    }

    fun destroy() = markerLayer.clear()

    companion object {
        const val GRID_PX = 100
    }
}
