/*
 * Realm-persisted progress of a user's check-ins against a required count, with probation flag.
 */
package com.ellarel.api.models

import io.realm.RealmObject

open class CheckinInfo : RealmObject() {

    var id: Int = 0
    var name: String? = null
    var requiredCheckins: Int = 0
    var currentCheckinCount: Int = 0
    var pace: Int = 0
    var onProbation: Boolean = false

}
