// Stand-in for krealmextensions (com.vicpin.krealmextensions), written for this project because the
// real library needs Realm, which cannot run on the JVM: the helpers the app calls, over the io.realm
// in-memory stand-in.
package com.vicpin.krealmextensions

import io.realm.Realm
import io.realm.RealmConfiguration
import io.realm.RealmModel
import io.realm.RealmObject
import io.realm.RealmQuery
import io.realm.liveFlowable
import io.realm.primaryKeyField
import io.reactivex.Flowable

/** Marks a model whose numeric primary key save() assigns (see initPk). */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class AutoIncrementPK

/** Per-class Realm configurations; none is ever registered here, so every helper uses the default Realm. */
object RealmConfigStore {
    fun fetchConfiguration(clazz: Class<*>): RealmConfiguration? = null
}

fun realm(configuration: RealmConfiguration): Realm = Realm.getInstance(configuration)

/** Runs [action] in a write transaction (cancelled if it throws), then closes the Realm. */
fun Realm.transaction(action: (Realm) -> Unit) = use { executeTransaction(action) }

private fun <T : RealmObject> T.newQuery(): RealmQuery<T> = Realm.getDefaultInstance().where(javaClass)

/**
 * Returns the stored instance itself, not a detached copy as the library does, so changes to it
 * show in the store at once.
 */
fun <T : RealmObject> T.queryFirst(): T? = newQuery().findFirst()

/** [query] adds conditions to the query it is given; what it returns is ignored. */
fun <T : RealmObject> T.queryFirst(query: (RealmQuery<T>) -> Unit): T? = newQuery().also(query).findFirst()

fun <T : RealmObject> T.queryAll(): List<T> = newQuery().findAll()

/** The query's results now and again after every change to the store, on the main thread (see io.realm.liveFlowable). */
fun <T : RealmObject> T.queryAsFlowable(query: (RealmQuery<T>) -> Unit): Flowable<List<T>> =
    liveFlowable { newQuery().also(query).findAll() }

fun <T : RealmObject> T.queryAllAsFlowable(): Flowable<List<T>> = liveFlowable { newQuery().findAll() }

private fun Realm.saveOne(obj: RealmModel) {
    if (schema[obj.javaClass.simpleName]?.hasPrimaryKey() == true) copyToRealmOrUpdate(obj) else copyToRealm(obj)
}

private fun <T : RealmObject> Collection<T>.initPkIfAnnotated(realm: Realm) {
    if (firstOrNull()?.javaClass?.isAnnotationPresent(AutoIncrementPK::class.java) == true) initPk(realm)
}

/** Upserts this object by primary key (appends it when its class has none), with the objects it links to. */
fun <T : RealmObject> T.save() = Realm.getDefaultInstance().transaction {
    listOf(this).initPkIfAnnotated(it)
    it.saveOne(this)
}

/** Saves every element like save(), in one transaction (so live Flowables emit once). */
fun <T : RealmObject> Collection<T>.saveAll() {
    if (isEmpty()) return
    Realm.getDefaultInstance().transaction { realm ->
        initPkIfAnnotated(realm)
        forEach { realm.saveOne(it) }
    }
}

/**
 * Gives each element whose numeric primary key is unset (null or 0) the next key: one more than the
 * largest stored or already given. Does nothing for a class without a primary key.
 */
fun <T : RealmObject> Collection<T>.initPk(realm: Realm) {
    val clazz = firstOrNull()?.javaClass ?: return
    val field = primaryKeyField(clazz) ?: return
    val used = (realm.where(clazz).findAll() + this).mapNotNull { (field.get(it) as? Number)?.toLong() }
    var next = (used.maxOrNull() ?: 0L) + 1
    for (obj in this) {
        val key = field.get(obj) as Number?
        if (key == null || key.toLong() == 0L) {
            field.set(obj, if (field.type == Long::class.javaPrimitiveType || field.type == Long::class.javaObjectType) next else next.toInt())
            next++
        }
    }
}
