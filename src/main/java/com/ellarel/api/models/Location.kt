/*
 * Stores a place as a Realm record keyed by id, with address text and coordinates.
 */
package com.ellarel.api.models

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class Location : RealmObject() {
    @PrimaryKey
    var id: Int = 0
    var title: String? = null
    var streetAddress1: String? = null
    var streetAddress2: String? = null
    var cityAddress: String? = null
    var stateAddress: String? = null
    var postalCode: String? = null
    var checkInRadius: Int? = null
    /**
     * Coordinates default to 0.0 rather than null when unset.
     */
    var latitude: Double = 0.0
    var longitude: Double = 0.0
}
