/*
 * Realm-stored record keyed by meterPeriodId that ties a period to a meter, with day counts and
 * Long dates.
 */
package com.ellarel.api.models

import io.realm.RealmObject
import io.realm.annotations.PrimaryKey

open class MeterPeriod: RealmObject() {
    @PrimaryKey
    var meterPeriodId: Int = 0
    var periodId: Int = 0
    var meterId: Int = 0
    var daysTotal: Int = 0
    var startDate: Long = 0
    var endDate: Long = 0
    var paceEndDate: Long = 0
    var daysFromStart: Int = 0
    /**
     * Nullable, so a missing requirement stays distinct from zero.
     */
    var requirement: Int? = null
}
