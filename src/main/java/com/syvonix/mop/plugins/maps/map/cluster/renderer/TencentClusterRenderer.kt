/*
 * Adapts the shared cluster renderer to the Tencent map SDK, building Tencent coordinates through
 * TencentLatLng from the project's own LatLng model. getProjection returns the TencentMap
 * Projection untyped, and getBounds casts it back to read the visible region. containsPoint then
 * casts that result to LatLngBounds, so these methods depend on one another's return types.
 */
package com.syvonix.mop.plugins.maps.map.cluster.renderer

import android.content.Context
import android.graphics.Bitmap

import com.syvonix.mop.plugins.maps.map.cluster.Cluster
import com.syvonix.mop.plugins.maps.map.cluster.ClusterManager
import com.syvonix.mop.plugins.maps.map.model.LatLng as MY_LatLng
import com.syvonix.mop.plugins.maps.map.model.MyClusterItem
import com.syvonix.mop.plugins.maps.map.model.TencentLatLng
import com.tencent.tencentmap.mapsdk.maps.Projection
import com.tencent.tencentmap.mapsdk.maps.TencentMap
import com.tencent.tencentmap.mapsdk.maps.model.BitmapDescriptor
import com.tencent.tencentmap.mapsdk.maps.model.BitmapDescriptorFactory
import com.tencent.tencentmap.mapsdk.maps.model.LatLngBounds
import com.tencent.tencentmap.mapsdk.maps.model.Marker
import com.tencent.tencentmap.mapsdk.maps.model.MarkerOptions

class TencentClusterRenderer(context: Context, map: TencentMap, clusterManager: ClusterManager<MyClusterItem, Marker, MarkerOptions>)
  : ClusterRenderer<MyClusterItem, Marker, MarkerOptions, BitmapDescriptor>(context, clusterManager) {

  private val tencentMap = map

  override fun getBounds(projection: Any): Any {
    return try {
      (projection as Projection).visibleRegion.latLngBounds
    } catch (e: Exception) {
      // When the visible region cannot be read, the fallback bounds hold only (0, 0). From then on
      // containsPoint is true only for that exact point.
      e.printStackTrace()
      LatLngBounds.Builder().include(TencentLatLng(0.0, 0.0)).build()
    }
  }

  override fun configureClusterOptions(cluster: Cluster<MyClusterItem>, markerOptions: MarkerOptions) {
    super.configureClusterOptions(cluster, markerOptions)
    markerOptions.zIndex(Float.MAX_VALUE)
  }

  override fun containsPoint(visibleBounds: Any, point: MY_LatLng): Boolean {
    return (visibleBounds as LatLngBounds).contains(TencentLatLng(point.latitude, point.longitude))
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
    marker.position = TencentLatLng(position.latitude, position.longitude)
  }

  override fun createMarkerOptions(position: MY_LatLng): MarkerOptions {
    // Here the position goes into the MarkerOptions constructor rather than being set by a later
    // call.
    return MarkerOptions(TencentLatLng(position.latitude, position.longitude))
  }

  override fun getProjection(): Any {
    return tencentMap.projection
  }

  override fun getZoom(): Float {
    // The camera position is read null-safely: if there is none, the zoom falls back to 0f.
    return tencentMap.getCameraPosition()?.zoom ?: 0f
  }
}
