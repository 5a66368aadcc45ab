// Stand-in for Google Maps' LatLng: Google Play services is not on this host.
package com.google.android.gms.maps.model

/**
 * Unlike Maps' LatLng, latitude is not clamped and longitude is not wrapped.
 */
data class LatLng(val latitude: Double, val longitude: Double)
