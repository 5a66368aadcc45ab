/*
 * Immutable record of one check-in by a user, with optional coordinates and device.
 */
package com.ellarel.api.models

data class CheckinEvent (
    val userId: Int,
    val eventId: Int,
    val checkinTime: Long,
    val latitude: Double?,
    val longitude: Double?,
    val major: Int?,
    var minor: Int?,
    val checkinType: String,
    val device: CheckinDevice
)
