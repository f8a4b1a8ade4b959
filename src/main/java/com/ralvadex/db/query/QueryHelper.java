package com.ralvadex.db.query;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.ralvadex.db.tables.DbModel;
import com.ralvadex.util.JsonUtil;
import com.ralvadex.util.ListUtil;
import com.ralvadex.util.LogUtil;
import com.ralvadex.util.ResourceUtil;
import com.ralvadex.util.TextUtil;
import com.ralvadex.ws.client.ex.ServiceError;
import com.ralvadex.ws.client.ex.ServiceException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Static helpers that read and write DbModel rows through the ContentResolver, using the URI each
 * model type reports. The read methods log failures and return null (count returns -1) rather than
 * throwing, so callers must check for null before using a result.
 */
public class QueryHelper {

    /**
     * Find record by id.
     *
     * @param context context
     * @param type type of entity
     * @param id id of entity
     *
     * @return object if present
     */
    public static <T extends DbModel> T find(Context context, Class<T> type, long id) {
        // The id is bound as a selection argument, not concatenated into the SQL. Returns the
        // first matching row, and the query returns null on failure.
        return ListUtil.firstOf(query(context, type, null, "_id = ?",
                new String[] { Long.toString(id) }, null));
    }

    /**
     * Query for records matching a keys present in object instance.
     *
     * @param context context
     * @param type type of entity
     * @param keys fields to match
     *
     * @return results
     */
    public static <T extends DbModel> List<T> list(Context context, Class<T> type, String... keys) {
        return list(context, type, null, null, keys);
    }

    /**
     * Query for records matching a keys present in object instance.
     *
     * @param context context
     * @param type type of entity
     * @param offset offset
     * @param limit limit
     * @param keys fields to match
     *
     * @return results
     */
    public static <T extends DbModel> List<T> list(Context context, Class<T> type, Integer offset,
            Integer limit, String... keys) {
        try {
            // A throwaway instance is created only to obtain the selection and sort order, so the
            // type needs an accessible no-argument constructor. Otherwise the exception is caught
            // and null is returned.
            T instance = type.newInstance();
            // The cast passes the String array itself as the varargs array instead of wrapping it
            // as one element. The selection sees every key, including nulls, but the arguments
            // below are null-filtered. Its placeholder count therefore has to match the non-null
            // keys only.
            String selection = instance.getQuerySelection((Object[]) keys);
            String sortBy = instance.getDefaultSortOrder();
            return query(context, type, null, selection, filterNullKeys(keys),
                    sortBy, offset, limit);
        } catch (Exception e) {
            Log.w(LogUtil.getTag(), "Unable to query.", e);
        }
        // Null signals a failed query, which is distinct from an empty result list.
        return null;
    }

    /**
     * Drops null entries while keeping order, e.g. ("a", null, "b") becomes ("a", "b"). Null or
     * empty input is returned unchanged.
     */
    private static String[] filterNullKeys(String... keys) {
        if (keys != null && keys.length > 0) {
            List<String> filteredKeys = new ArrayList<>(keys.length);
            for (String key : keys) {
                if (key != null) {
                    filteredKeys.add(key);
                }
            }
            keys = filteredKeys.toArray(new String[0]);
        }
        return keys;
    }

    public static <T extends DbModel> List<T> query(Context context, Class<T> type,
            QueryCriteria criteria) {
        // The criteria object must not be null. Each part is read once and forwarded unchanged.
        return query(context, type, criteria.getProjection(), criteria.getSelection(),
                criteria.getArgs(), criteria.getOrderByString(), criteria.getOffset(),
                criteria.getLimit());
    }

    /**
     * Query that returns a collection of type.
     *
     * @param context context
     * @param type type to query
     * @param projection projections
     * @param selection selection
     * @param selectionArgs selection args
     * @param sortBy sortBy
     *
     * @return collection of entities
     */
    public static <T extends DbModel> List<T> query(Context context, Class<T> type,
            String[] projection, String selection, String[] selectionArgs, String sortBy) {
        return query(context, type, projection, selection, selectionArgs, sortBy, null, null);
    }

