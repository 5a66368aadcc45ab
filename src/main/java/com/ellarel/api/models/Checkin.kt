/*
 * Realm-stored check-in record, keyed by id, that refers to an Event and a User.
 */
package com.ellarel.api.models

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class Checkin : RealmObject() {
    @PrimaryKey
    var id : Int = 0
    var checkInType : String? = null
    var checkOutType : String? = null
    /**
     * Both times are nullable, so a time that was never set stays null instead of reading as zero.
     */
    var checkinTime : Double? = null
    var checkoutTime : Double? = null
    var event : Event? = null
    var user : User? = null
}
