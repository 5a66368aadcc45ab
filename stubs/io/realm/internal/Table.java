// Stand-in for Realm (io.realm), written for this project because the real library (native core +
// bytecode transformer) cannot run on the JVM. Only what the kept generated MeterRealmProxy needs to compile;
// nothing at runtime uses it, so the Realm-core operations throw.
package io.realm.internal;

public final class Table {
    public static final long NO_MATCH = -1;

    private Table() { }

    private static UnsupportedOperationException core() {
        return new UnsupportedOperationException("not available: Realm core");
    }

    /**
     * Every core operation throws here; Realm runs each on its native table.
     */
    public String getName() { throw core(); }
    public long getNativePtr() { throw core(); }
    public long findFirstNull(long columnIndex) { throw core(); }
    public long findFirstLong(long columnIndex, long value) { throw core(); }
    public Row getUncheckedRow(long rowIndex) { throw core(); }
    public void setNull(long columnIndex, long rowIndex, boolean isDefault) { throw core(); }
    public void setString(long columnIndex, long rowIndex, String value, boolean isDefault) { throw core(); }

    public static long nativeFindFirstNull(long nativeTablePtr, long columnIndex) { throw core(); }
    public static long nativeFindFirstInt(long nativeTablePtr, long columnIndex, long value) { throw core(); }
    public static void nativeSetString(long nativeTablePtr, long columnIndex, long rowIndex, String value, boolean isDefault) { throw core(); }
    public static void nativeSetNull(long nativeTablePtr, long columnIndex, long rowIndex, boolean isDefault) { throw core(); }

    public static void throwDuplicatePrimaryKeyException(Object value) {
        throw new io.realm.exceptions.RealmPrimaryKeyConstraintException("Value already exists: " + value);
    }
}
