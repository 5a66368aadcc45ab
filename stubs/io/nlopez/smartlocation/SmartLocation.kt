// Stand-in for the SmartLocation library: its rx module is not served here and its Play services
// provider needs Google Play services, which is not on this host. Locations come from the
// platform LocationManager's GPS provider (see rx.ObservableFactory).
package io.nlopez.smartlocation

import android.content.Context
import io.nlopez.smartlocation.location.LocationProvider

class SmartLocation private constructor(val context: Context) {

    class Builder(context: Context?) {
        private val context: Context = requireNotNull(context) { "SmartLocation needs a context" }

        fun build(): SmartLocation = SmartLocation(context.applicationContext ?: context)
    }

    fun location(provider: LocationProvider): LocationControl = LocationControl(context, provider)

    /** What to watch (context and provider); ObservableFactory turns it into updates. */
    class LocationControl internal constructor(val context: Context, val provider: LocationProvider)
}
