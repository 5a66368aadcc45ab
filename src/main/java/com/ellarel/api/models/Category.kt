/*
 * Realm-stored category record; the class is open and every field has a default so Realm can
 * subclass and create it.
 */
package com.ellarel.api.models

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class Category : RealmObject() {

    /**
     * Realm keeps one stored Category per eventCategoryId.
     */
    @PrimaryKey
    var eventCategoryId = 0
    var categoryName: String? = null
    var categoryColor: String? = null
    var categoryDescription: String? = null
    var categoryLogoUrl: String? = null
    var customerId = 0
    var categoryUrl: String? = null
    var meterPeriodId = 0
}
