// Stand-in for Realm (io.realm), written for this project because the real library (native core +
// bytecode transformer) cannot run on the JVM: an in-memory object store with only what the app calls.
package io.realm

/** Conditions are ANDed; results follow insertion order. Fields are read by reflection. */
class RealmQuery<E : RealmModel> internal constructor(private val clazz: Class<E>) {
    private val conditions = ArrayList<(Any) -> Boolean>()

    private fun where(fieldName: String, test: (Any?) -> Boolean): RealmQuery<E> {
        val field = fieldOf(clazz, fieldName)
        conditions += { test(field.get(it)) }
        return this
    }

    fun equalTo(fieldName: String, value: String?) = where(fieldName) { sameValue(it, value) }
    fun equalTo(fieldName: String, value: Int?) = where(fieldName) { sameValue(it, value) }
    /** Any other number (Long, Double...); numbers compare by value, so an Int field can equal a Long. */
    fun equalTo(fieldName: String, value: Number?) = where(fieldName) { sameValue(it, value) }
    fun equalTo(fieldName: String, value: Boolean?) = where(fieldName) { sameValue(it, value) }

    fun `in`(fieldName: String, values: Array<Int>) = where(fieldName) { v -> values.any { sameValue(v, it) } }

    fun greaterThan(fieldName: String, value: Number) = where(fieldName) { it is Number && compareNumbers(it, value) > 0 }

    /**
     * A plain list fixed when called, not Realm's live RealmResults.
     */
    fun findAll(): List<E> = RealmStore.all(clazz).filter { obj -> conditions.all { it(obj) } }

    fun findFirst(): E? = findAll().firstOrNull()
}
