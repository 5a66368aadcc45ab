// Stand-in for Realm (io.realm), written for this project because the real library (native core +
// bytecode transformer) cannot run on the JVM: an in-memory object store with only what the app calls.
package io.realm

import android.os.Handler
import android.os.Looper
import io.realm.annotations.PrimaryKey
import io.realm.exceptions.RealmPrimaryKeyConstraintException
import io.reactivex.BackpressureStrategy
import io.reactivex.Flowable
import java.lang.reflect.Field
import java.lang.reflect.Modifier
import java.util.Collections
import java.util.IdentityHashMap
import java.util.WeakHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantLock

/**
 * The process-wide (per classloader) store: for each model class, the saved instances themselves
 * (no copies) in insertion order; an upsert replaces the stored instance in place.
 */
internal object RealmStore {
    /** Held by the thread with an open write transaction, as Realm allows one writer at a time. */
    val writeLock = ReentrantLock()
    private val tables = LinkedHashMap<Class<*>, MutableList<Any>>()
    private val observers = CopyOnWriteArrayList<() -> Unit>()

    /** Bumped by every write, so a commit notifies only when something was written. */
    @Volatile var version = 0L
        private set

    /** The version at which each stored object was last written. */
    private val writtenAt = WeakHashMap<Any, Long>()

    /** Whether any object of this result (an object or a list) was written after [version]. */
    fun writtenSince(result: Any, version: Long) = synchronized(tables) {
        (result as? List<*> ?: listOf(result)).any { it != null && (writtenAt[it] ?: -1L) > version }
    }

    fun <E> all(clazz: Class<E>): List<E> = synchronized(tables) { tables[clazz]?.map { clazz.cast(it) } ?: emptyList() }

    fun snapshot(): Map<Class<*>, List<Any>> = synchronized(tables) { tables.mapValues { ArrayList(it.value) } }

    fun restore(snapshot: Map<Class<*>, List<Any>>) = synchronized(tables) {
        // Puts back only which instances are stored. Field changes made to those instances stay,
        // unlike Realm, where a cancel undoes them.
        tables.clear()
        snapshot.forEach { (clazz, list) -> tables[clazz] = ArrayList(list) }
        version++
    }

    fun clear() = synchronized(tables) {
        tables.clear()
        version++
    }

    /**
     * Saves [obj] (upsert by primary key when [update], else append and fail on a duplicate key) and
     * then, recursively, the RealmObjects it links to and those in its RealmLists (always upserted
     * when they have a primary key, else appended unless that very instance is already stored).
     */
    fun save(obj: Any, update: Boolean, seen: MutableSet<Any> = Collections.newSetFromMap(IdentityHashMap())) {
        if (!seen.add(obj)) return
        synchronized(tables) {
            val table = tables.getOrPut(obj.javaClass) { ArrayList() }
            val pk = primaryKeyField(obj.javaClass)
            if (pk != null) {
                val key = pk.get(obj)
                val index = table.indexOfFirst { sameValue(pk.get(it), key) }
                when {
                    index < 0 -> table.add(obj)
                    // The old instance is dropped, not updated, so objects read earlier keep the
                    // old values. Realm updates the row, so its managed objects see the new ones.
                    update -> table[index] = obj
                    else -> throw RealmPrimaryKeyConstraintException("Primary key value already exists: $key")
                }
            } else if (table.none { it === obj }) {
                table.add(obj)
            }
            writtenAt[obj] = ++version
        }
        // Linked objects are upserted even under copyToRealm. Realm's copyToRealm fails on a
        // linked object whose primary key is already stored.
        for (field in persistedFields(obj.javaClass)) {
            when (val value = field.get(obj)) {
                is RealmModel -> save(value, true, seen)
                is RealmList<*> -> value.forEach { if (it is RealmModel) save(it, true, seen) }
            }
        }
    }

