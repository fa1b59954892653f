package com.allefen.portodb.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import com.allefen.portodb.R;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("WeakerAccess")
public class DataSource {

    /**
     * Every database access in this class runs while holding this lock. The cursor readers
     * getColumnRaw, getColumnValue, getFieldRaw and getFieldValue don't take it, since they touch
     * only the cursor given to them.
     */
    private final Object lock = new Object();
    private final String databaseFilePath;

    public boolean duplicateView(String viewName, String newViewName) {
        synchronized (lock) {
            try {
                SQLiteDatabase database = getHelper().getWritableDatabase();
                database.beginTransaction();
                try {
                    ViewInfo viewInfo = getView(database, viewName);
                    if (viewInfo.id == -1) {
                        return false;
                    }
                    // View and table names share one namespace, so the new name must be free in
                    // both. These early returns happen before any insert, and ending the
                    // transaction without marking it successful rolls it back.
                    if (getViewId(database, newViewName) != -1) {
                        return false;
                    }
                    if (getTableId(database, newViewName) != -1) {
                        return false;
                    }
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("name", newViewName);
                    contentValues.put("table_id", viewInfo.tableId);
                    int i = 1;
                    // This writes at most six directions, dir1 to dir6, in the order of
                    // viewInfo.sort. The later sort loop depends on that same iteration order.
                    for (SortDirection dir : viewInfo.sort.values()) {
                        contentValues.put("dir" + i, dir.ordinal());
                        if (i > 5) {
                            break;
                        }
                        i++;
                    }
                    contentValues.put("table_page", viewInfo.tablePage);
                    contentValues.put("form_page", viewInfo.formPage);
                    contentValues.put("options", viewInfo.options);
                    contentValues.put("ver", viewInfo.ver);
                    contentValues.put("view", viewInfo.view.name());
                    // insert returns -1 on failure, and it's cast to int. The field rows below
                    // reference this id.
                    int viewDbId = (int) database.insert("views_metadata", null, contentValues);
                    Collection<FieldInfo> fields = viewInfo.fields.values();
                    // old field id -> id of the copied field
                    Map<Integer, Integer> idMap = new LinkedHashMap<>(fields.size());
                    for (FieldInfo fieldInfo : fields) {
                        contentValues = new ContentValues();
                        contentValues.put("view_id", viewDbId);
                        contentValues.put("name", fieldInfo.name);
                        contentValues.put("type", fieldInfo.type.name());
                        contentValues.put("pos", fieldInfo.pos);
                        int fieldDbId = (int) database.insert("fields_metadata", null, contentValues);
                        idMap.put(fieldInfo.id, fieldDbId);
                    }
                    contentValues = new ContentValues();
                    i = 1;
                    // The index advances even for a -1 key, so sortN stays in the same slot as
                    // dirN written above. Sort keys are rewritten to the new field ids through
                    // idMap, because the copied fields got fresh ids.
                    for (Integer fieldId : viewInfo.sort.keySet()) {
                        if (fieldId != -1) {
                            contentValues.put("sort" + i, idMap.get(fieldId));
                            if (i > 5) {
                                break;
                            }
                        }
                        i++;
                    }
                    if (contentValues.size() > 0) {
                        database.update("views_metadata", contentValues, "view_id = ?", new String[]{Integer.toString(viewDbId)});
                    }
                    // Runs only after the view row, its fields and its sort columns are stored,
                    // inside the same transaction. A failure here rolls back every insert above.
                    createView(database, viewDbId);
                    database.setTransactionSuccessful();
                    return true;
                } finally {
                    database.endTransaction();
                }
            } catch (SQLException e) {
                logException(e);
            }
            return false;
        }
    }

