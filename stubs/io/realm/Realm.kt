// Stand-in for Realm (io.realm), written for this project because the real library (native core +
// bytecode transformer) cannot run on the JVM: an in-memory object store with only what the app calls.
package io.realm

import android.content.Context

/**
 * A handle on the one process-wide in-memory store (whatever the configuration). Writes must happen
 * inside a transaction, as in Realm; committing a transaction that wrote something makes every live
 * Flowable emit again. close() does nothing.
 */
class Realm private constructor(val configuration: RealmConfiguration) : BaseRealm() {
    val schema = RealmSchema()
    private var snapshot: Map<Class<*>, List<Any>>? = null
    private var versionAtBegin = 0L

    fun isInTransaction() = snapshot != null

    fun beginTransaction() {
        check(!isInTransaction()) { "The Realm is already in a write transaction" }
        RealmStore.writeLock.lock()
        snapshot = RealmStore.snapshot()
        versionAtBegin = RealmStore.version
    }

    fun commitTransaction() {
        endTransaction()
        if (RealmStore.version != versionAtBegin) RealmStore.changed()
    }

    /** Puts back the set of stored objects as it was at beginTransaction. */
    fun cancelTransaction() {
        snapshot?.let { RealmStore.restore(it) }
        endTransaction()
    }

    private fun endTransaction() {
        check(isInTransaction()) { "Changing Realm data can only be done from inside a transaction." }
        snapshot = null
        RealmStore.writeLock.unlock()
    }

    /** Runs [transaction] in a write transaction; if it throws, the transaction is cancelled and the exception rethrown. */
    fun executeTransaction(transaction: (Realm) -> Unit) {
        beginTransaction()
        try {
            transaction(this)
        } catch (e: Throwable) {
            if (isInTransaction()) cancelTransaction()
            throw e
        }
        commitTransaction()
    }

    private fun checkInTransaction() = check(isInTransaction()) { "Changing Realm data can only be done from inside a transaction." }

    fun deleteAll() {
        checkInTransaction()
        RealmStore.clear()
    }

    fun <E : RealmModel> where(clazz: Class<E>) = RealmQuery(clazz)

    /** Appends [obj] (throws if its primary key is already stored) and saves what it links to; returns [obj] itself. */
    fun <E : RealmModel> copyToRealm(obj: E): E {
        checkInTransaction()
        RealmStore.save(obj, update = false)
        return obj
    }

    /** Stores [obj] in place of the stored object with the same primary key (else appends) and saves what it links to. */
    fun <E : RealmModel> copyToRealmOrUpdate(obj: E): E {
        // Appends when the class has no primary key; Realm throws IllegalArgumentException
        // instead.
        checkInTransaction()
        RealmStore.save(obj, update = true)
        return obj
    }

    override fun close() {}

    companion object {
        @Volatile private var defaultConfiguration: RealmConfiguration? = null

        /** Nothing to set up for the in-memory store; getDefaultInstance also works without it. */
        @JvmStatic
        fun init(context: Context) {
            if (defaultConfiguration == null) defaultConfiguration = RealmConfiguration.Builder().build()
        }

        @JvmStatic
        fun setDefaultConfiguration(configuration: RealmConfiguration) {
            defaultConfiguration = configuration
        }

        /**
         * A new handle on every call, unlike Realm, which hands out a cached, reference-counted
         * instance per thread.
         */
        @JvmStatic
        fun getDefaultInstance(): Realm = Realm(defaultConfiguration ?: RealmConfiguration.Builder().build())

        @JvmStatic
        fun getInstance(configuration: RealmConfiguration): Realm = Realm(configuration)
    }
}
