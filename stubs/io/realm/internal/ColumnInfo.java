// Stand-in for Realm (io.realm), written for this project because the real library (native core +
// bytecode transformer) cannot run on the JVM. Only what the kept generated MeterRealmProxy needs to compile;
// nothing at runtime uses it, so the Realm-core operations throw.
package io.realm.internal;

/** Column indices of one model class, resolved from the schema by Realm core. */
public abstract class ColumnInfo {
    protected ColumnInfo(int columnCount) { }

    protected ColumnInfo(ColumnInfo src, boolean mutable) { }

    protected final long addColumnDetails(String columnName, OsObjectSchemaInfo objectSchemaInfo) {
        throw new UnsupportedOperationException("not available: Realm core");
    }

    protected abstract ColumnInfo copy(boolean mutable);

    protected abstract void copy(ColumnInfo src, ColumnInfo dst);
}
