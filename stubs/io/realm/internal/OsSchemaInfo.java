// Stand-in for Realm (io.realm), written for this project because the real library (native core +
// bytecode transformer) cannot run on the JVM. Only what the kept generated MeterRealmProxy needs to compile;
// nothing at runtime uses it, so the Realm-core operations throw.
package io.realm.internal;

public final class OsSchemaInfo {
    private OsSchemaInfo() { }

    public OsObjectSchemaInfo getObjectSchemaInfo(String className) {
        // Throws here; Realm returns the class's schema.
        throw new UnsupportedOperationException("not available: Realm core");
    }
}