    /** A model class by simple name: one stored already, or a RealmObject subclass in com.ellarel.api.models. */
    fun modelClass(simpleName: String): Class<*>? {
        synchronized(tables) { tables.keys.firstOrNull { it.simpleName == simpleName } }?.let { return it }
        val clazz = try {
            Class.forName("com.ellarel.api.models.$simpleName", false, RealmStore::class.java.classLoader)
        } catch (e: ClassNotFoundException) {
            return null
        }
        return clazz.takeIf { RealmObject::class.java.isAssignableFrom(it) && it != RealmObject::class.java }
    }

    /** Called after each commit that wrote something: every live Flowable re-runs its query. */
    fun changed() = observers.forEach { it() }

    fun addObserver(observer: () -> Unit) = observers.add(observer)

    fun removeObserver(observer: () -> Unit) = observers.remove(observer)
}

/** The declared field [name] of [clazz] or of one of its superclasses, made accessible. */
internal fun fieldOf(clazz: Class<*>, name: String): Field {
    var c: Class<*>? = clazz
    while (c != null) {
        c.declaredFields.firstOrNull { it.name == name }?.let { it.isAccessible = true; return it }
        c = c.superclass
    }
    throw IllegalArgumentException("Invalid field name: '$name' is not a field of ${clazz.simpleName}")
}

/** Non-static, non-transient fields of a model class and its superclasses. */
internal fun persistedFields(clazz: Class<*>): List<Field> =
    generateSequence(clazz) { it.superclass }.takeWhile { it != Any::class.java }
        .flatMap { it.declaredFields.asSequence() }
        .filter { !Modifier.isStatic(it.modifiers) && !Modifier.isTransient(it.modifiers) }
        .onEach { it.isAccessible = true }
        .toList()

internal fun primaryKeyField(clazz: Class<*>): Field? = persistedFields(clazz).firstOrNull { it.isAnnotationPresent(PrimaryKey::class.java) }

/** Equality where numbers compare by value (an Int field equals a Long argument). */
internal fun sameValue(a: Any?, b: Any?): Boolean = if (a is Number && b is Number) compareNumbers(a, b) == 0 else a == b

internal fun compareNumbers(a: Number, b: Number): Int {
    val integral = { n: Number -> n is Int || n is Long || n is Short || n is Byte }
    return if (integral(a) && integral(b)) a.toLong().compareTo(b.toLong()) else a.toDouble().compareTo(b.toDouble())
}

/**
 * A Flowable of [produce]'s result: emitted at once on subscribe when subscribing on the main
 * thread (or when there is no main looper), otherwise posted to the main looper; then re-run and
 * emitted again on the main looper after a commit that changed it (another object or list of objects,
 * or an object of it written again), as Realm notifies only the results that a write changed. A null result is not emitted.
 * Disposing unregisters it.
 */
internal fun <T : Any> liveFlowable(produce: () -> T?): Flowable<T> = Flowable.create({ emitter ->
    val serialized = emitter.serialize()
    var last: Any? = null
    var seen = -1L
    val emit = {
        if (!emitter.isCancelled) {
            try {
                val version = RealmStore.version
                produce()?.takeIf { !sameObjects(it, last) || RealmStore.writtenSince(it, seen) }?.let { last = it; serialized.onNext(it) }
                seen = version
            } catch (e: Exception) {
                serialized.tryOnError(e)
            }
        }
    }
    val pending = AtomicBoolean()
    val observer = { if (pending.compareAndSet(false, true)) onMainThread { pending.set(false); emit() } }
    RealmStore.addObserver(observer)
    emitter.setCancellable { RealmStore.removeObserver(observer) }
    val main = Looper.getMainLooper()
    if (main == null || main.thread === Thread.currentThread()) emit() else observer()
}, BackpressureStrategy.LATEST)

private fun sameObjects(a: Any, b: Any?): Boolean =
    if (a is List<*> && b is List<*>) a.size == b.size && a.indices.all { a[it] === b[it] } else a === b

private fun onMainThread(action: () -> Unit) {
    val main = Looper.getMainLooper()
    if (main == null) action() else Handler(main).post(action)
}