    /**
     * Query that returns a collection of type.
     *
     * @param context context
     * @param type type to query
     * @param projection projections
     * @param selection selection
     * @param selectionArgs selection args
     * @param sortBy sortBy
     * @param offset offset
     * @param limit limit
     *
     * @return collection of entities
     */
    @SuppressWarnings("unchecked")
    public static <T extends DbModel> List<T> query(Context context, Class<T> type,
            String[] projection, String selection, String[] selectionArgs, String sortBy,
            Integer offset, Integer limit) {
        // Logs selection arguments verbatim at debug level, including any values bound into the
        // query.
        Log.d(LogUtil.getTag(), "Query " + type + ", projection="
                + JsonUtil.toJsonString(projection) + ", selection=" + selection
                + ", selectionArgs=" + JsonUtil.toJsonString(selectionArgs) + ", orderBy="
                + sortBy + ", offset=" + offset + ", limit=" + limit);
        Cursor cursor = null;
        try {
            T instance = type.newInstance();
            cursor = context.getContentResolver().query(instance.getUri(), projection, selection,
                    selectionArgs, sortBy);
            // A null or closed cursor yields null, the same result as an exception.
            if (cursor == null || cursor.isClosed()) {
                Log.w(LogUtil.getTag(), "Unable to get usable cursor for type: " + type);
                return null;
            }
            int available = cursor.getCount();
            Log.d(LogUtil.getTag(), "Entity " + type + ", count=" + available);

            // Only a capacity hint for the list. With 50 rows and limit 10 it is 10; with a null
            // or non-positive limit it is 50. The offset is not subtracted here.
            int size = (limit == null || limit <= 0 || limit >= available) ? available : limit;
            List<T> entities = new ArrayList<>(size);
            // The cursor starts before the first row, so move(offset) lands on index offset - 1.
            // The loop's moveToNext then reads from index offset, e.g. offset 5 skips rows 0 to 4.
            // An offset past the end gives an empty list, not null.
            if (offset != null && offset > 0) {
                if (cursor.move(offset)) {
                    Log.d(LogUtil.getTag(), "Moved to offset: " + offset);
                } else {
                    Log.w(LogUtil.getTag(), "Unable to move to offset: " + offset);
                    return entities;
                }
            }

            // A null or negative limit reads every remaining row. A limit of 0 reads none.
            int count = limit == null ? -1 : limit;
            while ((count < 0 || entities.size() < count) && cursor.moveToNext()) {
                // Each row gets its own new instance, so entities in the list never share state.
                T entity = (T) type.newInstance().fromCursor(context, cursor);
                Log.d(LogUtil.getTag(), "Has object from cursor: " + cursor);
                entities.add(entity);
            }

            return entities;
        } catch (Exception e) {
            Log.w(LogUtil.getTag(), "Unable to query.", e);
            return null;
        } finally {
            // Runs on every path, including the early returns, and the entities are fully built
            // before it runs.
            ResourceUtil.tryClose(cursor);
        }
    }

    /**
     * Get a count of specific records.
     *
     * @param context context
     * @param type type
     * @param selection selection
     * @param selectionArgs selection args
     *
     * @return count
     */
    public static int count(Context context, Class<? extends DbModel> type, String selection,
            String[] selectionArgs) {
        // Returns the row count, or -1 when no cursor could be obtained or the query failed. That
        // keeps failure distinguishable from zero matching rows.
        Cursor cursor = null;
        try {
            DbModel instance = type.newInstance();
            cursor = context.getContentResolver()
                    .query(instance.getUri(), null, selection, selectionArgs, null);
            if (cursor == null || cursor.isClosed()) {
                Log.w(LogUtil.getTag(), "Unable to get usable cursor for type: " + type);
                return -1;
            }
            return cursor.getCount();
        } catch (Exception e) {
            Log.w(LogUtil.getTag(), "Unable to query.", e);
            return -1;
        } finally {
            ResourceUtil.tryClose(cursor);
        }
    }

    /**
     * Matches exactly one row by the model's id column, with the value bound as the argument.
     */
    private static String getSelection(DbModel obj) {
        return obj.id.name() + " = ?";
    }

    private static String[] getSelectionArgs(DbModel obj) {
        // Requires a set id. Both callers check id.exists() before using it.
        return new String[] { Long.toString(obj.id.get().longValue()) };
    }

    /**
     * Save the entity or throw an exception if it fails.
     *
     * @param context context
     * @param obj entity
     * @param error error to be thrown
     */
    public static <T extends DbModel> void saveOrThrow(Context context, T obj,
            ServiceError error) {
        // With a null error, a failed save is only logged and the caller continues silently.
        if (save(context, obj)) {
            Log.d(LogUtil.getTag(), "Entity saved. Type: " + obj.getClass());
        } else {
            Log.w(LogUtil.getTag(), "Failed to save entity of type: " + obj.getClass());
            if (error != null) {
                throw new ServiceException(error);
            }
        }
    }

    /**
     * Save the collection of entities or throw an exception if it fails.
     *
     * @param context context
     * @param obj entity collection
     * @param error error to be thrown
     */
    public static <T extends DbModel> void saveOrThrow(Context context, List<T> obj,
            ServiceError error) {
        // An empty list neither saves nor throws. The first element is used below for the logged
        // type only.
        if (obj.isEmpty()) {
            return;
        }
        // Success means every entry was saved. A partial save still throws when an error is given.
        if (save(context, obj) == obj.size()) {
            Log.d(LogUtil.getTag(), "Entity saved. Type: " + obj.get(0).getClass());
        } else {
            Log.w(LogUtil.getTag(), "Failed to save entity of type: " + obj.get(0).getClass());
            if (error != null) {
                throw new ServiceException(error);
            }
        }
    }

