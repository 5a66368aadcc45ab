// Stand-in for Realm (io.realm), written for this project because the real library (native core +
// bytecode transformer) cannot run on the JVM. Only what the kept generated MeterRealmProxy needs to compile;
// nothing at runtime uses it, so the Realm-core operations throw.
package io.realm;

import io.realm.internal.Row;

import java.util.List;

/** Per-proxy state of a managed object: the Realm, the row, and whether the proxy is still being built. */
public final class ProxyState<E extends RealmModel> {
    private final E model;
    private boolean underConstruction = true;
    private BaseRealm realm;
    private Row row;
    private boolean acceptDefaultValue;
    private List<String> excludeFields;

    public ProxyState(E model) { this.model = model; }

    public E getModel() { return model; }
    public BaseRealm getRealm$realm() { return realm; }
    public void setRealm$realm(BaseRealm realm) { this.realm = realm; }
    public Row getRow$realm() { return row; }
    public void setRow$realm(Row row) { this.row = row; }
    public boolean getAcceptDefaultValue$realm() { return acceptDefaultValue; }
    public void setAcceptDefaultValue$realm(boolean acceptDefaultValue) { this.acceptDefaultValue = acceptDefaultValue; }
    public List<String> getExcludeFields$realm() { return excludeFields; }
    public void setExcludeFields$realm(List<String> excludeFields) { this.excludeFields = excludeFields; }
    public boolean isUnderConstruction() { return underConstruction; }
    public void setConstructionFinished() { underConstruction = false; }
}
