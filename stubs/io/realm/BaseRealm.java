// Stand-in for Realm (io.realm), written for this project because the real library (native core +
// bytecode transformer) cannot run on the JVM. Only what the kept generated MeterRealmProxy needs to compile;
// nothing at runtime uses it, so the Realm-core operations throw.
// Realm (Realm.kt) extends this class; the in-memory store lives there, not here.
package io.realm;

import io.realm.internal.ColumnInfo;
import io.realm.internal.Row;
import io.realm.internal.Table;

import java.io.Closeable;
import java.util.List;

public abstract class BaseRealm implements Closeable {
    /** Hands the row being wrapped to a proxy's constructor (generated code sets it, builds, clears). */
    static final ThreadLocal<RealmObjectContext> objectContext = ThreadLocal.withInitial(RealmObjectContext::new);

    final long threadId = Thread.currentThread().getId();

    /**
     * A fixed name here, unlike Realm, which gives the full path of the Realm file.
     */
    public String getPath() { return "default.realm"; }

    /** Nothing to check: the in-memory store is never closed. */
    public void checkIfValid() { }

    Table getTable(Class<? extends RealmModel> clazz) {
        throw new UnsupportedOperationException("not available: Realm core");
    }

    <E extends RealmModel> E createObjectInternal(Class<E> clazz, Object primaryKeyValue,
                                                  boolean acceptDefaultValue, List<String> excludeFields) {
        throw new UnsupportedOperationException("not available: Realm core");
    }

    public static final class RealmObjectContext {
        private BaseRealm realm;
        private Row row;
        private ColumnInfo columnInfo;
        private boolean acceptDefaultValue;
        private List<String> excludeFields;

        public void set(BaseRealm realm, Row row, ColumnInfo columnInfo, boolean acceptDefaultValue, List<String> excludeFields) {
            this.realm = realm;
            this.row = row;
            this.columnInfo = columnInfo;
            this.acceptDefaultValue = acceptDefaultValue;
            this.excludeFields = excludeFields;
        }

        public BaseRealm getRealm() { return realm; }
        public Row getRow() { return row; }
        public ColumnInfo getColumnInfo() { return columnInfo; }
        public boolean getAcceptDefaultValue() { return acceptDefaultValue; }
        public List<String> getExcludeFields() { return excludeFields; }

        public void clear() { set(null, null, null, false, null); }
    }
}
