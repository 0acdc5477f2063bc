/*
 * Adapts the shared cluster renderer to the Google Maps SDK. Every override either converts
 * between the project's LatLng model and Google's LatLng, or wraps a single GoogleMap, Marker or
 * MarkerOptions call. The Projection from getProjection travels as Any and is cast back in
 * getBounds. The LatLngBounds that getBounds returns is what containsPoint casts, so these three
 * methods must agree on both types.
 */
package com.syvonix.mop.plugins.maps.map.cluster.renderer

import android.content.Context
import android.graphics.Bitmap

import com.syvonix.mop.plugins.maps.map.cluster.Cluster
import com.syvonix.mop.plugins.maps.map.cluster.ClusterManager
import com.syvonix.mop.plugins.maps.map.model.MyClusterItem
import com.syvonix.mop.plugins.maps.map.model.LatLng as MY_LatLng
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.Projection
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions

class GoogleClusterRenderer(context: Context, map: GoogleMap, clusterManager: ClusterManager<MyClusterItem, Marker, MarkerOptions>)
  : ClusterRenderer<MyClusterItem, Marker, MarkerOptions, BitmapDescriptor>(context, clusterManager) {

  private val googleMap = map

  override fun getBounds(projection: Any): Any {
    return try {
      (projection as Projection).visibleRegion.latLngBounds
    } catch (e: Exception) {
      // On failure, such as a ClassCastException from an argument that is not a Projection, the
      // bounds collapse to the single point (0, 0). Only a point at exactly that position then
      // counts as inside.
      e.printStackTrace()
      LatLngBounds.Builder().include(LatLng(0.0, 0.0)).build()
    }
  }

  override fun configureClusterOptions(cluster: Cluster<MyClusterItem>, markerOptions: MarkerOptions) {
    super.configureClusterOptions(cluster, markerOptions)
    markerOptions.zIndex(Float.MAX_VALUE)
  }

  override fun containsPoint(visibleBounds: Any, point: MY_LatLng): Boolean {
    // This cast is not guarded, so a bounds object of any other type throws here. Otherwise the
    // point is tested against the visible rectangle.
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
    return googleMap.projection
  }

  override fun getZoom(): Float {
    return googleMap.cameraPosition.zoom
  }
}
