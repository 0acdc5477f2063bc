/*
 * Adapts the shared cluster renderer to the AMap SDK. Each override either converts between the
 * project's own LatLng model and AMap's LatLng, or wraps one AMap marker, icon or camera call.
 * getProjection hands out the AMap Projection as an untyped object, and getBounds casts it back to
 * read the visible region, so the two must agree on that type. containsPoint in turn casts
 * whatever getBounds produced to LatLngBounds.
 */
package com.syvonix.mop.plugins.maps.map.cluster.renderer

import android.content.Context
import android.graphics.Bitmap

import com.amap.api.maps.AMap
import com.amap.api.maps.Projection
import com.amap.api.maps.model.BitmapDescriptor
import com.amap.api.maps.model.BitmapDescriptorFactory
import com.amap.api.maps.model.LatLng
import com.amap.api.maps.model.LatLngBounds
import com.amap.api.maps.model.Marker
import com.amap.api.maps.model.MarkerOptions
import com.syvonix.mop.plugins.maps.map.cluster.Cluster
import com.syvonix.mop.plugins.maps.map.cluster.ClusterManager
import com.syvonix.mop.plugins.maps.map.model.MyClusterItem
import com.syvonix.mop.plugins.maps.map.model.LatLng as MY_LatLng

class AmapClusterRenderer(context: Context, map: AMap, clusterManager: ClusterManager<MyClusterItem, Marker, MarkerOptions>)
  : ClusterRenderer<MyClusterItem, Marker, MarkerOptions, BitmapDescriptor>(context, clusterManager) {

  private val aMap = map

  override fun getBounds(projection: Any): Any {
    return try {
      (projection as Projection).visibleRegion.latLngBounds
    } catch (e: Exception) {
      // If the cast or the visible-region read fails, the fallback bounds hold only the single
      // point (0, 0). containsPoint then reports true only for a point at exactly latitude 0,
      // longitude 0.
      e.printStackTrace()
      LatLngBounds.Builder().include(LatLng(0.0, 0.0)).build()
    }
  }

  override fun configureClusterOptions(cluster: Cluster<MyClusterItem>, markerOptions: MarkerOptions) {
    // The base options are applied first. The z-index is then raised to the largest float, so
    // cluster markers draw above any marker with a lower z-index.
    super.configureClusterOptions(cluster, markerOptions)
    markerOptions.zIndex(Float.MAX_VALUE)
  }

  override fun containsPoint(visibleBounds: Any, point: MY_LatLng): Boolean {
    return (visibleBounds as LatLngBounds).contains(LatLng(point.latitude, point.longitude))
  }

  override fun toBitmapDescriptor(bitmap: Bitmap): BitmapDescriptor {
    return BitmapDescriptorFactory.fromBitmap(bitmap)
  }

  override fun setMarkerIcon(markerOptions: MarkerOptions, bd: BitmapDescriptor) {
    markerOptions.icon(bd)
  }

  override fun getMarkerPosition(marker: Marker): MY_LatLng {
    val position = marker.position
    return MY_LatLng(position.latitude, position.longitude)
  }

  override fun setMarkerPosition(marker: Marker, position: MY_LatLng) {
    marker.position = LatLng(position.latitude, position.longitude)
  }

  override fun createMarkerOptions(position: MY_LatLng): MarkerOptions {
    return MarkerOptions().position(LatLng(position.latitude, position.longitude))
  }

  override fun getProjection(): Any {
    return aMap.projection
  }

  override fun getZoom(): Float {
    return aMap.cameraPosition.zoom
  }
}
