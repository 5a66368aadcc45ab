// Stand-in for Realm (io.realm), written for this project because the real library (native core +
// bytecode transformer) cannot run on the JVM. Only what the kept generated MeterRealmProxy needs to compile;
// nothing at runtime uses it, so the Realm-core operations throw.
package io.realm.internal;

import io.realm.RealmFieldType;

/** Expected schema of one class; the builder only records the class name (run by a static initializer). */
public final class OsObjectSchemaInfo {
    private final String className;

    private OsObjectSchemaInfo(String className) { this.className = className; }

    public String getClassName() { return className; }

    public static final class Builder {
        private final String className;

        public Builder(String className, int persistedPropertyCapacity, int computedPropertyCapacity) {
            this.className = className;
        }

        public Builder addPersistedProperty(String name, RealmFieldType type, boolean isPrimaryKey,
                                            boolean isIndexed, boolean isRequired) {
            // The property is dropped here; Realm records it in the schema.
            return this;
        }

        public OsObjectSchemaInfo build() { return new OsObjectSchemaInfo(className); }
    }
}
