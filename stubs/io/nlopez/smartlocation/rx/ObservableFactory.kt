// Stand-in for SmartLocation's rx module: it is not served here. Updates come from the platform
// LocationManager, registered on subscribe and removed on dispose.
package io.nlopez.smartlocation.rx

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import android.util.Log
import io.nlopez.smartlocation.SmartLocation
import io.nlopez.smartlocation.location.providers.LocationGooglePlayServicesProvider
import io.reactivex.Observable

object ObservableFactory {

    /** Emits the last known location (if any), then every update; errors if location is denied. */
    @JvmStatic
    fun from(control: SmartLocation.LocationControl): Observable<Location> = Observable.create { emitter ->
        val manager = control.context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val providerName = control.provider.providerName
        val listener = LocationListener { emitter.onNext(it) }
        try {
            val provider = control.provider
            if (provider is LocationGooglePlayServicesProvider && provider.checkLocationSettings &&
                    !manager.isProviderEnabled(providerName)) {
                Log.w("SmartLocation", "Location provider $providerName is disabled")
            }
            manager.getLastKnownLocation(providerName)?.let { emitter.onNext(it) }
            if (emitter.isDisposed) return@create
            manager.requestLocationUpdates(providerName, 0L, 0f, listener, Looper.getMainLooper())
            emitter.setCancellable { manager.removeUpdates(listener) }
        } catch (e: SecurityException) {
            emitter.tryOnError(e)
        } catch (e: IllegalArgumentException) {
            emitter.tryOnError(e)
        }
    }
}
