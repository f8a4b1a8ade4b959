/*
 * Base class that maps typed properties to SQLite tables. Subclasses declare their properties as
 * fields, and this class walks them to build the create statement, convert to and from
 * ContentValues, and fill itself from a Cursor. Properties marked secure are encrypted with
 * CryptoUtil, kept as base64 text, and decrypted again on each read path. init collects the
 * QueryKey fields into an index-ordered list that getQuerySelection turns into a where clause.
 * Subclasses have to call init from their constructor bodies, after their field initializers have
 * run.
 */
package com.ralvadex.db.tables;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;
import android.util.SparseArray;

import com.ralvadex.compat.function.Consumer;
import com.ralvadex.crypto.CryptoUtil;
import com.ralvadex.util.AppUtil;
import com.ralvadex.util.JsonUtil;
import com.ralvadex.util.LogUtil;
import com.ralvadex.util.StringEnum;
import com.ralvadex.util.TextUtil;
import com.ralvadex.ws.client.model.common.Model;
import com.ralvadex.ws.client.model.property.LongProperty;
import com.ralvadex.ws.client.model.property.Property;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Field;
import java.util.Date;

public abstract class DbModel extends Model {

    private static final long serialVersionUID = 1L;

    public static final String COL_ID = "_id";

    /**
     * Row id shared by every table. getCreateStatement emits it as the autoincrement primary key
     * and skips it in the column loop.
     */
    public final LongProperty id = newLongProperty(COL_ID);

    protected void init() {
        findKeyProperties();
    }

    public abstract String getTableName();

    public abstract Uri getUri();

    /**
     * Subclasses override this with an order-by clause such as "created_at desc"; null gives no
     * ordering.
     */
    public String getDefaultSortOrder() { return null; }

    /**
     * Key properties stored by QueryKey index. SparseArray keeps its entries sorted by key, so
     * valueAt(i) returns the property with the i-th smallest index.
     */
    private final SparseArray<Property<?>> keyProperties = new SparseArray<>();

