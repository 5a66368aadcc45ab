/*
 * Realm-stored user keyed by userId, with optional name fields and lists of check-in info and
 * event ids.
 */
package com.ellarel.api.models

import io.realm.RealmList
import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class User : RealmObject() {
    @PrimaryKey
    var userId: Int = 0

    var customerId: Int = 0
    var username: String? = null
    var firstName: String? = null
    var middleName: String? = null
    var lastName: String? = null
    var nickname: String? = null
    var proctor: Boolean = false
    var checkinInfo: RealmList<CheckinInfo>? = null
    /**
     * Ids are wrapped in RealmInt so the list holds Realm objects.
     */
    var rsvpEventIds: RealmList<RealmInt>? = null
}
