package com.ellarel.api.models

import io.realm.RealmObject

/**
 * Realm cannot store a list of plain Int values, so each id is wrapped in this object.
 */
open class RealmInt(var value: Int) : RealmObject()
{
    //We want to have a blank constructor but have the data have 0 as default, so the only way to do this it seems is:
    constructor() : this(0) {
        //No code needed
    }
}
