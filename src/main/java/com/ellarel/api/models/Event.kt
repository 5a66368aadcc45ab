/*
 * Stores one event as a Realm record keyed by eventId, linking a Location and a MeterPeriod, with
 * check-in flags and contact details.
 */
package com.ellarel.api.models

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class Event : RealmObject() {
    @PrimaryKey
    var eventId: Int = 0

    var eventName: String? = null
    var eventDescription: String? = null
    var eventUrl: String? = null
    var eventStart: Long = 0
    var eventEnd: Long = 0
    var location: Location? = null

    var minAttendance: Int? = null
    /**
     * Privacy and both self check-in modes default to on; binary check-in defaults to off.
     */
    var privateFlag: Boolean = true
    var selfCheckin: Boolean = true
    var beaconSelfCheckin: Boolean = true
    var binaryCheckin: Boolean = false

    var contactFirstName: String? = null
    var contactLastName: String? = null
    var contactEmail: String? = null
    var contactPhoneNumber: String? = null

    var meterPeriod: MeterPeriod? = null

    var eventSeriesId: Int? = null
}
