// Stand-in for Google Maps' Marker and MarkerOptions: Google Play services is not on this host.
package com.google.android.gms.maps.model

import com.google.android.gms.maps.GoogleMap

/** A marker placed on [map]; remove() takes it off that map. */
class Marker internal constructor(private var map: GoogleMap?, var position: LatLng, var title: String?) {
    fun remove() {
        map?.removeMarker(this)
        map = null
    }

    override fun toString(): String = "Marker(position=$position, title=$title)"
}

class MarkerOptions {
    var markerPosition: LatLng? = null
        private set
    var markerTitle: String? = null
        private set

    fun position(latLng: LatLng): MarkerOptions = apply { markerPosition = latLng }

    fun title(title: String?): MarkerOptions = apply { markerTitle = title }
}
