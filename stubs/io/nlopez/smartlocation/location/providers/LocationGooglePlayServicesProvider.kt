// Stand-in for SmartLocation's Play services provider: Google Play services is not on this host,
// so it reads the platform GPS provider instead of the fused one.
package io.nlopez.smartlocation.location.providers

import android.location.LocationManager
import io.nlopez.smartlocation.location.LocationProvider

class LocationGooglePlayServicesProvider : LocationProvider {
    override val providerName: String = LocationManager.GPS_PROVIDER

    /** When set, subscribing logs a warning if the GPS provider is switched off. */
    var checkLocationSettings = false
        private set

    /**
     * Only logs here; the library's provider can prompt the user.
     */
    fun setCheckLocationSettings(check: Boolean) {
        checkLocationSettings = check
    }
}
