/*
 * Adapts the shared cluster renderer to the Baidu map SDK, converting between the project's LatLng
 * model and Baidu's LatLng for markers and bounds. Here the object standing in for a projection is
 * the current MapStatus. getProjection returns it untyped and getBounds casts it back to read its
 * bound, so both methods must stay on MapStatus.
 */
package com.syvonix.mop.plugins.maps.map.cluster.renderer

import android.content.Context
import android.graphics.Bitmap

import com.baidu.mapapi.map.BaiduMap
import com.baidu.mapapi.map.BitmapDescriptor
import com.baidu.mapapi.map.BitmapDescriptorFactory
import com.baidu.mapapi.map.MapStatus
import com.baidu.mapapi.map.Marker
import com.baidu.mapapi.map.MarkerOptions
import com.baidu.mapapi.model.LatLng
import com.baidu.mapapi.model.LatLngBounds
import com.syvonix.mop.plugins.maps.map.cluster.Cluster
import com.syvonix.mop.plugins.maps.map.cluster.ClusterManager
import com.syvonix.mop.plugins.maps.map.model.MyClusterItem
import com.syvonix.mop.plugins.maps.map.model.LatLng as MY_LatLng

class BaiduClusterRenderer(context: Context, map: BaiduMap, clusterManager: ClusterManager<MyClusterItem, Marker, MarkerOptions>) :
  ClusterRenderer<MyClusterItem, Marker, MarkerOptions, BitmapDescriptor>(context, clusterManager) {

  private val baiduMap = map

  override fun getBounds(projection: Any): Any {
    // There is no try/catch here, so passing anything other than a MapStatus throws a
    // ClassCastException to the caller instead of falling back to default bounds.
    return (projection as MapStatus).bound
  }

  override fun configureClusterOptions(cluster: Cluster<MyClusterItem>, markerOptions: MarkerOptions) {
    super.configureClusterOptions(cluster, markerOptions)
    // Baidu's zIndex takes an int, so the largest int gives cluster markers the topmost draw
    // order.
    markerOptions.zIndex(Int.MAX_VALUE)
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
    return baiduMap.mapStatus
  }

  override fun getZoom(): Float {
    // The reported zoom is one below Baidu's own level: a map status zoom of 15.0 is returned as
    // 14.0.
    return baiduMap.mapStatus.zoom - 1
  }
}
