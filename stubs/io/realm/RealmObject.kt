// Stand-in for Realm (io.realm), written for this project because the real library (native core +
// bytecode transformer) cannot run on the JVM: an in-memory object store with only what the app calls.
package io.realm

import io.reactivex.Flowable

/** Base class of the models. Declares no instance fields, so Gson and the store see only the model's own. */
abstract class RealmObject : RealmModel {
    /**
     * Emits the stored object of this class whose primary key equals this object's (for a class
     * without a primary key: this very instance, if stored), now and again after every change to
     * the store (see liveFlowable). Nothing is emitted while no such object is stored.
     */
    fun <E : RealmObject> asFlowable(): Flowable<E> {
        // Works on an unsaved object too; Realm throws for unmanaged objects.
        val clazz = javaClass
        val pk = primaryKeyField(clazz)
        val key = pk?.get(this)
        @Suppress("UNCHECKED_CAST")
        return liveFlowable {
            RealmStore.all(clazz).firstOrNull { if (pk != null) sameValue(pk.get(it), key) else it === this } as E?
        }
    }

    companion object {
        /** Every object is valid here: the store is never closed and nothing is invalidated. */
        @JvmStatic
        fun isValid(obj: RealmModel?): Boolean = obj != null
    }
}