    /**
     * When helped is true, the file is opened for appending and the header row is skipped, so rows
     * land under a header already written. Any failure to open the file returns -1.
     */
    public int exportTableRows(File file, Collection<ColumnInfo> columns, Cursor cursor, String digest, boolean helped) {
        try {
            return exportTableRows(new FileOutputStream(file, helped), columns, cursor, digest, helped);
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * The CSV layout mirrors the cursor layout. Cursor position 0 is the row id, then each column
     * takes one position, and a relationship takes two (its id, then its value). For columns [A
     * text, B relationship] the cursor is 0=_id, 1=A, 2=B id, 3=B value, and each line is
     * "_id,A,Bid,Bvalue". The header has the same shape with an empty first cell.
     */
    public int exportTableRows(OutputStream outputStream, Collection<ColumnInfo> columns, Cursor cursor, String digest, boolean helped) {
        synchronized (lock) {
            try {
                SQLiteDatabase database = getHelper().getWritableDatabase();
                int pos, count = 0;
                BufferedWriter out = new BufferedWriter(new OutputStreamWriter(outputStream, StandardCharsets.UTF_8));
                try {
                    if (!helped) {
                        for (ColumnInfo c : columns) {
                            out.write(',');// '_id'
                            if (c.name != null) {
                                writeString(out, c.name);
                            }
                            // A relationship gets a second header cell, "name - related name",
                            // naming the related column, or the relationship string when that
                            // column can't be found.
                            if (c.type == DataType.RELATIONSHIP) {
                                out.write(',');
                                if (c.name != null) {
                                    ColumnInfo rc = getColumn(database, c.relId, digest);
                                    writeString(out, c.name + " - " + (rc == null ? getString(R.string.relationship) : rc.name));
                                }
                            }
                        }
                        out.write('\n');
                    }
                    // The header is already written by this point, so a null or empty cursor still
                    // leaves a header-only file and returns 0. Once reached, a non-null cursor is
                    // always closed here, so callers must not reuse it.
                    if (cursor == null) {
                        return 0;
                    }
                    if (cursor.getCount() == 0) {
                        cursor.close();
                        return 0;
                    }
                    try {
                        cursor.moveToFirst();
                        while (!cursor.isAfterLast()) {
                            pos = 0;
                            String value = cursor.isNull(pos) ? null : getValue(DataType.INTEGER, cursor, pos, null);
                            if (value != null) {
                                writeString(out, value);
                            }
                            pos++;
                            for (ColumnInfo c : columns) {
                                out.write(',');
                                if (c.type == DataType.RELATIONSHIP) {
                                    value = cursor.isNull(pos) ? null : getValue(DataType.INTEGER, cursor, pos, null);
                                    if (value != null) {
                                        writeString(out, value);
                                    }
                                    pos++;
                                    out.write(',');
                                }
                                // Dates and times are written from getColumnRaw as stored, not
                                // through getColumnValue. The cast needs getRaw to return a String
                                // for these types; otherwise the catch-all returns -1.
                                if (c.type == DataType.DATE) {
                                    value = (String) getColumnRaw(c, cursor, pos, digest);
                                } else if (c.type == DataType.TIME) {
                                    value = (String) getColumnRaw(c, cursor, pos, digest);
                                } else if (c.type == DataType.DATE_TIME) {
                                    value = (String) getColumnRaw(c, cursor, pos, digest);
                                } else {
                                    value = getColumnValue(c, cursor, pos, digest);
                                }
                                if (value != null) {
                                    writeString(out, value);
                                }
                                pos++;
                            }
                            out.write('\n');
                            ++count;
                            cursor.moveToNext();
                        }
                    } finally {
                        cursor.close();
                    }
                    return count;
                } finally {
                    // Closing the writer also closes the caller's output stream, including on the
                    // early returns.
                    out.close();
                }
            } catch (SQLException e) {
                logException(e);
            } catch (Exception e) {
                return -1;
            }
        }
        return -1;
    }

    public int exportViewRows(File file, Collection<FieldInfo> fields, Cursor cursor, boolean helped) {
        try {
            return exportViewRows(new FileOutputStream(file, helped), fields, cursor, helped);
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Same layout and rules as exportTableRows, for view fields. A relationship field takes two
     * cursor positions and two cells.
     */
    public int exportViewRows(OutputStream outputStream, Collection<FieldInfo> fields, Cursor cursor, boolean helped) {
        synchronized (lock) {
            try {
                int pos, count = 0;
                BufferedWriter out = new BufferedWriter(new OutputStreamWriter(outputStream, StandardCharsets.UTF_8));
                try {
                    if (!helped) {
                        for (FieldInfo f : fields) {
                            out.write(',');// '_id'
                            if (f.name != null) {
                                writeString(out, f.name);
                            }
                        }
                        out.write('\n');
                    }
                    if (cursor == null) {
                        return 0;
                    }
                    if (cursor.getCount() == 0) {
                        cursor.close();
                        return 0;
                    }
                    try {
                        cursor.moveToFirst();
                        while (!cursor.isAfterLast()) {
                            pos = 0;
                            String value = cursor.isNull(pos) ? null : getValue(DataType.INTEGER, cursor, pos, null);
                            if (value != null) {
                                writeString(out, value);
                            }
                            pos++;
                            for (FieldInfo f : fields) {
                                out.write(',');
                                if (f.type == DataType.RELATIONSHIP) {
                                    value = cursor.isNull(pos) ? null : getValue(DataType.INTEGER, cursor, pos, null);
                                    if (value != null) {
                                        writeString(out, value);
                                    }
                                    pos++;
                                    out.write(',');
                                }
                                // Dates and times come from getFieldRaw and are cast to String, as
                                // in the table export.
                                if (f.type == DataType.DATE) {
                                    value = (String) getFieldRaw(f, cursor, pos);
                                } else if (f.type == DataType.TIME) {
                                    value = (String) getFieldRaw(f, cursor, pos);
                                } else if (f.type == DataType.DATE_TIME) {
                                    value = (String) getFieldRaw(f, cursor, pos);
                                } else {
                                    value = getFieldValue(f, cursor, pos);
                                }
                                if (value != null) {
                                    writeString(out, value);
                                }
                                pos++;
                            }
                            out.write('\n');
                            ++count;
                            cursor.moveToNext();
                        }
                    } finally {
                        cursor.close();
                    }
                    return count;
                } finally {
                    out.close();
                }
            } catch (SQLException e) {
                logException(e);
            } catch (Exception e) {
                return -1;
            }
        }
        return -1;
    }

    /**
     * An empty table list gives Collections.emptyList(), which can't be modified. The same holds
     * for the other list getters here.
     */
    public Collection<String> getAllTables() {
        synchronized (lock) {
            try {
                Cursor cursor = getHelper().getWritableDatabase().rawQuery("SELECT name FROM tables_metadata ORDER BY name ASC", null);
                try {
                    int size = cursor.getCount();
                    if (size > 0) {
                        Collection<String> ts = new ArrayList<>(size);
                        cursor.moveToFirst();
                        while (!cursor.isAfterLast()) {
                            ts.add(cursor.getString(0));
                            cursor.moveToNext();
                        }
                        return ts;
                    }
                } finally {
                    cursor.close();
                }
            } catch (SQLException e) {
                logException(e);
            }
        }
        return Collections.emptyList();
    }

    public Collection<String> getAllViews() {
        synchronized (lock) {
            try {
                Cursor cursor = getHelper().getWritableDatabase().rawQuery("SELECT name FROM views_metadata ORDER BY name ASC", null);
                try {
                    int size = cursor.getCount();
                    if (size > 0) {
                        Collection<String> vs = new ArrayList<>(size);
                        cursor.moveToFirst();
                        while (!cursor.isAfterLast()) {
                            vs.add(cursor.getString(0));
                            cursor.moveToNext();
                        }
                        return vs;
                    }
                } finally {
                    cursor.close();
                }
            } catch (SQLException e) {
                logException(e);
            }
        }
        return Collections.emptyList();
    }

    /**
     * An unknown table digest gives 0 columns, not an error.
     */
    public int getColumnCount(String digest) {
        synchronized (lock) {
            try {
                SQLiteDatabase database = getHelper().getWritableDatabase();
                int id = getTableId(database, digest);
                if (id == -1) {
                    return 0;
                } else {
                    return getColumnCount(database, id);
                }
            } catch (SQLException e) {
                logException(e);
            }
        }
        return 0;
    }

    /**
     * Gets the raw value of the column, or null.
     */
    public Object getColumnRaw(ColumnInfo c, Cursor cursor, int pos, String digest) {
        try {
            if (cursor.isNull(pos)) {
                return null;
            } else {
                // For a relationship, only one without relDigest is read, using the related
                // column's type and no digest. One with relDigest gives null.
                if (c.type == DataType.RELATIONSHIP) {
                    if (c.relDigest == null) {
                        return getRaw(c.relType, cursor, pos, null);
                    }
                } else {
                    return getRaw(c.type, cursor, pos, digest);
                }
                return null;
            }
        } catch (SQLException e) {
            logException(e);
        }
        return null;
    }

    public Collection<ColumnInfo> getColumns(String digest, String exclude) {
        synchronized (lock) {
            try {
                SQLiteDatabase database = getHelper().getWritableDatabase();
                int tableId = getTableId(database, digest);
                if (tableId != -1) {
                    return getColumns(database, tableId, exclude);
                }
            } catch (SQLException e) {
                logException(e);
            }
        }
        return Collections.emptyList();
    }

    /**
     * Gives null unless exactly one table owns the column.
     */
    public String getColumnTable(int columnId) {
        synchronized (lock) {
            try {
                Cursor cursor = getHelper().getWritableDatabase().rawQuery(
                        "SELECT T.name FROM tables_metadata T, columns_metadata C WHERE T.table_id = C.table_id AND C.column_id = ?",
                        new String[]{Integer.toString(columnId)});
                try {
                    if (cursor.getCount() == 1) {
                        cursor.moveToFirst();
                        return cursor.getString(0);
                    }
                } finally {
                    cursor.close();
                }
            } catch (SQLException e) {
                logException(e);
            }
        }
        return null;
    }

    /**
     * Gets the value of the column as text; a relationship with a digest gives a placeholder.
     */
    public String getColumnValue(ColumnInfo c, Cursor cursor, int pos, String digest) {
        try {
            if (cursor.isNull(pos)) {
                return null;
            } else {
                // A relationship with relDigest set is not decoded and yields the "-----"
                // placeholder instead of its value.
                if (c.type == DataType.RELATIONSHIP) {
                    if (c.relDigest == null) {
                        return getValue(c.relType, cursor, pos, null);
                    }
                } else {
                    return getValue(c.type, cursor, pos, digest);
                }
                return "-----";
            }
        } catch (SQLException e) {
            logException(e);
        }
        return null;
    }

    /**
     * Gets the raw value of the field, or null.
     */
    public Object getFieldRaw(FieldInfo f, Cursor cursor, int pos) {
        try {
            if (cursor.isNull(pos)) {
                return null;
            } else {
                return getRaw(f.type, cursor, pos, null);
            }
        } catch (SQLException e) {
            logException(e);
        }
        return null;
    }

    public Collection<FieldInfo> getFields(String digest) {
        synchronized (lock) {
            try {
                SQLiteDatabase database = getHelper().getWritableDatabase();
                int viewId = getViewId(database, digest);
                if (viewId != -1) {
                    return getFields(database, viewId);
                }
            } catch (SQLException e) {
                logException(e);
            }
        }
        return Collections.emptyList();
    }

    /**
     * Gets the value of the field as text.
     */
    public String getFieldValue(FieldInfo f, Cursor cursor, int pos) {
        try {
            if (cursor.isNull(pos)) {
                return null;
            } else {
                return getValue(f.type, cursor, pos, null);
            }
        } catch (SQLException e) {
            logException(e);
        }
        return null;
    }

    /**
     * The table is found from the column id, so the caller doesn't pass the table.
     */
    public byte[] getImage(int rowId, int columnId, String digest) {
        synchronized (lock) {
            try {
                SQLiteDatabase database = getHelper().getWritableDatabase();
                int tableId = getTableId(database, columnId);
                if (tableId != -1) {
                    return getImage(database, tableId, rowId, columnId, digest);
                }
            } catch (SQLException e) {
                logException(e);
            }
        }
        return null;
    }

    /**
     * An unknown digest counts as zero matches, as does any logged SQLException.
     */
    public int getMatchingTableRowCount(String digest, String query) {
        synchronized (lock) {
            try {
                SQLiteDatabase database = getHelper().getWritableDatabase();
                TableInfo tableInfo = getTable(database, digest, null);
                if (tableInfo.id == -1) {
                    return 0;
                } else {
                    return getMatchingTableRowCount(database, tableInfo, query);
                }
            } catch (SQLException e) {
                logException(e);
            }
        }
        return 0;
    }

    /**
     * A null query returns every table, sorted. Otherwise the result is an unordered set, so a
     * table matching by both its name and a column name appears once.
     */
    public Collection<String> getMatchingTables(String query) {
        if (query == null) {
            return getAllTables();
        } else {
            // processQuery turns the text into a LIKE pattern whose escape character is '.',
            // matching the ESCAPE clause below.
            query = processQuery(null, query, true).query;
            synchronized (lock) {
                try {
                    SQLiteDatabase database = getHelper().getWritableDatabase();
                    Set<String> digests = new HashSet<String>();
                    Cursor cursor = database.rawQuery(
                            "SELECT name FROM tables_metadata WHERE name LIKE ? ESCAPE '.'",
                            new String[]{query});
                    try {
                        if (cursor.getCount() > 0) {
                            cursor.moveToFirst();
                            while (!cursor.isAfterLast()) {
                                digests.add(cursor.getString(0));
                                cursor.moveToNext();
                            }
                        }
                    } finally {
                        cursor.close();
                    }
                    // Column-name matches only count for tables whose pass is NULL. Name matches
                    // above include every table.
                    cursor = database.rawQuery(
                            "SELECT T.name FROM columns_metadata C JOIN tables_metadata T ON C.table_id = T.table_id "
                                    + "WHERE T.pass IS NULL AND C.name LIKE ? ESCAPE '.'",
                            new String[]{query});
                    try {
                        if (cursor.getCount() > 0) {
                            cursor.moveToFirst();
                            while (!cursor.isAfterLast()) {
                                digests.add(cursor.getString(0));
                                cursor.moveToNext();
                            }
                        }
                    } finally {
                        cursor.close();
                    }
                    return digests;
                } catch (SQLException e) {
                    logException(e);
                }
            }
            return Collections.emptySet();
        }
    }

    public int getMatchingViewRowCount(String digest, String query) {
        synchronized (lock) {
            try {
                SQLiteDatabase database = getHelper().getWritableDatabase();
                ViewInfo viewInfo = getView(database, digest);
                if (viewInfo.id == -1) {
                    return 0;
                } else {
                    return getMatchingViewRowCount(database, viewInfo, query);
                }
            } catch (SQLException e) {
                logException(e);
            }
        }
        return 0;
    }

    public Collection<String> getMatchingViews(String query) {
        if (query == null) {
            return getAllViews();
        } else {
            query = processQuery(null, query, true).query;
            synchronized (lock) {
                try {
                    SQLiteDatabase database = getHelper().getWritableDatabase();
                    Set<String> digests = new HashSet<String>();
                    Cursor cursor = database.rawQuery(
                            "SELECT name FROM views_metadata WHERE name LIKE ? ESCAPE '.'",
                            new String[]{query});
                    try {
                        if (cursor.getCount() > 0) {
                            cursor.moveToFirst();
                            while (!cursor.isAfterLast()) {
                                digests.add(cursor.getString(0));
                                cursor.moveToNext();
                            }
                        }
                    } finally {
                        cursor.close();
                    }
                    // Unlike tables, matches on field names are not filtered by any pass column.
                    cursor = database.rawQuery(
                            "SELECT V.name FROM fields_metadata F JOIN views_metadata V ON F.view_id = V.view_id "
                                    + "WHERE F.name LIKE ? ESCAPE '.'",
                            new String[]{query});
                    try {
                        if (cursor.getCount() > 0) {
                            cursor.moveToFirst();
                            while (!cursor.isAfterLast()) {
                                digests.add(cursor.getString(0));
                                cursor.moveToNext();
                            }
                        }
                    } finally {
                        cursor.close();
                    }
                    return digests;
                } catch (SQLException e) {
                    logException(e);
                }
            }
            return Collections.emptySet();
        }
    }

    public String getPath() {
        return databaseFilePath;
    }

    /**
     * Public tables are those whose pass is NULL, sorted by name.
     */
    public Collection<String> getPublicTables() {
        synchronized (lock) {
            try {
                Cursor cursor = getHelper().getWritableDatabase().rawQuery("SELECT name FROM tables_metadata WHERE pass IS NULL ORDER BY name ASC", null);
                try {
                    int size = cursor.getCount();
                    if (size > 0) {
                        Collection<String> ts = new ArrayList<>(size);
                        cursor.moveToFirst();
                        while (!cursor.isAfterLast()) {
                            ts.add(cursor.getString(0));
                            cursor.moveToNext();
                        }
                        return ts;
                    }
                } finally {
                    cursor.close();
                }
            } catch (SQLException e) {
                logException(e);
            }
        }
        return Collections.emptyList();
    }

}