    protected void findKeyProperties() {
        // If the list is already filled, a repeated init call neither rescans nor adds duplicates.
        if (keyProperties.size() > 0) { return; }
        final DbModel model = this;
        forEachPropertyField(new Consumer<Field>() {
            @Override
            public void accept(Field f) {
                final QueryKey queryKey = f.getAnnotation(QueryKey.class);
                if (queryKey == null) { return; }
                try {
                    // Reads the field's value from this instance. The value is non-null only after
                    // the subclass field initializers have run.
                    final Property<?> property = (Property<?>) f.get(model);
                    if (property == null) {
                        Log.w(LogUtil.getTag(), "Failed to get property from field: " + f.getName());
                    }
                    else {
                        // If two fields share an index, the one scanned later replaces the earlier
                        // one.
                        keyProperties.put(queryKey.value(), property);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Builds a where clause of "column = ?" terms joined by " and ", pairing keys[i] with the key
     * property at position i in index order. Null keys are skipped, so callers must pass selection
     * arguments for the non-null keys only. Example for ChatMessage: (type, null, clientId) gives
     * "group_type = ? and client_msg_id = ?".
     */
    public String getQuerySelection(Object ... keys) {
        if (TextUtil.isEmpty(keys)) { return null; }
        if (keyProperties.size() == 0) { return null; }
        Log.d(LogUtil.getTag(), "Has key properties: " + keyProperties.size());
        Log.d(LogUtil.getTag(), "Has keys: " + keys.length);
        // More keys than annotated fields cannot be matched. Fewer keys are allowed and use only
        // the leading key properties.
        if (keyProperties.size() < keys.length) {
            throw new IllegalArgumentException("Too many search keys.");
        }
        final StringBuilder builder = new StringBuilder();
        for (int i = 0;i < keys.length;i++) {
            if (keys[i] == null) { continue; }
            final Property<?> keyProperty = keyProperties.valueAt(i);
            if (builder.length() > 0) {
                builder.append(" and ");
            }
            builder.append(keyProperty.name()).append(" = ?");
        }
        // If every key is null, this returns an empty string rather than null.
        return builder.toString();
    }

    public void onCreate(Context context, SQLiteDatabase db) {
        final String tableName = getTableName();
        Log.d(LogUtil.getTag(), " **** Creating table: " + tableName);
        // Outside release builds, any existing table is dropped first. A debug install therefore
        // always gets the current schema and no old rows.
        if (!AppUtil.isRelease(context)) {
            final String sql = "DROP TABLE IF EXISTS " + getTableName();
            db.execSQL(sql);
        }
        final String statement = getCreateStatement(getTableName());
        Log.d(LogUtil.getTag(), " **** SQL: " + statement);
        db.execSQL(statement);
    }

    public void onUpgrade(Context context, SQLiteDatabase db, int oldVersion, int newVersion) {
        reset(context, db, oldVersion, newVersion);
    }

    public void onDowngrade(Context context, SQLiteDatabase db, int oldVersion, int newVersion) {
        reset(context, db, oldVersion, newVersion);
    }

    public void reset(Context context, SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.w(LogUtil.getTag(), "Upgrading/downgrading database from version " + oldVersion + " to " + newVersion  + ", which will destroy all old data");
        // not doing simple schema alteration. old data is destroyed.
        final String sql = "DROP TABLE IF EXISTS " + getTableName();
        db.execSQL(sql);
        onCreate(context, db);
    }

    @SuppressWarnings("unchecked")
    public <T extends DbModel> T fromContentValues(final Context ctx, final ContentValues cv) {
        forEachProperty(new Consumer<Property<?>>() {
            @Override
            public void accept(Property<?> property) {
                if (property == null) { return; }
                if (property.isSecure()) {
                    final String base64Str = (String) readContentValue(cv, property.name(), String.class);
                    final String plain = CryptoUtil.decryptAsUtf8(ctx, TextUtil.fromBase64(base64Str));
                    property.setObject(plain);
                }
                else {
                    property.setObject(readContentValue(cv, property.name(), property.type()));
                }
            }
        });
        return (T) this;
    }

    /**
     * Writes every property, with null values stored as SQL NULL. A secure property is turned into
     * its string form, encrypted and stored base64-encoded, so its column always holds text.
     */
    public ContentValues toContentValues(final Context ctx) {
        final ContentValues cv = new ContentValues();
        forEachProperty(new Consumer<Property<?>>() {
            @Override
            public void accept(Property<?> property) {
                final String name = property.name();
                if (property.isSecure()) {
                    final String plain = property.asString();
                    final byte[] enc = CryptoUtil.encryptUtf8(ctx, plain);
                    writeContentValue(cv, name, TextUtil.asBase64(enc));
                }
                else {
                    Object value = property.get();
                    writeContentValue(cv, name, value);
                }
            }
        });
        return cv;
    }

    @SuppressWarnings("unchecked")
	public <T extends DbModel> T fromCursor(final Context ctx, final Cursor cursor) {
        // The cursor must already sit on a row; this method never moves it.
        if (cursor == null || cursor.isClosed() || cursor.isAfterLast()) {
            throw new IllegalArgumentException("Cursor empty or closed.");
        }
        forEachProperty(new Consumer<Property<?>>() {
            @Override
            public void accept(Property<?> property) {
                propertyFromCursor(ctx, cursor, property);
            }
        });
        return (T) this;
    }

    public static <T extends Property<?>> T propertyFromCursor(final Context ctx, final Cursor cursor, T property) {
        // Throws if the cursor lacks this property's column, so the projection has to include
        // every property.
        final int colIndex = cursor.getColumnIndexOrThrow(property.name());
        final int colType = cursor.getType(colIndex);
        switch (colType) {
            case Cursor.FIELD_TYPE_BLOB:
                property.setObject(cursor.getBlob(colIndex));
                break;
            case Cursor.FIELD_TYPE_FLOAT:
                property.setObject(cursor.getFloat(colIndex));
                break;
            // SQLite integers are narrowed by the property's type. Boolean becomes true for any
            // non-zero value, Integer uses getInt, and every other type, such as dates written as
            // epoch milliseconds, is read as a long.
            case Cursor.FIELD_TYPE_INTEGER:
                if (Boolean.class.isAssignableFrom(property.type())) {
                    property.setObject(cursor.getInt(colIndex) == 0 ? false : true);
                }
                else if (Integer.class.isAssignableFrom(property.type())) {
                    property.setObject(cursor.getInt(colIndex));
                }
                else {
                    property.setObject(cursor.getLong(colIndex));
                }
                break;
            case Cursor.FIELD_TYPE_STRING:
                final String valueStr = cursor.getString(colIndex);
                // Secure values were written as base64 ciphertext, so they are decoded and
                // decrypted before being set.
                if (property.isSecure()) {
                    final String plain = CryptoUtil.decryptAsUtf8(ctx, TextUtil.fromBase64(valueStr));
                    property.setObject(plain);
                }
                else {
                    property.setObject(valueStr);
                }
                break;
            case Cursor.FIELD_TYPE_NULL: property.clear(); break;
        }
        return property;
    }

    /**
     * Converts the raw value stored under key to valueType. Strings, integers, longs, dates,
     * booleans and enums go through TextUtil, and any other type is parsed from JSON text. Returns
     * null when the key is empty, the type is null, or cv has no such column.
     */
    public Object readContentValue(ContentValues cv, String key, Class<?> valueType) {
        if (TextUtil.isEmpty(key) || valueType == null) {
            Log.w(LogUtil.getTag(), "Key cannot be empty.");
            return null;
        }
        if (!cv.containsKey(key)) { return null; } // does not contain column.
        if (String.class.isAssignableFrom(valueType)) {
            return TextUtil.asString(cv.get(key));
        }
        else if (Integer.class.isAssignableFrom(valueType)) {
            return TextUtil.asInteger(cv.get(key));
        }
        else if (Long.class.isAssignableFrom(valueType)) {
            return TextUtil.asLong(cv.get(key));
        }
        else if (Date.class.isAssignableFrom(valueType)) {
            return TextUtil.asDate(cv.get(key));
        }
        else if (Boolean.class.isAssignableFrom(valueType)) {
            return TextUtil.asBoolean(cv.get(key));
        }
        else if (valueType.isEnum()) {
            return TextUtil.asEnum(valueType, cv.getAsString(key));
        }
        else if (StringEnum.class.isAssignableFrom(valueType)) {
            return TextUtil.asStringEnum(valueType, cv.getAsString(key));
        }
        return JsonUtil.fromJson(valueType, cv.getAsString(key));
    }

    /**
     * Mirror of readContentValue. Dates become epoch milliseconds, booleans become 1 or 0 through
     * getMappedValue, enums and StringEnums become their string form, and any other object is
     * written as JSON text.
     */
    public void writeContentValue(ContentValues cv, String key, Object value) {
        if (TextUtil.isEmpty(key)) {
            Log.w(LogUtil.getTag(), "Key cannot be empty.");
            return;
        }
        if (value == null) {
            cv.putNull(key);
        }
        else {
            Class<?> valueType = value.getClass();
            if (String.class.isAssignableFrom(valueType)) {
                cv.put(key, String.class.cast(value));
            }
            else if (Integer.class.isAssignableFrom(valueType)) {
                cv.put(key, Integer.class.cast(value));
            }
            else if (Long.class.isAssignableFrom(valueType)) {
                cv.put(key, Long.class.cast(value));
            }
            else if (Date.class.isAssignableFrom(valueType)) {
                cv.put(key, Date.class.cast(value).getTime());
            }
            else if (Boolean.class.isAssignableFrom(valueType)) {
                final Boolean boolVal = TextUtil.asBoolean(value);
                if (boolVal != null) {
                    cv.put(key, getMappedValue(boolVal));
                }
                else {
                    cv.putNull(key);
                }
            }
            else if (valueType.isEnum() || StringEnum.class.isAssignableFrom(valueType)) {
                cv.put(key, TextUtil.asString(value));
            }
            else {
                cv.put(key, JsonUtil.toJsonString(value));
            }
        }
    }

    /**
     * Example: a table with one required enum column a and one Long column b yields "create table
     * if not exists t (_id integer primary key autoincrement, a text not null, b integer null);".
     * Column order follows forEachProperty.
     */
    public String getCreateStatement(String tableName) {
        if (TextUtil.isEmpty(tableName)) {
            throw new IllegalArgumentException("Table name cannot be null.");
        }
        final StringBuilder builder = new StringBuilder();
        builder.append("create table if not exists ").append(tableName).append(" (");
        builder.append(id.name()).append(" integer primary key autoincrement");
        forEachProperty(new Consumer<Property<?>>() {
            @Override
            public void accept(Property<?> property) {
                if (property == null || property == id) {
                    Log.d(LogUtil.getTag(), "Property is null or is the id field. Skip.");
                    return;
                }
                builder.append(", ").append(property.name()).append(" ").append(mapType(property));
                if (property.isRequired()) {
                    builder.append(" not null");
                }
                else {
                    builder.append(" null");
                }
            }
        });
        builder.append(");");
        return builder.toString();
    }

    protected String mapType(Property<?> property) {
        // Secure columns are always text, because they hold base64 ciphertext whatever the
        // property's own type. Integer, Long and Boolean types map to integer, and everything else
        // maps to text.
        if (property.isSecure()) {
            return "text";
        }
        else if (property.type() != null && (Integer.class.isAssignableFrom(property.type()) || Long.class.isAssignableFrom(property.type()) || Boolean.class.isAssignableFrom(property.type()))) {
            return "integer";
        }
        return "text";
    }

    public static int getMappedValue(boolean bool) {
        return bool == true ? 1 : 0;
    }

    /**
     * Retained at runtime so findKeyProperties can read it by reflection. value is the key's
     * position among the arguments to getQuerySelection.
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface QueryKey {
        int value() default 0;
    }

}
