// Stand-in for SmartLocation's LocationProvider: see io.nlopez.smartlocation.SmartLocation.
package io.nlopez.smartlocation.location

/** A source of locations; [providerName] is the LocationManager provider it reads. */
interface LocationProvider {
    /**
     * SmartLocation's LocationProvider has no such property; it starts and stops updates itself.
     */
    val providerName: String
}
