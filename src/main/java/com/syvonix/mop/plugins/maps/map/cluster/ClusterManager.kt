package com.syvonix.mop.plugins.maps.map.cluster

import com.syvonix.mop.plugins.maps.map.cluster.renderer.ClusterRenderer
import com.syvonix.mop.plugins.maps.map.model.LatLng
import com.syvonix.mop.plugins.maps.map.model.MyClusterItem
import kotlin.math.abs
import kotlin.math.pow

/**
 * Groups the markers that join clusters: items closer than [GRID_PX] screen pixels at the current
 * zoom become one cluster, drawn by the renderer through the SDK's marker layer.
 */
abstract class ClusterManager<T : MyClusterItem, M : Any, MO>(val markerLayer: com.syvonix.mop.plugins.maps.map.markers.ClusterRenderer<M, MO>) {
    interface MarkerClickListener<M> {
        fun onMarkerClick(marker: M): Boolean
    }

    interface ClusterItemClickListener<M> {
        fun onClusterItemClick(clusterItem: M): Boolean
    }

    interface ClusterClickListener<M, T> {
        fun onClusterClick(marker: M, cluster: Cluster<T>): Boolean
    }

    class Algorithm<T> {
        val items = mutableListOf<T>()
        fun addItem(item: T) = items.add(item)
        fun removeItem(item: T) = items.remove(item)
    }

    private class StaticCluster<T>(override val position: LatLng, override val items: MutableList<T>) : Cluster<T>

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
        markerLayer.clusterClickListener = listener as ClusterClickListener<M, MyClusterItem>
    }

    fun clearItems() = algorithm.items.clear()

    fun cluster() {
        val grid = GRID_PX * 360 / (256 * 2.0.pow(readZoom(getCameraPosition()).toDouble()))
        val clusters = mutableListOf<StaticCluster<T>>()
        algorithm.items.forEach { item ->
            val near = clusters.firstOrNull { abs(it.position.latitude - item.position.latitude) < grid && abs(it.position.longitude - item.position.longitude) < grid }
            if (near == null) clusters.add(StaticCluster(item.position, mutableListOf(item))) else near.items.add(item)
        }
        renderer.render(clusters)
    }

    fun onCameraIdle() {
        if (algorithm.items.isNotEmpty()) cluster()
    }

    fun destroy() = markerLayer.clear()

    companion object {
        const val GRID_PX = 100
    }
}
