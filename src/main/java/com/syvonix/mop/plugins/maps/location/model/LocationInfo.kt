/*
 * A place passed between LocationApi and LocationActivity as the location_info extra, written
 * field by field into a Parcel.
 */
package com.syvonix.mop.plugins.maps.location.model

import android.os.Parcel
import android.os.Parcelable

data class LocationInfo(
    val name: String?,
    val address: String?,
    val scale: Float?,
    val latitude: Double,
    val longitude: Double
) : Parcelable {

    /**
     * The read order in createFromParcel must match this write order.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(name)
        dest.writeString(address)
        // writeValue keeps a null scale, which writeFloat could not.
        dest.writeValue(scale)
        dest.writeDouble(latitude)
        dest.writeDouble(longitude)
    }

    override fun describeContents() = 0

    /**
     * The companion is named CREATOR so Android finds it as the class's static CREATOR field.
     */
    companion object CREATOR : Parcelable.Creator<LocationInfo> {
        override fun createFromParcel(source: Parcel) = LocationInfo(
            source.readString(), source.readString(), source.readValue(Float::class.java.classLoader) as Float?,
            source.readDouble(), source.readDouble()
        )

        override fun newArray(size: Int) = arrayOfNulls<LocationInfo>(size)
    }
}
