/*
 * Plain mutable record of a beacon's ids, major and minor values, and expiration.
 */
package com.ellarel.api.models

data class Beacon(
    var beaconId: Int,
    var customerId: Int,
    var eventId: Int,
    var major: Int,
    var minor: Int,
    var expiration: Float
)