    /**
     * Add or update an object in the database.
     *
     * @param context context
     * @param obj object to be saved
     *
     * @return true if insert/update was successful
     */
    public static <T extends DbModel> boolean save(Context context, T obj) {
        // An existing id means update by id, and false is returned if no row matched. Otherwise
        // the row is inserted.
        if (obj.id.exists()) {
            Log.d(LogUtil.getTag(),
                    "Updating existing row id: " + obj.getClass() + " id: " + obj.id.get());
            int updated = context.getContentResolver().update(obj.getUri(),
                    obj.toContentValues(context), getSelection(obj), getSelectionArgs(obj));
            return updated > 0;
        } else {
            Log.d(LogUtil.getTag(), "Insert new row: " + obj.getClass());
            Uri uri = context.getContentResolver().insert(obj.getUri(),
                    obj.toContentValues(context));
            if (uri == null) {
                return false;
            }

            // The new id is taken from the last segment of the returned URI. If that segment is
            // not numeric, the object stays without an id but the insert still counts as
            // successful.
            Long id = TextUtil.asLong(uri.getLastPathSegment());
            if (id != null) {
                obj.id.set(id);
            }
            return true;
        }
    }

    /**
     * Add or update an object in the database.
     *
     * @param context context
     * @param obj objects to be saved
     *
     * @return Number of entries saved.
     */
    public static <T extends DbModel> int save(Context context, Collection<T> obj) {
        // Entries with an id are updated one at a time. Entries without one are collected and
        // inserted in a single bulkInsert.
        List<T> remaining = new ArrayList<>(obj.size());
        int result = 0;
        for (T entry : obj) {
            if (entry.id.exists()) {
                Log.d(LogUtil.getTag(), "Updating existing id: " + entry.id.get());
                if (save(context, entry)) {
                    Log.d(LogUtil.getTag(), "Saved existing id: " + entry.id.get());
                    result++;
                }
            } else {
                remaining.add(entry);
            }
        }

        if (remaining.size() > 0) {
            T inst = remaining.get(0);
            ContentValues[] values = new ContentValues[remaining.size()];
            for (int i = 0; i < remaining.size(); i++) {
                values[i] = remaining.get(i).toContentValues(context);
            }

            Log.d(LogUtil.getTag(), "Bulk insert. size: " + remaining.size());

            // The batch goes to the first new entry's URI, so every new entry in one call must
            // belong to the same table. The result adds the count the provider reports.
            int inserted = context.getContentResolver().bulkInsert(inst.getUri(), values);
            result += inserted;

            // update ids
            for (int i = 0; i < remaining.size(); i++) {
                ContentValues cv = values[i];
                T instance = remaining.get(i);
                // Ids are copied back only when the id column is present in the inserted
                // ContentValues. Otherwise those entities stay without an id.
                if (cv.containsKey(instance.id.name())) {
                    instance.id.set(cv.getAsLong(instance.id.name()));
                }
            }
        }
        return result;
    }

    /**
     * Deletes an object from the database.
     *
     * @param context context
     * @param obj object to be deleted
     *
     * @return true if did delete
     */
    public static <T extends DbModel> boolean delete(Context context, T obj) {
        // An object without an id deletes nothing and returns false.
        if (!obj.id.exists()) {
            Log.w(LogUtil.getTag(), "ID was not found in object to be deleted.");
            return false;
        } else {
            return delete(context, obj, getSelection(obj), getSelectionArgs(obj)) > 0;
        }
    }

    /**
     * Delete rows based on objects type and criteria passed
     *
     * @param context context
     * @param ref entity whose table is used
     * @param where selection
     * @param args selection args
     *
     * @return number of deleted rows
     */
    public static <T extends DbModel> int delete(Context context, T ref, String where,
            String[] args) {
        // A null where clause deletes every row of the table, which is what deleteAll relies on.
        return context.getContentResolver().delete(ref.getUri(), where, args);
    }

    /**
     * Delete all rows of a table.
     *
     * @param context context
     * @param ref entity whose table is cleared
     *
     * @return number of deleted rows
     */
    public static <T extends DbModel> int deleteAll(Context context, T ref) {
        Log.d(LogUtil.getTag(), "Deleting all of " + ref.getClass());
        int deleted = delete(context, ref, null, null);
        Log.d(LogUtil.getTag(), "Deleted " + deleted + " entries");
        return deleted;
    }
}
