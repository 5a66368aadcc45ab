// Stand-in for Realm (io.realm), written for this project because the real library (native core +
// bytecode transformer) cannot run on the JVM. Only what the kept generated MeterRealmProxy needs to compile;
// nothing at runtime uses it, so the Realm-core operations throw.
package io.realm.internal;

/** One row of a Realm-core table (no implementation exists here). */
public interface Row {
    Table getTable();
    long getIndex();
    boolean isNull(long columnIndex);
    long getLong(long columnIndex);
    String getString(long columnIndex);
    void setNull(long columnIndex);
    void setString(long columnIndex, String value);
}
