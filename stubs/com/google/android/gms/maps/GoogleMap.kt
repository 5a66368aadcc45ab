// Stand-in for Google Maps' GoogleMap, UiSettings and camera updates: Google Play services is not
// on this host. The map draws no tiles; it keeps the state the app sets (camera, markers, flags).
package com.google.android.gms.maps

import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions

class GoogleMap {
    /**
     * A plain flag here. Google Maps' setter throws SecurityException without a location
     * permission.
     */
    var isMyLocationEnabled = false
    val uiSettings = UiSettings()

    var cameraPosition = CameraPosition(LatLng(0.0, 0.0), 2f)
        private set

    private val markerList = mutableListOf<Marker>()
    /** The markers currently on the map, oldest first. */
    val markers: List<Marker> get() = markerList.toList()

    fun moveCamera(update: CameraUpdate) {
        cameraPosition = update.applyTo(cameraPosition)
    }

    /** No frames to animate here, so the camera lands on the target at once. */
    fun animateCamera(update: CameraUpdate) = moveCamera(update)

    fun addMarker(options: MarkerOptions): Marker {
        val position = requireNotNull(options.markerPosition) { "MarkerOptions has no position" }
        return Marker(this, position, options.markerTitle).also { markerList += it }
    }

    internal fun removeMarker(marker: Marker) {
        markerList.remove(marker)
    }
}

class UiSettings {
    var isMyLocationButtonEnabled = true
}

fun interface OnMapReadyCallback {
    fun onMapReady(googleMap: GoogleMap)
}

class CameraUpdate internal constructor(private val transform: (CameraPosition) -> CameraPosition) {
    internal fun applyTo(position: CameraPosition): CameraPosition = transform(position)
}

object CameraUpdateFactory {
    private const val MIN_ZOOM = 2f
    private const val MAX_ZOOM = 21f

    @JvmStatic
    fun newLatLng(latLng: LatLng) = CameraUpdate { it.copy(target = latLng) }

    @JvmStatic
    fun newLatLngZoom(latLng: LatLng, zoom: Float) =
            CameraUpdate { CameraPosition(latLng, zoom.coerceIn(MIN_ZOOM, MAX_ZOOM)) }
}
