// Stand-in for Realm (io.realm), written for this project because the real library (native core +
// bytecode transformer) cannot run on the JVM: an in-memory object store with only what the app calls.
package io.realm

/** A plain mutable list; Gson builds it through the no-arg constructor. */
open class RealmList<E>() : ArrayList<E>() {
    constructor(vararg items: E) : this() {
        addAll(items)
    }
}
