package com.syvonix.lib.applet.modules.mediaviewer

import android.os.Parcel
import android.os.Parcelable

/**
 * One item of the viewer: "image" or "video", with its URL (network or file).
 */
class MediaViewerData(val type: String, val url: String) : Parcelable {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(type)
        dest.writeString(url)
    }

    override fun describeContents() = 0

    companion object CREATOR : Parcelable.Creator<MediaViewerData> {
        override fun createFromParcel(source: Parcel) = MediaViewerData(source.readString()!!, source.readString()!!)

        override fun newArray(size: Int) = arrayOfNulls<MediaViewerData>(size)
    }
}
