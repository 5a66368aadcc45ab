// Stand-in for Realm (io.realm), written for this project because the real library (native core +
// bytecode transformer) cannot run on the JVM: an in-memory object store with only what the app calls.
package io.realm

/** Only names a Realm; every configuration shares the one process-wide in-memory store. */
class RealmConfiguration private constructor(val realmFileName: String, val schemaVersion: Long) {
    class Builder {
        private var name = "default.realm"
        private var version = 0L

        fun name(filename: String) = apply { name = filename }
        fun schemaVersion(schemaVersion: Long) = apply { version = schemaVersion }
        /**
         * Does nothing here; Realm deletes a file that needs migration.
         */
        fun deleteRealmIfMigrationNeeded() = this
        fun build() = RealmConfiguration(name, version)
    }
}
