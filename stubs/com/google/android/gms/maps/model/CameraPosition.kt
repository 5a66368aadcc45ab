// Stand-in for Google Maps' CameraPosition: Google Play services is not on this host.
package com.google.android.gms.maps.model

import android.os.Parcel
import android.os.Parcelable

/** Where the camera looks; parcelable so a controller can keep it in its saved state. */
data class CameraPosition(val target: LatLng, val zoom: Float) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeDouble(target.latitude)
        dest.writeDouble(target.longitude)
        dest.writeFloat(zoom)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<CameraPosition> {
            override fun createFromParcel(source: Parcel): CameraPosition =
                    CameraPosition(LatLng(source.readDouble(), source.readDouble()), source.readFloat())

            override fun newArray(size: Int): Array<CameraPosition?> = arrayOfNulls(size)
        }
    }
}
