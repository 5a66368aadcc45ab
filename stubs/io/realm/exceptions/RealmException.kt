// Stand-in for Realm (io.realm), written for this project because the real library (native core +
// bytecode transformer) cannot run on the JVM: an in-memory object store with only what the app calls.
package io.realm.exceptions

open class RealmException : RuntimeException {
    constructor(detailMessage: String) : super(detailMessage)
    constructor(detailMessage: String, exception: Throwable) : super(detailMessage, exception)
}

/** Thrown by copyToRealm when an object with the same primary key is already stored. */
class RealmPrimaryKeyConstraintException(detailMessage: String) : RealmException(detailMessage)
