/*
 * Maps the Meter model onto a Realm table row, so a Meter's seven fields are read from and written
 * to the database instead of to plain Java fields. MeterColumnInfo resolves each field's column
 * index from the schema once. An instance is bound to a row through realm$injectObjectContext, and
 * every getter and setter then goes through proxyState to that row. The static methods bring
 * Meters into a Realm from JSON objects, JSON streams, unmanaged instances or iterators, matching
 * rows by the nullable integer key meterId. Others copy managed rows back out into unmanaged
 * objects.
 */
package io.realm;

import android.annotation.TargetApi;
import android.os.Build;
import android.util.JsonReader;
import android.util.JsonToken;

import io.realm.exceptions.RealmException;
import io.realm.internal.ColumnInfo;
import io.realm.internal.OsObject;
import io.realm.internal.OsObjectSchemaInfo;
import io.realm.internal.OsSchemaInfo;
import io.realm.internal.RealmObjectProxy;
import io.realm.internal.Row;
import io.realm.internal.Table;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A Meter subclass whose accessors are redirected to the bound row. An instance is only usable
 * after realm$injectObjectContext has filled columnInfo and proxyState, so callers create it only
 * while a filled object context is in place.
 */
public class MeterRealmProxy extends com.ellarel.api.models.Meter
    implements RealmObjectProxy, MeterRealmProxyInterface {

    /**
     * Holds the column index of each Meter field in the open Realm's table. Accessors use these
     * indices instead of looking columns up by name on every call.
     */
    static final class MeterColumnInfo extends ColumnInfo {
        /**
         * Column of the integer primary key; also used as pkColumnIndex in every lookup below.
         */
        long meterIdIndex;
        long meterNameIndex;
        long meterPrimaryColorIndex;
        long meterSecondaryColorIndex;
        long paceBehindColorIndex;
        long paceAheadColorIndex;
        long meterLogoUrlIndex;

        /**
         * Builds the index set from the live schema by column name, so the indices follow whatever
         * column order the file actually has. The 7 passed to super matches the seven
         * addColumnDetails calls below.
         */
        MeterColumnInfo(OsSchemaInfo schemaInfo) {
            super(7);
            // Looked up under "Meter", the same name getSimpleClassName returns and
            // createExpectedObjectSchemaInfo declares.
            OsObjectSchemaInfo objectSchemaInfo = schemaInfo.getObjectSchemaInfo("Meter");
            this.meterIdIndex = addColumnDetails("meterId", objectSchemaInfo);
            this.meterNameIndex = addColumnDetails("meterName", objectSchemaInfo);
            this.meterPrimaryColorIndex = addColumnDetails("meterPrimaryColor", objectSchemaInfo);
            this.meterSecondaryColorIndex = addColumnDetails("meterSecondaryColor", objectSchemaInfo);
            this.paceBehindColorIndex = addColumnDetails("paceBehindColor", objectSchemaInfo);
            this.paceAheadColorIndex = addColumnDetails("paceAheadColor", objectSchemaInfo);
            this.meterLogoUrlIndex = addColumnDetails("meterLogoUrl", objectSchemaInfo);
        }

        /**
         * Copy constructor used by copy(boolean); the base class copies its own state and the
         * override below copies the seven Meter indices.
         */
        MeterColumnInfo(ColumnInfo src, boolean mutable) {
            super(src, mutable);
            // Without this call the new instance would keep every index at 0 and all accessors
            // would address the first column.
            copy(src, this);
        }

        @Override
        protected final ColumnInfo copy(boolean mutable) {
            // Returns an independent index set whose mutability is chosen by the caller, leaving
            // this instance unchanged.
            return new MeterColumnInfo(this, mutable);
        }

        /**
         * Both arguments must be MeterColumnInfo, or the casts throw ClassCastException; each of
         * the seven indices is overwritten in dst.
         */
        @Override
        protected final void copy(ColumnInfo rawSrc, ColumnInfo rawDst) {
            final MeterColumnInfo src = (MeterColumnInfo) rawSrc;
            final MeterColumnInfo dst = (MeterColumnInfo) rawDst;
            dst.meterIdIndex = src.meterIdIndex;
            dst.meterNameIndex = src.meterNameIndex;
            dst.meterPrimaryColorIndex = src.meterPrimaryColorIndex;
            dst.meterSecondaryColorIndex = src.meterSecondaryColorIndex;
            dst.paceBehindColorIndex = src.paceBehindColorIndex;
            dst.paceAheadColorIndex = src.paceAheadColorIndex;
            dst.meterLogoUrlIndex = src.meterLogoUrlIndex;
        }
    }

    /**
     * Set once by realm$injectObjectContext from the object context; every accessor reads its
     * column indices from here.
     */
    private MeterColumnInfo columnInfo;
    /**
     * Links this proxy to its Realm and row, and tracks whether construction has finished; null
     * until realm$injectObjectContext runs.
     */
    private ProxyState<com.ellarel.api.models.Meter> proxyState;
    /**
     * Field names in schema order, exposed through getFieldNames; wrapped as unmodifiable so
     * callers cannot change the shared list.
     */
    private static final List<String> FIELD_NAMES;
    static {
        // Sized for the seven persisted fields added below.
        List<String> fieldNames = new ArrayList<>(7);
        fieldNames.add("meterId");
        fieldNames.add("meterName");
        fieldNames.add("meterPrimaryColor");
        fieldNames.add("meterSecondaryColor");
        fieldNames.add("paceBehindColor");
        fieldNames.add("paceAheadColor");
        fieldNames.add("meterLogoUrl");
        FIELD_NAMES = Collections.unmodifiableList(fieldNames);
    }

    /**
     * Instances are built only inside this package, by the create and copy paths that fill the
     * object context first.
     */
    MeterRealmProxy() {
        // proxyState must already be set here, or this line throws NullPointerException; marking
        // construction finished ends the window in which the setters treat writes as defaults and
        // the primary key setter silently returns.
        proxyState.setConstructionFinished();
    }

    /**
     * Binds this proxy to the row, Realm and column info that the caller placed in the object
     * context just before constructing it.
     */
    @Override
    public void realm$injectObjectContext() {
        // Runs at most once per instance; a second call would otherwise rebind the proxy to
        // whatever the context holds at that moment, which may already be cleared.
        if (this.proxyState != null) {
            return;
        }

        // Filled by the caller through objectContext.set and cleared in a finally block right
        // after the proxy is constructed, as in createOrUpdateUsingJsonObject and copyOrUpdate.
        final BaseRealm.RealmObjectContext context = BaseRealm.objectContext.get();
        this.columnInfo = (MeterColumnInfo) context.getColumnInfo();
        this.proxyState = new ProxyState<com.ellarel.api.models.Meter>(this);
        proxyState.setRealm$realm(context.getRealm());
        proxyState.setRow$realm(context.getRow());
        // Decides whether setter calls made during construction are written to the row or dropped;
        // see the realmSet$ methods.
        proxyState.setAcceptDefaultValue$realm(context.getAcceptDefaultValue());
        proxyState.setExcludeFields$realm(context.getExcludeFields());
    }

    @SuppressWarnings("cast")
    public Integer realmGet$meterId() {
        proxyState.getRealm$realm().checkIfValid();
        // meterId is declared nullable in the schema, so a null cell must come back as null rather
        // than as 0 from getLong.
        if (proxyState.getRow$realm().isNull(columnInfo.meterIdIndex)) {
            return null;
        }
        // The column stores a long; it is narrowed to int, which keeps the value intact as long as
        // it was stored from an Integer.
        return (int) proxyState.getRow$realm().getLong(columnInfo.meterIdIndex);
    }

    /**
     * The key is fixed when the row is created, so this setter never writes to the row.
     */
    public void realmSet$meterId(Integer value) {
        if (proxyState.isUnderConstruction()) {
            // default value of the primary key is always ignored.
            return;
        }

        // This is the primary key, and it has already been set.
        proxyState.getRealm$realm().checkIfValid();
        // checkIfValid runs first, so on a closed or invalid Realm that error surfaces instead of
        // this one.
        throw new RealmException("Primary key field 'meterId' cannot be changed after object was created.");
    }

    /**
     * Returns the stored string, or null for a null cell, since the column is declared not
     * required.
     */
    public String realmGet$meterName() {
        proxyState.getRealm$realm().checkIfValid();
        return proxyState.getRow$realm().getString(columnInfo.meterNameIndex);
    }

    /**
     * Two paths: during construction, values come from defaults and are written only if the
     * context accepts them; afterwards, the usual write on the managed row.
     */
    public void realmSet$meterName(String value) {
        if (proxyState.isUnderConstruction()) {
            // When default values are not accepted, field initializers' assignments are discarded
            // and the cell keeps what the row already had.
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            // During construction the write goes through the row's table at the row's index
            // instead of through the row's own setters, and skips the validity check used below.
            final Row row = proxyState.getRow$realm();
            if (value == null) {
                row.getTable().setNull(columnInfo.meterNameIndex, row.getIndex(), true);
            } else {
                row.getTable().setString(columnInfo.meterNameIndex, row.getIndex(), value, true);
            }
            return;
        }

        // A write after construction needs a valid Realm; the surrounding write transaction is the
        // caller's concern.
        proxyState.getRealm$realm().checkIfValid();
        // Null is stored as a null cell, which the nullable column permits.
        if (value == null) {
            proxyState.getRow$realm().setNull(columnInfo.meterNameIndex);
        } else {
            proxyState.getRow$realm().setString(columnInfo.meterNameIndex, value);
        }
    }

    /**
     * Same pattern as realmGet$meterName, reading the meterPrimaryColor column.
     */
    public String realmGet$meterPrimaryColor() {
        proxyState.getRealm$realm().checkIfValid();
        return proxyState.getRow$realm().getString(columnInfo.meterPrimaryColorIndex);
    }

    /**
     * Same two-path pattern as realmSet$meterName, for the meterPrimaryColor column.
     */
    public void realmSet$meterPrimaryColor(String value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row row = proxyState.getRow$realm();
            if (value == null) {
                row.getTable().setNull(columnInfo.meterPrimaryColorIndex, row.getIndex(), true);
            } else {
                row.getTable().setString(columnInfo.meterPrimaryColorIndex, row.getIndex(), value, true);
            }
            return;
        }

        proxyState.getRealm$realm().checkIfValid();
        if (value == null) {
            proxyState.getRow$realm().setNull(columnInfo.meterPrimaryColorIndex);
        } else {
            proxyState.getRow$realm().setString(columnInfo.meterPrimaryColorIndex, value);
        }
    }

    /**
     * Same pattern as realmGet$meterName, reading the meterSecondaryColor column.
     */
    public String realmGet$meterSecondaryColor() {
        proxyState.getRealm$realm().checkIfValid();
        return proxyState.getRow$realm().getString(columnInfo.meterSecondaryColorIndex);
    }

    /**
     * Same two-path pattern as realmSet$meterName, for the meterSecondaryColor column.
     */
    public void realmSet$meterSecondaryColor(String value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row row = proxyState.getRow$realm();
            if (value == null) {
                row.getTable().setNull(columnInfo.meterSecondaryColorIndex, row.getIndex(), true);
            } else {
                row.getTable().setString(columnInfo.meterSecondaryColorIndex, row.getIndex(), value, true);
            }
            return;
        }

        proxyState.getRealm$realm().checkIfValid();
        if (value == null) {
            proxyState.getRow$realm().setNull(columnInfo.meterSecondaryColorIndex);
        } else {
            proxyState.getRow$realm().setString(columnInfo.meterSecondaryColorIndex, value);
        }
    }

    /**
     * Same pattern as realmGet$meterName, reading the paceBehindColor column.
     */
    public String realmGet$paceBehindColor() {
        proxyState.getRealm$realm().checkIfValid();
        return proxyState.getRow$realm().getString(columnInfo.paceBehindColorIndex);
    }

    /**
     * Same two-path pattern as realmSet$meterName, for the paceBehindColor column.
     */
    public void realmSet$paceBehindColor(String value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row row = proxyState.getRow$realm();
            if (value == null) {
                row.getTable().setNull(columnInfo.paceBehindColorIndex, row.getIndex(), true);
            } else {
                row.getTable().setString(columnInfo.paceBehindColorIndex, row.getIndex(), value, true);
            }
            return;
        }

        proxyState.getRealm$realm().checkIfValid();
        if (value == null) {
            proxyState.getRow$realm().setNull(columnInfo.paceBehindColorIndex);
        } else {
            proxyState.getRow$realm().setString(columnInfo.paceBehindColorIndex, value);
        }
    }

    /**
     * Same pattern as realmGet$meterName, reading the paceAheadColor column.
     */
    public String realmGet$paceAheadColor() {
        proxyState.getRealm$realm().checkIfValid();
        return proxyState.getRow$realm().getString(columnInfo.paceAheadColorIndex);
    }

    /**
     * Same two-path pattern as realmSet$meterName, for the paceAheadColor column.
     */
    public void realmSet$paceAheadColor(String value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row row = proxyState.getRow$realm();
            if (value == null) {
                row.getTable().setNull(columnInfo.paceAheadColorIndex, row.getIndex(), true);
            } else {
                row.getTable().setString(columnInfo.paceAheadColorIndex, row.getIndex(), value, true);
            }
            return;
        }

        proxyState.getRealm$realm().checkIfValid();
        if (value == null) {
            proxyState.getRow$realm().setNull(columnInfo.paceAheadColorIndex);
        } else {
            proxyState.getRow$realm().setString(columnInfo.paceAheadColorIndex, value);
        }
    }

    /**
     * Same pattern as realmGet$meterName, reading the meterLogoUrl column.
     */
    public String realmGet$meterLogoUrl() {
        proxyState.getRealm$realm().checkIfValid();
        return proxyState.getRow$realm().getString(columnInfo.meterLogoUrlIndex);
    }

    /**
     * Same two-path pattern as realmSet$meterName, for the meterLogoUrl column.
     */
    public void realmSet$meterLogoUrl(String value) {
        if (proxyState.isUnderConstruction()) {
            if (!proxyState.getAcceptDefaultValue$realm()) {
                return;
            }
            final Row row = proxyState.getRow$realm();
            if (value == null) {
                row.getTable().setNull(columnInfo.meterLogoUrlIndex, row.getIndex(), true);
            } else {
                row.getTable().setString(columnInfo.meterLogoUrlIndex, row.getIndex(), value, true);
            }
            return;
        }

        proxyState.getRealm$realm().checkIfValid();
        if (value == null) {
            proxyState.getRow$realm().setNull(columnInfo.meterLogoUrlIndex);
        } else {
            proxyState.getRow$realm().setString(columnInfo.meterLogoUrlIndex, value);
        }
    }

    /**
     * Describes the table layout this class expects: an indexed nullable integer primary key plus
     * six nullable, unindexed string columns. The order must match FIELD_NAMES.
     */
    private static OsObjectSchemaInfo createExpectedObjectSchemaInfo() {
        // The 7 matches the seven addPersistedProperty calls that follow.
        OsObjectSchemaInfo.Builder builder = new OsObjectSchemaInfo.Builder("Meter", 7, 0);
        // name, type, isPrimaryKey, isIndexed, isRequired
        builder.addPersistedProperty("meterId", RealmFieldType.INTEGER, true, true, false);
        // Each string column is neither key, indexed nor required, so null is a valid stored
        // value.
        builder.addPersistedProperty("meterName", RealmFieldType.STRING, false, false, false);
        builder.addPersistedProperty("meterPrimaryColor", RealmFieldType.STRING, false, false, false);
        builder.addPersistedProperty("meterSecondaryColor", RealmFieldType.STRING, false, false, false);
        builder.addPersistedProperty("paceBehindColor", RealmFieldType.STRING, false, false, false);
        builder.addPersistedProperty("paceAheadColor", RealmFieldType.STRING, false, false, false);
        builder.addPersistedProperty("meterLogoUrl", RealmFieldType.STRING, false, false, false);
        return builder.build();
    }

    /**
     * Returns the single instance built once when the class is initialised, not a fresh one per
     * call.
     */
    public static OsObjectSchemaInfo getExpectedObjectSchemaInfo() {
        return expectedObjectSchemaInfo;
    }

    /**
     * Built during static initialisation, after the FIELD_NAMES block above because it appears
     * later in the class.
     */
    private static final OsObjectSchemaInfo expectedObjectSchemaInfo = createExpectedObjectSchemaInfo();

    /**
     * Each call resolves indices from the given schema and returns a new object.
     */
    public static MeterColumnInfo createColumnInfo(OsSchemaInfo schemaInfo) {
        return new MeterColumnInfo(schemaInfo);
    }

    /**
     * The same unmodifiable list on every call.
     */
    public static List<String> getFieldNames() {
        return FIELD_NAMES;
    }

    /**
     * The name used for this model's table and schema entries throughout this class.
     */
    public static String getSimpleClassName() {
        return "Meter";
    }

    /**
     * Turns a JSONObject into a managed Meter. With update set, an existing row with the same key
     * is reused; otherwise a new row is created with the key from the JSON. Only keys present in
     * the JSON are written, so absent keys leave a reused row's values unchanged.
     */
    public static com.ellarel.api.models.Meter createOrUpdateUsingJsonObject(Realm realm, JSONObject json, boolean update)
        throws JSONException {
        // No fields are excluded, so createObjectInternal receives an empty list.
        final List<String> excludeFields = Collections.emptyList();
        com.ellarel.api.models.Meter obj = null;
        if (update) {
            Table table = realm.getTable(com.ellarel.api.models.Meter.class);
            MeterColumnInfo columnInfo = (MeterColumnInfo) realm.getSchema().getColumnInfo(com.ellarel.api.models.Meter.class);
            long pkColumnIndex = columnInfo.meterIdIndex;
            long rowIndex = Table.NO_MATCH;
            // org.json's isNull is also true when the key is absent, so with update set a JSON
            // object without meterId looks up the row whose key is null.
            if (json.isNull("meterId")) {
                rowIndex = table.findFirstNull(pkColumnIndex);
            } else {
                // For example, {"meterId": 12} searches the key column for 12 and yields that
                // row's index, or Table.NO_MATCH if none has it.
                rowIndex = table.findFirstLong(pkColumnIndex, json.getLong("meterId"));
            }
            // A found row is wrapped in a proxy; the context is set just for the constructor, and
            // clear in finally ensures a failing constructor does not leave it filled.
            if (rowIndex != Table.NO_MATCH) {
                final BaseRealm.RealmObjectContext objectContext = BaseRealm.objectContext.get();
                try {
                    // false with an empty exclude list means setter calls made during construction
                    // are dropped and no fields are excluded.
                    objectContext.set(realm, table.getUncheckedRow(rowIndex), realm.getSchema().getColumnInfo(com.ellarel.api.models.Meter.class), false, Collections.<String> emptyList());
                    obj = new io.realm.MeterRealmProxy();
                } finally {
                    objectContext.clear();
                }
            }
        }
        // Reached when update is false or no matching row exists.
        if (obj == null) {
            // Here the key must be present, either as a number or as an explicit null, because it
            // is passed to createObjectInternal as the new row's key.
            if (json.has("meterId")) {
                if (json.isNull("meterId")) {
                    // An explicit JSON null creates the row under the null key.
                    obj = (io.realm.MeterRealmProxy) realm.createObjectInternal(com.ellarel.api.models.Meter.class, null, true, excludeFields);
                } else {
                    obj = (io.realm.MeterRealmProxy) realm.createObjectInternal(com.ellarel.api.models.Meter.class, json.getInt("meterId"), true, excludeFields);
                }
            } else {
                // Thrown before any row is created, so a JSON object without the key leaves the
                // Realm untouched.
                throw new IllegalArgumentException("JSON object doesn't have the primary key field 'meterId'.");
            }
        }

        // Setters on a managed proxy write straight to the row, so the following blocks update the
        // database as they run.
        final MeterRealmProxyInterface objProxy = (MeterRealmProxyInterface) obj;
        // Presence and nullness are tested separately: an absent key is skipped, while an explicit
        // null clears the field. The same pattern repeats for each string field below.
        if (json.has("meterName")) {
            if (json.isNull("meterName")) {
                objProxy.realmSet$meterName(null);
            } else {
                objProxy.realmSet$meterName((String) json.getString("meterName"));
            }
        }
        if (json.has("meterPrimaryColor")) {
            if (json.isNull("meterPrimaryColor")) {
                objProxy.realmSet$meterPrimaryColor(null);
            } else {
                objProxy.realmSet$meterPrimaryColor((String) json.getString("meterPrimaryColor"));
            }
        }
        if (json.has("meterSecondaryColor")) {
            if (json.isNull("meterSecondaryColor")) {
                objProxy.realmSet$meterSecondaryColor(null);
            } else {
                objProxy.realmSet$meterSecondaryColor((String) json.getString("meterSecondaryColor"));
            }
        }
        if (json.has("paceBehindColor")) {
            if (json.isNull("paceBehindColor")) {
                objProxy.realmSet$paceBehindColor(null);
            } else {
                objProxy.realmSet$paceBehindColor((String) json.getString("paceBehindColor"));
            }
        }
        if (json.has("paceAheadColor")) {
            if (json.isNull("paceAheadColor")) {
                objProxy.realmSet$paceAheadColor(null);
            } else {
                objProxy.realmSet$paceAheadColor((String) json.getString("paceAheadColor"));
            }
        }
        if (json.has("meterLogoUrl")) {
            if (json.isNull("meterLogoUrl")) {
                objProxy.realmSet$meterLogoUrl(null);
            } else {
                objProxy.realmSet$meterLogoUrl((String) json.getString("meterLogoUrl"));
            }
        }
        // The result is managed: either the reused row or the newly created one.
        return obj;
    }

    /**
     * Reads one JSON object from a stream into an unmanaged Meter, then copies it into the Realm
     * with copyToRealm. The stream is consumed from beginObject to endObject even when fields are
     * unknown.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static com.ellarel.api.models.Meter createUsingJsonStream(Realm realm, JsonReader reader)
        throws IOException {
        boolean jsonHasPrimaryKey = false;
        // A plain Meter, not a proxy, so these setters fill ordinary fields and the
        // realmSet$meterId restriction on proxies does not apply.
        final com.ellarel.api.models.Meter obj = new com.ellarel.api.models.Meter();
        final MeterRealmProxyInterface objProxy = (MeterRealmProxyInterface) obj;
        reader.beginObject();
        // Fields may arrive in any order; each known name is matched and anything else is skipped.
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("meterId")) {
                // A null token must still be consumed with skipValue, or the next nextName call
                // would fail.
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    objProxy.realmSet$meterId(null);
                } else {
                    // nextInt throws if the value cannot be read as an int, leaving the stream
                    // mid-object.
                    objProxy.realmSet$meterId((int) reader.nextInt());
                }
                // Set for null as well as numeric values, so {"meterId": null} counts as having a
                // key.
                jsonHasPrimaryKey = true;
            } else if (name.equals("meterName")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    objProxy.realmSet$meterName(null);
                } else {
                    objProxy.realmSet$meterName((String) reader.nextString());
                }
            } else if (name.equals("meterPrimaryColor")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    objProxy.realmSet$meterPrimaryColor(null);
                } else {
                    objProxy.realmSet$meterPrimaryColor((String) reader.nextString());
                }
            } else if (name.equals("meterSecondaryColor")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    objProxy.realmSet$meterSecondaryColor(null);
                } else {
                    objProxy.realmSet$meterSecondaryColor((String) reader.nextString());
                }
            } else if (name.equals("paceBehindColor")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    objProxy.realmSet$paceBehindColor(null);
                } else {
                    objProxy.realmSet$paceBehindColor((String) reader.nextString());
                }
            } else if (name.equals("paceAheadColor")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    objProxy.realmSet$paceAheadColor(null);
                } else {
                    objProxy.realmSet$paceAheadColor((String) reader.nextString());
                }
            } else if (name.equals("meterLogoUrl")) {
                if (reader.peek() == JsonToken.NULL) {
                    reader.skipValue();
                    objProxy.realmSet$meterLogoUrl(null);
                } else {
                    objProxy.realmSet$meterLogoUrl((String) reader.nextString());
                }
            } else {
                // Unknown names, including nested objects or arrays, are skipped as a whole value.
                reader.skipValue();
            }
        }
        reader.endObject();
        // Checked only after the whole object is read, so the stream is left past endObject even
        // when this throws.
        if (!jsonHasPrimaryKey) {
            throw new IllegalArgumentException("JSON object doesn't have the primary key field 'meterId'.");
        }
        // copyToRealm creates the row under the parsed key and returns the managed copy; a row
        // already using that key makes it fail rather than overwrite.
        return realm.copyToRealm(obj);
    }

    /**
     * Returns a managed Meter for the given object. Objects already managed by a Realm at the same
     * path come back unchanged. With update set, a row with the same key is overwritten; otherwise
     * a new row is created. cache maps already handled inputs to their managed copies so one call
     * does not copy an object twice.
     */
    public static com.ellarel.api.models.Meter copyOrUpdate(Realm realm, com.ellarel.api.models.Meter object, boolean update, Map<RealmModel,RealmObjectProxy> cache) {
        // Only managed proxies have a Realm; an unmanaged Meter goes straight to the copy logic.
        if (object instanceof RealmObjectProxy && ((RealmObjectProxy) object).realmGet$proxyState().getRealm$realm() != null) {
            final BaseRealm otherRealm = ((RealmObjectProxy) object).realmGet$proxyState().getRealm$realm();
            // Managed objects carry a thread; mixing objects across threads is rejected here
            // before anything is written.
            if (otherRealm.threadId != realm.threadId) {
                throw new IllegalArgumentException("Objects which belong to Realm instances in other threads cannot be copied into this Realm instance.");
            }
            // Same Realm file: the object is already stored there, so nothing is copied. A
            // different path falls through and is copied into this Realm.
            if (otherRealm.getPath().equals(realm.getPath())) {
                return object;
            }
        }

        final BaseRealm.RealmObjectContext objectContext = BaseRealm.objectContext.get();
        // A hit means this input was already copied during the same operation, and its managed
        // counterpart is returned.
        RealmObjectProxy cachedRealmObject = cache.get(object);
        if (cachedRealmObject != null) {
            return (com.ellarel.api.models.Meter) cachedRealmObject;
        } else {
            com.ellarel.api.models.Meter realmObject = null;
            // Downgraded to false below when no row has the key, turning an update into a plain
            // copy.
            boolean canUpdate = update;
            if (canUpdate) {
                Table table = realm.getTable(com.ellarel.api.models.Meter.class);
                MeterColumnInfo columnInfo = (MeterColumnInfo) realm.getSchema().getColumnInfo(com.ellarel.api.models.Meter.class);
                long pkColumnIndex = columnInfo.meterIdIndex;
                long rowIndex = Table.NO_MATCH;
                // Read through the interface so both plain Meters and proxies give their key.
                Integer value = ((MeterRealmProxyInterface) object).realmGet$meterId();
                if (value == null) {
                    rowIndex = table.findFirstNull(pkColumnIndex);
                } else {
                    rowIndex = table.findFirstLong(pkColumnIndex, value);
                }
                // As in createOrUpdateUsingJsonObject, the existing row is wrapped in a proxy
                // while the context holds that row.
                if (rowIndex != Table.NO_MATCH) {
                    try {
                        objectContext.set(realm, table.getUncheckedRow(rowIndex), realm.getSchema().getColumnInfo(com.ellarel.api.models.Meter.class), false, Collections.<String> emptyList());
                        realmObject = new io.realm.MeterRealmProxy();
                        // Cached before update runs, so a repeat lookup of the same input returns
                        // this proxy.
                        cache.put(object, (RealmObjectProxy) realmObject);
                    } finally {
                        objectContext.clear();
                    }
                } else {
                    // For example, update requested for key 7 with no row holding 7 falls back to
                    // copy, which creates that row.
                    canUpdate = false;
                }
            }

            // Either overwrite the matched row's non-key fields or create a new row from scratch.
            if (canUpdate) {
                return update(realm, realmObject, object, cache);
            } else {
                return copy(realm, object, update, cache);
            }
        }
    }

    /**
     * Creates a new row keyed by newObject's meterId and copies the six string fields into it.
     * Fails if a row with that key already exists, since createObjectInternal is asked to create,
     * not find.
     */
    public static com.ellarel.api.models.Meter copy(Realm realm, com.ellarel.api.models.Meter newObject, boolean update, Map<RealmModel,RealmObjectProxy> cache) {
        // Guards against copying the same input twice within one operation.
        RealmObjectProxy realmObjectProxy = cache.get(newObject);
        if (realmObjectProxy != null) {
            return (com.ellarel.api.models.Meter) realmObjectProxy;
        }

        com.ellarel.api.models.Meter realmObject = null;
        Class clazz = com.ellarel.api.models.Meter.class;
        Object primaryKeyValue = ((MeterRealmProxyInterface) newObject).realmGet$meterId();
        // false here means setter calls made during the proxy's construction are dropped; the
        // fields are set explicitly below after construction finished.
        realmObject = (com.ellarel.api.models.Meter) realm.createObjectInternal(clazz, (Integer)primaryKeyValue, false, Collections.<String>emptyList());
        // Cached before the fields are copied, matching the order used in copyOrUpdate.
        cache.put(newObject, (RealmObjectProxy) realmObject);

        MeterRealmProxyInterface realmObjectSource = (MeterRealmProxyInterface) newObject;
        MeterRealmProxyInterface realmObjectCopy = (MeterRealmProxyInterface) realmObject;

        // Construction has finished by now, so each setter writes straight to the new row, nulls
        // included.
        realmObjectCopy.realmSet$meterName(realmObjectSource.realmGet$meterName());
        realmObjectCopy.realmSet$meterPrimaryColor(realmObjectSource.realmGet$meterPrimaryColor());
        realmObjectCopy.realmSet$meterSecondaryColor(realmObjectSource.realmGet$meterSecondaryColor());
        realmObjectCopy.realmSet$paceBehindColor(realmObjectSource.realmGet$paceBehindColor());
        realmObjectCopy.realmSet$paceAheadColor(realmObjectSource.realmGet$paceAheadColor());
        realmObjectCopy.realmSet$meterLogoUrl(realmObjectSource.realmGet$meterLogoUrl());

        // The managed copy, not newObject, is returned; later changes to newObject do not reach
        // the Realm.
        return realmObject;
    }

    /**
     * Writes one Meter as a new row through the table's native pointer without creating a proxy,
     * returning the row index. It throws on an existing key and records object → row index in
     * cache.
     */
    public static long insert(Realm realm, com.ellarel.api.models.Meter object, Map<RealmModel, Long> cache) {
        // An object already managed by a Realm at the same path is not inserted again; its current
        // row index is returned.
        if (object instanceof RealmObjectProxy && ((RealmObjectProxy) object).realmGet$proxyState().getRealm$realm() != null && ((RealmObjectProxy) object).realmGet$proxyState().getRealm$realm().getPath().equals(realm.getPath())) {
            return ((RealmObjectProxy) object).realmGet$proxyState().getRow$realm().getIndex();
        }
        Table table = realm.getTable(com.ellarel.api.models.Meter.class);
        long tableNativePtr = table.getNativePtr();
        MeterColumnInfo columnInfo = (MeterColumnInfo) realm.getSchema().getColumnInfo(com.ellarel.api.models.Meter.class);
        // The key column index is needed for both the lookup and the row creation below.
        long pkColumnIndex = columnInfo.meterIdIndex;
        long rowIndex = Table.NO_MATCH;
        Object primaryKeyValue = ((MeterRealmProxyInterface) object).realmGet$meterId();
        if (primaryKeyValue == null) {
            // A null key is valid for this nullable key column and is looked up as null.
            rowIndex = Table.nativeFindFirstNull(tableNativePtr, pkColumnIndex);
        } else {
            rowIndex = Table.nativeFindFirstInt(tableNativePtr, pkColumnIndex, ((MeterRealmProxyInterface) object).realmGet$meterId());
        }
        // Only a missing key creates a row; for example, inserting key 4 twice makes the second
        // call reach throwDuplicatePrimaryKeyException.
        if (rowIndex == Table.NO_MATCH) {
            rowIndex = OsObject.createRowWithPrimaryKey(table, pkColumnIndex, ((MeterRealmProxyInterface) object).realmGet$meterId());
        } else {
            Table.throwDuplicatePrimaryKeyException(primaryKeyValue);
        }
        // Recorded before field writes so callers see the mapping for this object.
        cache.put(object, rowIndex);
        String realmGet$meterName = ((MeterRealmProxyInterface) object).realmGet$meterName();
        // Null strings are skipped: the row was just created, so its cells have not been given
        // other values here.
        if (realmGet$meterName != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.meterNameIndex, rowIndex, realmGet$meterName, false);
        }
        String realmGet$meterPrimaryColor = ((MeterRealmProxyInterface) object).realmGet$meterPrimaryColor();
        if (realmGet$meterPrimaryColor != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.meterPrimaryColorIndex, rowIndex, realmGet$meterPrimaryColor, false);
        }
        String realmGet$meterSecondaryColor = ((MeterRealmProxyInterface) object).realmGet$meterSecondaryColor();
        if (realmGet$meterSecondaryColor != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.meterSecondaryColorIndex, rowIndex, realmGet$meterSecondaryColor, false);
        }
        String realmGet$paceBehindColor = ((MeterRealmProxyInterface) object).realmGet$paceBehindColor();
        if (realmGet$paceBehindColor != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.paceBehindColorIndex, rowIndex, realmGet$paceBehindColor, false);
        }
        String realmGet$paceAheadColor = ((MeterRealmProxyInterface) object).realmGet$paceAheadColor();
        if (realmGet$paceAheadColor != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.paceAheadColorIndex, rowIndex, realmGet$paceAheadColor, false);
        }
        String realmGet$meterLogoUrl = ((MeterRealmProxyInterface) object).realmGet$meterLogoUrl();
        if (realmGet$meterLogoUrl != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.meterLogoUrlIndex, rowIndex, realmGet$meterLogoUrl, false);
        }
        // The index of the newly created row.
        return rowIndex;
    }

    /**
     * Bulk form of insert for a sequence of Meters, sharing one table pointer and column info
     * across all items. Same duplicate-key rule: an existing key throws, possibly after earlier
     * items were already written.
     */
    public static void insert(Realm realm, Iterator<? extends RealmModel> objects, Map<RealmModel, Long> cache) {
        Table table = realm.getTable(com.ellarel.api.models.Meter.class);
        long tableNativePtr = table.getNativePtr();
        MeterColumnInfo columnInfo = (MeterColumnInfo) realm.getSchema().getColumnInfo(com.ellarel.api.models.Meter.class);
        long pkColumnIndex = columnInfo.meterIdIndex;
        com.ellarel.api.models.Meter object = null;
        // Each item must be a Meter, or the cast in the loop throws ClassCastException.
        while (objects.hasNext()) {
            object = (com.ellarel.api.models.Meter) objects.next();
            // Items already in cache were handled earlier in this operation and are skipped,
            // including repeats in the iterator.
            if(cache.containsKey(object)) {
                continue;
            }
            // Items already stored in a Realm at this path are mapped to their existing row
            // without writing.
            if (object instanceof RealmObjectProxy && ((RealmObjectProxy) object).realmGet$proxyState().getRealm$realm() != null && ((RealmObjectProxy) object).realmGet$proxyState().getRealm$realm().getPath().equals(realm.getPath())) {
                cache.put(object, ((RealmObjectProxy) object).realmGet$proxyState().getRow$realm().getIndex());
                continue;
            }
            long rowIndex = Table.NO_MATCH;
            Object primaryKeyValue = ((MeterRealmProxyInterface) object).realmGet$meterId();
            if (primaryKeyValue == null) {
                rowIndex = Table.nativeFindFirstNull(tableNativePtr, pkColumnIndex);
            } else {
                rowIndex = Table.nativeFindFirstInt(tableNativePtr, pkColumnIndex, ((MeterRealmProxyInterface) object).realmGet$meterId());
            }
            // Same create-or-throw rule as the single-object insert.
            if (rowIndex == Table.NO_MATCH) {
                rowIndex = OsObject.createRowWithPrimaryKey(table, pkColumnIndex, ((MeterRealmProxyInterface) object).realmGet$meterId());
            } else {
                Table.throwDuplicatePrimaryKeyException(primaryKeyValue);
            }
            // Recorded before field writes, so the map names this item's row even if a later item
            // fails.
            cache.put(object, rowIndex);
            String realmGet$meterName = ((MeterRealmProxyInterface) object).realmGet$meterName();
            if (realmGet$meterName != null) {
                Table.nativeSetString(tableNativePtr, columnInfo.meterNameIndex, rowIndex, realmGet$meterName, false);
            }
            String realmGet$meterPrimaryColor = ((MeterRealmProxyInterface) object).realmGet$meterPrimaryColor();
            if (realmGet$meterPrimaryColor != null) {
                Table.nativeSetString(tableNativePtr, columnInfo.meterPrimaryColorIndex, rowIndex, realmGet$meterPrimaryColor, false);
            }
            String realmGet$meterSecondaryColor = ((MeterRealmProxyInterface) object).realmGet$meterSecondaryColor();
            if (realmGet$meterSecondaryColor != null) {
                Table.nativeSetString(tableNativePtr, columnInfo.meterSecondaryColorIndex, rowIndex, realmGet$meterSecondaryColor, false);
            }
            String realmGet$paceBehindColor = ((MeterRealmProxyInterface) object).realmGet$paceBehindColor();
            if (realmGet$paceBehindColor != null) {
                Table.nativeSetString(tableNativePtr, columnInfo.paceBehindColorIndex, rowIndex, realmGet$paceBehindColor, false);
            }
            String realmGet$paceAheadColor = ((MeterRealmProxyInterface) object).realmGet$paceAheadColor();
            if (realmGet$paceAheadColor != null) {
                Table.nativeSetString(tableNativePtr, columnInfo.paceAheadColorIndex, rowIndex, realmGet$paceAheadColor, false);
            }
            String realmGet$meterLogoUrl = ((MeterRealmProxyInterface) object).realmGet$meterLogoUrl();
            if (realmGet$meterLogoUrl != null) {
                Table.nativeSetString(tableNativePtr, columnInfo.meterLogoUrlIndex, rowIndex, realmGet$meterLogoUrl, false);
            }
        }
    }

    /**
     * Like insert, but an existing row with the same key is reused and overwritten instead of
     * raising a duplicate error. Every string field is written, so a null in the object clears the
     * stored value.
     */
    public static long insertOrUpdate(Realm realm, com.ellarel.api.models.Meter object, Map<RealmModel, Long> cache) {
        // Objects already managed by a Realm at this path are left as they are and their row index
        // is returned.
        if (object instanceof RealmObjectProxy && ((RealmObjectProxy) object).realmGet$proxyState().getRealm$realm() != null && ((RealmObjectProxy) object).realmGet$proxyState().getRealm$realm().getPath().equals(realm.getPath())) {
            return ((RealmObjectProxy) object).realmGet$proxyState().getRow$realm().getIndex();
        }
        Table table = realm.getTable(com.ellarel.api.models.Meter.class);
        long tableNativePtr = table.getNativePtr();
        MeterColumnInfo columnInfo = (MeterColumnInfo) realm.getSchema().getColumnInfo(com.ellarel.api.models.Meter.class);
        long pkColumnIndex = columnInfo.meterIdIndex;
        long rowIndex = Table.NO_MATCH;
        Object primaryKeyValue = ((MeterRealmProxyInterface) object).realmGet$meterId();
        if (primaryKeyValue == null) {
            rowIndex = Table.nativeFindFirstNull(tableNativePtr, pkColumnIndex);
        } else {
            rowIndex = Table.nativeFindFirstInt(tableNativePtr, pkColumnIndex, ((MeterRealmProxyInterface) object).realmGet$meterId());
        }
        // Only a missing key creates a row; a matching row is written over in place.
        if (rowIndex == Table.NO_MATCH) {
            rowIndex = OsObject.createRowWithPrimaryKey(table, pkColumnIndex, ((MeterRealmProxyInterface) object).realmGet$meterId());
        }
        // Mapped before the field writes, as in insert.
        cache.put(object, rowIndex);
        // Unlike insert, nulls are written explicitly; an existing row could otherwise keep its
        // old value. For example, an object with meterName null updating a row holding "A" leaves
        // that cell null.
        String realmGet$meterName = ((MeterRealmProxyInterface) object).realmGet$meterName();
        if (realmGet$meterName != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.meterNameIndex, rowIndex, realmGet$meterName, false);
        } else {
            Table.nativeSetNull(tableNativePtr, columnInfo.meterNameIndex, rowIndex, false);
        }
        String realmGet$meterPrimaryColor = ((MeterRealmProxyInterface) object).realmGet$meterPrimaryColor();
        if (realmGet$meterPrimaryColor != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.meterPrimaryColorIndex, rowIndex, realmGet$meterPrimaryColor, false);
        } else {
            Table.nativeSetNull(tableNativePtr, columnInfo.meterPrimaryColorIndex, rowIndex, false);
        }
        String realmGet$meterSecondaryColor = ((MeterRealmProxyInterface) object).realmGet$meterSecondaryColor();
        if (realmGet$meterSecondaryColor != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.meterSecondaryColorIndex, rowIndex, realmGet$meterSecondaryColor, false);
        } else {
            Table.nativeSetNull(tableNativePtr, columnInfo.meterSecondaryColorIndex, rowIndex, false);
        }
        String realmGet$paceBehindColor = ((MeterRealmProxyInterface) object).realmGet$paceBehindColor();
        if (realmGet$paceBehindColor != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.paceBehindColorIndex, rowIndex, realmGet$paceBehindColor, false);
        } else {
            Table.nativeSetNull(tableNativePtr, columnInfo.paceBehindColorIndex, rowIndex, false);
        }
        String realmGet$paceAheadColor = ((MeterRealmProxyInterface) object).realmGet$paceAheadColor();
        if (realmGet$paceAheadColor != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.paceAheadColorIndex, rowIndex, realmGet$paceAheadColor, false);
        } else {
            Table.nativeSetNull(tableNativePtr, columnInfo.paceAheadColorIndex, rowIndex, false);
        }
        String realmGet$meterLogoUrl = ((MeterRealmProxyInterface) object).realmGet$meterLogoUrl();
        if (realmGet$meterLogoUrl != null) {
            Table.nativeSetString(tableNativePtr, columnInfo.meterLogoUrlIndex, rowIndex, realmGet$meterLogoUrl, false);
        } else {
            Table.nativeSetNull(tableNativePtr, columnInfo.meterLogoUrlIndex, rowIndex, false);
        }
        return rowIndex;
    }

    /**
     * Bulk form of insertOrUpdate with one table pointer and column info for all items; existing
     * keys are overwritten rather than rejected.
     */
    public static void insertOrUpdate(Realm realm, Iterator<? extends RealmModel> objects, Map<RealmModel, Long> cache) {
        Table table = realm.getTable(com.ellarel.api.models.Meter.class);
        long tableNativePtr = table.getNativePtr();
        MeterColumnInfo columnInfo = (MeterColumnInfo) realm.getSchema().getColumnInfo(com.ellarel.api.models.Meter.class);
        long pkColumnIndex = columnInfo.meterIdIndex;
        com.ellarel.api.models.Meter object = null;
        while (objects.hasNext()) {
            object = (com.ellarel.api.models.Meter) objects.next();
            // Items already processed in this operation are skipped.
            if(cache.containsKey(object)) {
                continue;
            }
            // Items stored in a Realm at this path are mapped to their current row and not
            // rewritten.
            if (object instanceof RealmObjectProxy && ((RealmObjectProxy) object).realmGet$proxyState().getRealm$realm() != null && ((RealmObjectProxy) object).realmGet$proxyState().getRealm$realm().getPath().equals(realm.getPath())) {
                cache.put(object, ((RealmObjectProxy) object).realmGet$proxyState().getRow$realm().getIndex());
                continue;
            }
            long rowIndex = Table.NO_MATCH;
            Object primaryKeyValue = ((MeterRealmProxyInterface) object).realmGet$meterId();
            if (primaryKeyValue == null) {
                rowIndex = Table.nativeFindFirstNull(tableNativePtr, pkColumnIndex);
            } else {
                rowIndex = Table.nativeFindFirstInt(tableNativePtr, pkColumnIndex, ((MeterRealmProxyInterface) object).realmGet$meterId());
            }
            // Create the row only when the key is new; otherwise overwrite the found row.
            if (rowIndex == Table.NO_MATCH) {
                rowIndex = OsObject.createRowWithPrimaryKey(table, pkColumnIndex, ((MeterRealmProxyInterface) object).realmGet$meterId());
            }
            // Recorded before field writes, as in the single-object form.
            cache.put(object, rowIndex);
            // Nulls are written explicitly so stale values on a reused row are cleared.
            String realmGet$meterName = ((MeterRealmProxyInterface) object).realmGet$meterName();
            if (realmGet$meterName != null) {
                Table.nativeSetString(tableNativePtr, columnInfo.meterNameIndex, rowIndex, realmGet$meterName, false);
            } else {
                Table.nativeSetNull(tableNativePtr, columnInfo.meterNameIndex, rowIndex, false);
            }
            String realmGet$meterPrimaryColor = ((MeterRealmProxyInterface) object).realmGet$meterPrimaryColor();
            if (realmGet$meterPrimaryColor != null) {
                Table.nativeSetString(tableNativePtr, columnInfo.meterPrimaryColorIndex, rowIndex, realmGet$meterPrimaryColor, false);
            } else {
                Table.nativeSetNull(tableNativePtr, columnInfo.meterPrimaryColorIndex, rowIndex, false);
            }
            String realmGet$meterSecondaryColor = ((MeterRealmProxyInterface) object).realmGet$meterSecondaryColor();
            if (realmGet$meterSecondaryColor != null) {
                Table.nativeSetString(tableNativePtr, columnInfo.meterSecondaryColorIndex, rowIndex, realmGet$meterSecondaryColor, false);
            } else {
                Table.nativeSetNull(tableNativePtr, columnInfo.meterSecondaryColorIndex, rowIndex, false);
            }
            String realmGet$paceBehindColor = ((MeterRealmProxyInterface) object).realmGet$paceBehindColor();
            if (realmGet$paceBehindColor != null) {
                Table.nativeSetString(tableNativePtr, columnInfo.paceBehindColorIndex, rowIndex, realmGet$paceBehindColor, false);
            } else {
                Table.nativeSetNull(tableNativePtr, columnInfo.paceBehindColorIndex, rowIndex, false);
            }
            String realmGet$paceAheadColor = ((MeterRealmProxyInterface) object).realmGet$paceAheadColor();
            if (realmGet$paceAheadColor != null) {
                Table.nativeSetString(tableNativePtr, columnInfo.paceAheadColorIndex, rowIndex, realmGet$paceAheadColor, false);
            } else {
                Table.nativeSetNull(tableNativePtr, columnInfo.paceAheadColorIndex, rowIndex, false);
            }
            String realmGet$meterLogoUrl = ((MeterRealmProxyInterface) object).realmGet$meterLogoUrl();
            if (realmGet$meterLogoUrl != null) {
                Table.nativeSetString(tableNativePtr, columnInfo.meterLogoUrlIndex, rowIndex, realmGet$meterLogoUrl, false);
            } else {
                Table.nativeSetNull(tableNativePtr, columnInfo.meterLogoUrlIndex, rowIndex, false);
            }
        }
    }

    /**
     * Copies a managed Meter into a plain unmanaged Meter, up to maxDepth levels. cache maps each
     * source to its copy and the smallest depth at which it was reached, so a source is copied at
     * most once per depth improvement.
     */
    public static com.ellarel.api.models.Meter createDetachedCopy(com.ellarel.api.models.Meter realmObject, int currentDepth, int maxDepth, Map<RealmModel, RealmObjectProxy.CacheData<RealmModel>> cache) {
        // Past the depth limit, or with no source, null is returned; for example currentDepth 2
        // with maxDepth 1 gives null.
        if (currentDepth > maxDepth || realmObject == null) {
            return null;
        }
        // A miss means this source has not been copied yet in this operation.
        RealmObjectProxy.CacheData<RealmModel> cachedObject = cache.get(realmObject);
        com.ellarel.api.models.Meter standaloneObject;
        // The new copy is cached before its fields are set, with currentDepth recorded as its
        // minimum depth.
        if (cachedObject == null) {
            standaloneObject = new com.ellarel.api.models.Meter();
            cache.put(realmObject, new RealmObjectProxy.CacheData<RealmModel>(currentDepth, standaloneObject));
        } else {
            // Already copied at the same or a shallower depth: return that copy unchanged. For
            // example, cached at minDepth 1 and reached again at depth 2 returns the cached copy.
            if (currentDepth >= cachedObject.minDepth) {
                return (com.ellarel.api.models.Meter)cachedObject.object;
            }
            // Reuse the cached object, now reached at a lower depth.
            standaloneObject = (com.ellarel.api.models.Meter)cachedObject.object;
            // Reached at a shallower depth than before, for example 1 after 2; the depth is
            // lowered and the fields are copied again below.
            cachedObject.minDepth = currentDepth;
        }
        ((MeterRealmProxyInterface) standaloneObject).realmSet$meterId(((MeterRealmProxyInterface) realmObject).realmGet$meterId());
        ((MeterRealmProxyInterface) standaloneObject).realmSet$meterName(((MeterRealmProxyInterface) realmObject).realmGet$meterName());
        ((MeterRealmProxyInterface) standaloneObject).realmSet$meterPrimaryColor(((MeterRealmProxyInterface) realmObject).realmGet$meterPrimaryColor());
        ((MeterRealmProxyInterface) standaloneObject).realmSet$meterSecondaryColor(((MeterRealmProxyInterface) realmObject).realmGet$meterSecondaryColor());
        ((MeterRealmProxyInterface) standaloneObject).realmSet$paceBehindColor(((MeterRealmProxyInterface) realmObject).realmGet$paceBehindColor());
        ((MeterRealmProxyInterface) standaloneObject).realmSet$paceAheadColor(((MeterRealmProxyInterface) realmObject).realmGet$paceAheadColor());
        ((MeterRealmProxyInterface) standaloneObject).realmSet$meterLogoUrl(((MeterRealmProxyInterface) realmObject).realmGet$meterLogoUrl());
        // An ordinary Meter, not tied to any Realm, with the key and all six string fields set.
        return standaloneObject;
    }

    /**
     * Writes newObject's six string fields onto the managed realmObject, nulls included. The key
     * is not touched: it was already matched in copyOrUpdate.
     */
    static com.ellarel.api.models.Meter update(Realm realm, com.ellarel.api.models.Meter realmObject, com.ellarel.api.models.Meter newObject, Map<RealmModel, RealmObjectProxy> cache) {
        ((MeterRealmProxyInterface) realmObject).realmSet$meterName(((MeterRealmProxyInterface) newObject).realmGet$meterName());
        ((MeterRealmProxyInterface) realmObject).realmSet$meterPrimaryColor(((MeterRealmProxyInterface) newObject).realmGet$meterPrimaryColor());
        ((MeterRealmProxyInterface) realmObject).realmSet$meterSecondaryColor(((MeterRealmProxyInterface) newObject).realmGet$meterSecondaryColor());
        ((MeterRealmProxyInterface) realmObject).realmSet$paceBehindColor(((MeterRealmProxyInterface) newObject).realmGet$paceBehindColor());
        ((MeterRealmProxyInterface) realmObject).realmSet$paceAheadColor(((MeterRealmProxyInterface) newObject).realmGet$paceAheadColor());
        ((MeterRealmProxyInterface) realmObject).realmSet$meterLogoUrl(((MeterRealmProxyInterface) newObject).realmGet$meterLogoUrl());
        // The same managed instance that was passed in, now holding the new values.
        return realmObject;
    }

    /**
     * Describes the row's current values, for example "Meter =
     * proxy[{meterId:3},{meterName:null},...]" with all seven fields in schema order.
     */
    @Override
    public String toString() {
        // Checked first so a deleted row or closed Realm yields a fixed text instead of an
        // exception from the getters.
        if (!RealmObject.isValid(this)) {
            return "Invalid object";
        }
        StringBuilder stringBuilder = new StringBuilder("Meter = proxy[");
        stringBuilder.append("{meterId:");
        // Each getter is called twice, once for the null test and once for the value; null prints
        // as the text "null".
        stringBuilder.append(realmGet$meterId() != null ? realmGet$meterId() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{meterName:");
        stringBuilder.append(realmGet$meterName() != null ? realmGet$meterName() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{meterPrimaryColor:");
        stringBuilder.append(realmGet$meterPrimaryColor() != null ? realmGet$meterPrimaryColor() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{meterSecondaryColor:");
        stringBuilder.append(realmGet$meterSecondaryColor() != null ? realmGet$meterSecondaryColor() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{paceBehindColor:");
        stringBuilder.append(realmGet$paceBehindColor() != null ? realmGet$paceBehindColor() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{paceAheadColor:");
        stringBuilder.append(realmGet$paceAheadColor() != null ? realmGet$paceAheadColor() : "null");
        stringBuilder.append("}");
        stringBuilder.append(",");
        stringBuilder.append("{meterLogoUrl:");
        stringBuilder.append(realmGet$meterLogoUrl() != null ? realmGet$meterLogoUrl() : "null");
        stringBuilder.append("}");
        stringBuilder.append("]");
        return stringBuilder.toString();
    }

    /**
     * Exposes the binding so static helpers here can test whether an object is managed and read
     * its Realm and row.
     */
    @Override
    public ProxyState<?> realmGet$proxyState() {
        return proxyState;
    }

    /**
     * Hashes the row's identity, not its field values: Realm path, table name and row index. Two
     * proxies for the same row therefore hash alike.
     */
    @Override
    public int hashCode() {
        // Unlike toString, this does not check validity first.
        String realmName = proxyState.getRealm$realm().getPath();
        String tableName = proxyState.getRow$realm().getTable().getName();
        long rowIndex = proxyState.getRow$realm().getIndex();

        // Standard 17/31 combination; a null path or table name contributes 0.
        int result = 17;
        result = 31 * result + ((realmName != null) ? realmName.hashCode() : 0);
        result = 31 * result + ((tableName != null) ? tableName.hashCode() : 0);
        // Folds the 64-bit index into an int by XOR of its halves; for example 5 stays 5, while
        // 4294967297 (2^32 + 1) gives 1 XOR 1 = 0.
        result = 31 * result + (int) (rowIndex ^ (rowIndex >>> 32));
        return result;
    }

    /**
     * Equal only for another MeterRealmProxy bound to the same Realm path, table name and row
     * index; field values are not compared, which keeps this consistent with hashCode.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Exact class comparison, so a plain Meter never equals a proxy even with the same values.
        if (o == null || getClass() != o.getClass()) return false;

        MeterRealmProxy aMeter = (MeterRealmProxy)o;

        String path = proxyState.getRealm$realm().getPath();
        String otherPath = aMeter.proxyState.getRealm$realm().getPath();
        // Null-aware comparison: two null paths count as equal, a null and a non-null path do not.
        if (path != null ? !path.equals(otherPath) : otherPath != null) return false;

        String tableName = proxyState.getRow$realm().getTable().getName();
        String otherTableName = aMeter.proxyState.getRow$realm().getTable().getName();
        if (tableName != null ? !tableName.equals(otherTableName) : otherTableName != null) return false;

        // The row index alone separates two proxies in the same file and table.
        if (proxyState.getRow$realm().getIndex() != aMeter.proxyState.getRow$realm().getIndex()) return false;

        return true;
    }

}
