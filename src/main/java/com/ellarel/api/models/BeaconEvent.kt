/*
 * Pairs one Beacon with one Event; neither may be null.
 */
package com.ellarel.api.models

data class BeaconEvent(
    var beacon: Beacon,
    var event: Event
)
