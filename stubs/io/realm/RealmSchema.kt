// Stand-in for Realm (io.realm), written for this project because the real library (native core +
// bytecode transformer) cannot run on the JVM: an in-memory object store with only what the app calls.
package io.realm

import io.realm.internal.ColumnInfo

/** Knows every RealmObject subclass stored so far or found in com.ellarel.api.models. */
class RealmSchema internal constructor() {
    operator fun get(className: String): RealmObjectSchema? = RealmStore.modelClass(className)?.let { RealmObjectSchema(it) }

    /** Column indices exist only in Realm core (called by the generated proxy, which never runs here). */
    fun getColumnInfo(clazz: Class<out RealmModel>): ColumnInfo =
        throw UnsupportedOperationException("not available: Realm core")
}

class RealmObjectSchema internal constructor(val modelClass: Class<*>) {
    val className: String get() = modelClass.simpleName

    fun hasPrimaryKey(): Boolean = primaryKeyField(modelClass) != null

    fun getPrimaryKey(): String = primaryKeyField(modelClass)?.name
        ?: throw IllegalStateException(" does not have a primary key defined")
}
