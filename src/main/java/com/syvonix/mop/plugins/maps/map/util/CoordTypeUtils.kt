/*
 * Reads the coordinate type and map choice from MapSDKInitializer. The context arguments are not
 * used, and isPrivacyAgreed returns true.
 */
package com.syvonix.mop.plugins.maps.map.util

import android.app.Activity
import android.content.Context
import com.syvonix.mop.plugins.maps.map.MapSDKInitializer

object CoordTypeUtils {
    fun getCoordType(activity: Activity) = MapSDKInitializer.coordType

    fun getUsingMap(context: Context) = MapSDKInitializer.usingMap

    fun isPrivacyAgreed(context: Context) = true
}
