package com.allefen.portodb.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.allefen.lib.util.EncryptionUtil;
import com.allefen.lib.util.ImageUtil;
import com.allefen.portodb.R;
import java.util.Map;

public class DataSource {

    /**
     * Every public method holds this lock for its whole transaction, so calls on one instance
     * never interleave their reads and writes on the shared database.
     */
    private final Object lock = new Object();

    /**
     * Returns null on success. For an unknown table it returns the localized invalid-name message,
     * and for an SQLException it returns the exception message. The transaction is marked
     * successful only on the success path, so every other exit ends it without committing.
     */
    public String setDateTime(String tableName, int fieldId, int rowId, String dateTime, String password) {
        synchronized (lock) {
            try {
                SQLiteDatabase db = getHelper().getWritableDatabase();
                db.beginTransaction();
                try {
                    int tableId = getTableId(db, tableName);
                    if (tableId != -1) {
                        setDateTime(db, tableId, fieldId, rowId, dateTime, password);
                        // This is the only path that commits. The early return below relies on
                        // endTransaction to discard the open transaction.
                        db.setTransactionSuccessful();
                        return null;
                    } else {
                        return getString(R.string.invalid_table_name);
                    }
                } finally {
                    db.endTransaction();
                }
            } catch (SQLException e) {
                logException(e);
                return e.getMessage();
            }
        }
    }

    /**
     * Returns true even when the update matched no row. It returns false only for an unknown view
     * name or an SQLException.
     */
    public boolean setFieldType(String viewName, int fieldId, DataType dataType) {
        synchronized (lock) {
            try {
                SQLiteDatabase db = getHelper().getWritableDatabase();
                db.beginTransaction();
                try {
                    int viewId = getViewId(db, viewName);
                    if (viewId == -1) {
                        return false;
                    }
                    ContentValues values = new ContentValues();
                    // The enum name is stored, so renaming a DataType constant breaks the match
                    // with rows that are already stored.
                    values.put("type", dataType.name());
                    db.update("fields_metadata", values, "field_id = ?", new String[]{Integer.toString(fieldId)});
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                return true;
            } catch (SQLException e) {
                logException(e);
                return false;
            }
        }
    }

    /**
     * Same result contract as setDateTime. Only the table name is checked here, and the bytes and
     * password are passed through unchanged.
     */
    public String setImage(String tableName, int fieldId, int rowId, byte[] image, String password) {
        synchronized (lock) {
            try {
                SQLiteDatabase db = getHelper().getWritableDatabase();
                db.beginTransaction();
                try {
                    int tableId = getTableId(db, tableName);
                    if (tableId != -1) {
                        setImage(db, tableId, fieldId, rowId, image, password);
                        db.setTransactionSuccessful();
                        return null;
                    } else {
                        return getString(R.string.invalid_table_name);
                    }
                } finally {
                    db.endTransaction();
                }
            } catch (SQLException e) {
                logException(e);
                return e.getMessage();
            }
        }
    }

    /**
     * Same result contract as setDateTime.
     */
    public String setInteger(String tableName, int fieldId, int rowId, long value, String password) {
        synchronized (lock) {
            try {
                SQLiteDatabase db = getHelper().getWritableDatabase();
                db.beginTransaction();
                try {
                    int tableId = getTableId(db, tableName);
                    if (tableId != -1) {
                        setInteger(db, tableId, fieldId, rowId, value, password);
                        db.setTransactionSuccessful();
                        return null;
                    } else {
                        return getString(R.string.invalid_table_name);
                    }
                } finally {
                    db.endTransaction();
                }
            } catch (SQLException e) {
                logException(e);
                return e.getMessage();
            }
        }
    }

    /**
     * Same result contract as setDateTime. No password is taken, because a null cell stays null
     * however the table is encrypted.
     */
    public String setNull(String tableName, int fieldId, int rowId) {
        synchronized (lock) {
            try {
                SQLiteDatabase db = getHelper().getWritableDatabase();
                db.beginTransaction();
                try {
                    int tableId = getTableId(db, tableName);
                    if (tableId != -1) {
                        setNull(db, tableId, fieldId, rowId);
                        db.setTransactionSuccessful();
                        return null;
                    } else {
                        return getString(R.string.invalid_table_name);
                    }
                } finally {
                    db.endTransaction();
                }
            } catch (SQLException e) {
                logException(e);
                return e.getMessage();
            }
        }
    }

    /**
     * Re-keys a whole table from oldPassword to newPassword, where null on either side means the
     * data is stored unencrypted. Column names and every non-null cell are rewritten inside one
     * transaction, so an SQLException rolls everything back and the table stays readable with
     * oldPassword. Returns false when getTable reports id -1 for the name and old password.
     */
    public boolean setPassword(String tableName, String oldPassword, String newPassword) {
        synchronized (lock) {
            try {
                SQLiteDatabase db = getHelper().getWritableDatabase();
                db.beginTransaction();
                try {
                    TableInfo table = getTable(db, tableName, oldPassword);
                    if (table.id == -1) {
                        return false;
                    }
                    setTableDigest(db, table, newPassword);
                    for (ColumnInfo column : table.columns.values()) {
                        ContentValues values = new ContentValues();
                        // When the new password is null, column names go back to plain text.
                        values.put("name", newPassword == null ? column.name : EncryptionUtil.encrypt(column.name, newPassword));
                        db.update("columns_metadata", values, "column_id = ?", new String[]{Integer.toString(column.id)});
                    }
                    // Only a table with columns has cell data to rewrite. Its metadata names have
                    // already been updated above.
                    if (!table.columns.isEmpty()) {
                        Cursor cursor = getTableData(db, table, table.columns.values(), null, null, false);
                        try {
                            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                                // Cursor column 0 is the row id. Data columns start at index 1 and
                                // follow the iteration order of table.columns, the same collection
                                // handed to getTableData, so that order must not change between
                                // the query and this loop.
                                int rowId = cursor.getInt(0);
                                ContentValues values = new ContentValues();
                                int dataColumn = 1;
                                for (ColumnInfo column : table.columns.values()) {
                                    // A relationship column takes two cursor columns and is never
                                    // re-encrypted here, so the index jumps by two. Example: for
                                    // TEXT, RELATIONSHIP, INTEGER the TEXT cell is read at 1,
                                    // indexes 2 and 3 are skipped, and the INTEGER cell is read at
                                    // 4.
                                    if (column.type == DataType.RELATIONSHIP) {
                                        dataColumn += 2;
                                    } else {
                                        // Null cells stay null under any password, so nothing is
                                        // written for them.
                                        if (!cursor.isNull(dataColumn)) {
                                            String value;
                                            // Without an old password the cells hold their native
                                            // types, so each one is first turned into a string for
                                            // encryption. Integers and booleans become decimal
                                            // text, and images go through ImageUtil.encode.
                                            if (oldPassword == null) {
                                                switch (column.type) {
                                                    case TEXT:
                                                        value = cursor.getString(dataColumn);
                                                        break;
                                                    case INTEGER:
                                                        value = Long.toString(cursor.getLong(dataColumn));
                                                        break;
                                                    case REAL:
                                                        value = Double.toString(cursor.getDouble(dataColumn));
                                                        break;
                                                    case BOOLEAN:
                                                        value = Integer.toString(cursor.getInt(dataColumn));
                                                        break;
                                                    case DATE:
                                                        value = cursor.getString(dataColumn);
                                                        break;
                                                    case TIME:
                                                        value = cursor.getString(dataColumn);
                                                        break;
                                                    case DATE_TIME:
                                                        value = cursor.getString(dataColumn);
                                                        break;
                                                    case PHONE:
                                                        value = cursor.getString(dataColumn);
                                                        break;
                                                    case ADDRESS:
                                                        value = cursor.getString(dataColumn);
                                                        break;
                                                    case URL:
                                                        value = cursor.getString(dataColumn);
                                                        break;
                                                    case EMAIL:
                                                        value = cursor.getString(dataColumn);
                                                        break;
                                                    case LOCATION:
                                                        value = cursor.getString(dataColumn);
                                                        break;
                                                    case IMAGE:
                                                        value = ImageUtil.encode(cursor.getBlob(dataColumn));
                                                        break;
                                                    default:
                                                        throw new IllegalStateException();
                                                }
                                                values.put("c" + column.id, EncryptionUtil.encrypt(value, newPassword));
                                            } else {
                                                // With an old password every cell is stored as an
                                                // encrypted string, whatever the column type, so it
                                                // is decrypted before being re-encrypted or
                                                // restored.
                                                value = EncryptionUtil.decrypt(cursor.getString(dataColumn), oldPassword);
                                                // Going back to plaintext restores the native column
                                                // types, the reverse of the conversions above. For
                                                // example, the text "42" in an INTEGER column is
                                                // stored again as the long 42.
                                                if (newPassword == null) {
                                                    try {
                                                        switch (column.type) {
                                                            case TEXT:
                                                                values.put("c" + column.id, value);
                                                                break;
                                                            case INTEGER:
                                                                values.put("c" + column.id, Long.parseLong(value));
                                                                break;
                                                            case REAL:
                                                                values.put("c" + column.id, Double.parseDouble(value));
                                                                break;
                                                            case BOOLEAN:
                                                                values.put("c" + column.id, Integer.parseInt(value));
                                                                break;
                                                            case DATE:
                                                                values.put("c" + column.id, value);
                                                                break;
                                                            case TIME:
                                                                values.put("c" + column.id, value);
                                                                break;
                                                            case DATE_TIME:
                                                                values.put("c" + column.id, value);
                                                                break;
                                                            case PHONE:
                                                                values.put("c" + column.id, value);
                                                                break;
                                                            case ADDRESS:
                                                                values.put("c" + column.id, value);
                                                                break;
                                                            case URL:
                                                                values.put("c" + column.id, value);
                                                                break;
                                                            case EMAIL:
                                                                values.put("c" + column.id, value);
                                                                break;
                                                            case LOCATION:
                                                                values.put("c" + column.id, value);
                                                                break;
                                                            case IMAGE:
                                                                values.put("c" + column.id, ImageUtil.decode(value));
                                                                break;
                                                            default:
                                                                throw new IllegalStateException();
                                                        }
                                                    } catch (NumberFormatException e) {
                                                        //ignore
                                                    }
                                                } else {
                                                    values.put("c" + column.id, EncryptionUtil.encrypt(value, newPassword));
                                                }
                                            }
                                        }
                                        // This runs for every non-relationship column, whether its
                                        // cell was null or not, so the cursor index stays aligned
                                        // with the column order.
                                        dataColumn++;
                                    }
                                }
                                // A row whose cells were all null, or that only has relationship
                                // columns, gets no update statement.
                                if (values.size() > 0) {
                                    db.update("t" + table.id, values, "id = ?", new String[]{Integer.toString(rowId)});
                                }
                            }
                        } finally {
                            // The cursor is closed before the surrounding transaction ends, on
                            // both the normal and the exception path.
                            cursor.close();
                        }
                    }
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                return true;
            } catch (SQLException e) {
                logException(e);
                return false;
            }
        }
    }

    /**
     * Same result contract as setDateTime.
     */
    public String setReal(String tableName, int fieldId, int rowId, double value, String password) {
        synchronized (lock) {
            try {
                SQLiteDatabase db = getHelper().getWritableDatabase();
                db.beginTransaction();
                try {
                    int tableId = getTableId(db, tableName);
                    if (tableId != -1) {
                        setReal(db, tableId, fieldId, rowId, value, password);
                        db.setTransactionSuccessful();
                        return null;
                    } else {
                        return getString(R.string.invalid_table_name);
                    }
                } finally {
                    db.endTransaction();
                }
            } catch (SQLException e) {
                logException(e);
                return e.getMessage();
            }
        }
    }

    /**
     * Same result contract as setDateTime. In addition, it returns the invalid-column message
     * unless the field belongs to this table and has type RELATIONSHIP.
     */
    public String setRelated(String tableName, int fieldId, int rowId, int relatedRowId) {
        synchronized (lock) {
            try {
                SQLiteDatabase db = getHelper().getWritableDatabase();
                db.beginTransaction();
                try {
                    int tableId = getTableId(db, tableName);
                    if (tableId != -1) {
                        int relatedColumnId = getRelatedColumnId(db, fieldId);
                        // The column is looked up with a null password, and it is checked against
                        // the resolved table id before anything is written.
                        ColumnInfo info = getColumn(db, fieldId, null);
                        if (info == null || info.table != tableId || info.type != DataType.RELATIONSHIP) {
                            return getString(R.string.invalid_column_name);
                        }
                        // The related table is resolved from the related column id, so only that
                        // column id needs to be stored on the field.
                        setRelated(db, tableId, fieldId, rowId, getTableId(db, relatedColumnId), relatedColumnId, relatedRowId);
                        db.setTransactionSuccessful();
                        return null;
                    } else {
                        return getString(R.string.invalid_table_name);
                    }
                } finally {
                    db.endTransaction();
                }
            } catch (SQLException e) {
                logException(e);
                return e.getMessage();
            }
        }
    }

    /**
     * Links a column to a column of another table by storing the related column id in "rel". Both
     * column names are looked up with a null password. Any name that does not resolve returns
     * false without writing anything.
     */
    public boolean setRelatedColumn(String tableName, String columnName, String relatedTableName, String relatedColumnName, String password) {
        synchronized (lock) {
            try {
                SQLiteDatabase db = getHelper().getWritableDatabase();
                db.beginTransaction();
                try {
                    int tableId = getTableId(db, tableName);
                    if (tableId == -1) {
                        return false;
                    }
                    int columnId = getColumnId(db, tableId, columnName, null);
                    if (columnId == -1) {
                        return false;
                    }
                    int relatedTableId = getTableId(db, relatedTableName);
                    if (relatedTableId == -1) {
                        return false;
                    }
                    int relatedColumnId = getColumnId(db, relatedTableId, relatedColumnName, null);
                    if (relatedColumnId == -1) {
                        return false;
                    }
                    ContentValues values = new ContentValues();
                    values.put("rel", relatedColumnId);
                    db.update("columns_metadata", values, "column_id = ?", new String[]{Integer.toString(columnId)});
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                return true;
            } catch (SQLException e) {
                logException(e);
                return false;
            }
        }
    }

    /**
     * Returns false for an unknown name or a missing table record. Otherwise it rewrites only the
     * lock flag in options.
     */
    public boolean setTableLocked(String tableName, boolean locked) {
        synchronized (lock) {
            try {
                SQLiteDatabase db = getHelper().getWritableDatabase();
                db.beginTransaction();
                try {
                    int tableId = getTableId(db, tableName);
                    if (tableId == -1) {
                        return false;
                    }
                    TableInfo table = getTable(db, tableId, null);
                    if (table == null) {
                        return false;
                    }
                    ContentValues values = new ContentValues();
                    // bit 2 of the options marks the table as locked
                    if (locked) {
                        // The other option bits are kept. For example, options 5 becomes 7.
                        values.put("options", table.options | 2);
                    } else {
                        // For example, options 7 becomes 5, and options 5 stays 5.
                        values.put("options", table.options & (~2));
                    }
                    db.update("tables_metadata", values, "table_id = ?", new String[]{Integer.toString(tableId)});
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                return true;
            } catch (SQLException e) {
                logException(e);
                return false;
            }
        }
    }

    /**
     * A size of -1 leaves that setting unchanged, and any other value below 1 is stored as 50. For
     * example, (0, -1) stores table_page 50 and leaves form_page alone.
     */
    public boolean setTablePageSizes(String tableName, int tablePageSize, int formPageSize) {
        synchronized (lock) {
            try {
                SQLiteDatabase db = getHelper().getWritableDatabase();
                db.beginTransaction();
                try {
                    int tableId = getTableId(db, tableName);
                    if (tableId == -1) {
                        return false;
                    }
                    ContentValues values = new ContentValues();
                    if (tablePageSize != -1) {
                        values.put("table_page", tablePageSize < 1 ? 50 : tablePageSize);
                    }
                    if (formPageSize != -1) {
                        values.put("form_page", formPageSize < 1 ? 50 : formPageSize);
                    }
                    // When both sizes are -1 nothing is written and the transaction ends without
                    // committing, but the method still returns true.
                    if (tablePageSize != -1 || formPageSize != -1) {
                        db.update("tables_metadata", values, "table_id = ?", new String[]{Integer.toString(tableId)});
                        db.setTransactionSuccessful();
                    }
                } finally {
                    db.endTransaction();
                }
                return true;
            } catch (SQLException e) {
                logException(e);
                return false;
            }
        }
    }

    /**
     * The enum name is stored, so renaming a ViewType constant breaks the match with rows that are
     * already stored.
     */
    public boolean setTableViewType(String tableName, ViewType viewType) {
        synchronized (lock) {
            try {
                SQLiteDatabase db = getHelper().getWritableDatabase();
                db.beginTransaction();
                try {
                    int tableId = getTableId(db, tableName);
                    if (tableId == -1) {
                        return false;
                    }
                    ContentValues values = new ContentValues();
                    values.put("view", viewType.name());
                    db.update("tables_metadata", values, "table_id = ?", new String[]{Integer.toString(tableId)});
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                return true;
            } catch (SQLException e) {
                logException(e);
                return false;
            }
        }
    }

    public String setText(String tableName, int fieldId, int rowId, String text, String password) {
        synchronized (lock) {
            try {
                SQLiteDatabase db = getHelper().getWritableDatabase();
                db.beginTransaction();
                try {
                    int tableId = getTableId(db, tableName);
                    if (tableId != -1) {
                        setText(db, tableId, fieldId, rowId, text, password);
                        db.setTransactionSuccessful();
                        return null;
                    } else {
                        return getString(R.string.invalid_table_name);
                    }
                } finally {
                    db.endTransaction();
                }
            } catch (SQLException e) {
                logException(e);
                return e.getMessage();
            }
        }
    }

    public String setTime(String tableName, int fieldId, int rowId, String time, String password) {
        synchronized (lock) {
            try {
                SQLiteDatabase db = getHelper().getWritableDatabase();
                db.beginTransaction();
                try {
                    int tableId = getTableId(db, tableName);
                    if (tableId != -1) {
                        setTime(db, tableId, fieldId, rowId, time, password);
                        db.setTransactionSuccessful();
                        return null;
                    } else {
                        return getString(R.string.invalid_table_name);
                    }
                } finally {
                    db.endTransaction();
                }
            } catch (SQLException e) {
                logException(e);
                return e.getMessage();
            }
        }
    }

    public boolean setViewLocked(String viewName, boolean locked) {
        synchronized (lock) {
            try {
                SQLiteDatabase db = getHelper().getWritableDatabase();
                db.beginTransaction();
                try {
                    int viewId = getViewId(db, viewName);
                    if (viewId == -1) {
                        return false;
                    }
                    ViewInfo view = getView(db, viewId);
                    if (view == null) {
                        return false;
                    }
                    ContentValues values = new ContentValues();
                    // bit 2 of the options marks the view as locked
                    if (locked) {
                        values.put("options", view.options | 2);
                    } else {
                        values.put("options", view.options & (~2));
                    }
                    db.update("views_metadata", values, "view_id = ?", new String[]{Integer.toString(viewId)});
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                return true;
            } catch (SQLException e) {
                logException(e);
                return false;
            }
        }
    }

    /**
     * Same size rules as setTablePageSizes, applied to views_metadata.
     */
    public boolean setViewPageSizes(String viewName, int tablePageSize, int formPageSize) {
        synchronized (lock) {
            try {
                SQLiteDatabase db = getHelper().getWritableDatabase();
                db.beginTransaction();
                try {
                    int viewId = getViewId(db, viewName);
                    if (viewId == -1) {
                        return false;
                    }
                    ContentValues values = new ContentValues();
                    if (tablePageSize != -1) {
                        values.put("table_page", tablePageSize < 1 ? 50 : tablePageSize);
                    }
                    if (formPageSize != -1) {
                        values.put("form_page", formPageSize < 1 ? 50 : formPageSize);
                    }
                    if (tablePageSize != -1 || formPageSize != -1) {
                        db.update("views_metadata", values, "view_id = ?", new String[]{Integer.toString(viewId)});
                        db.setTransactionSuccessful();
                    }
                } finally {
                    db.endTransaction();
                }
                return true;
            } catch (SQLException e) {
                logException(e);
                return false;
            }
        }
    }

    /**
     * Stored by enum name, like setTableViewType.
     */
    public boolean setViewViewType(String viewName, ViewType viewType) {
        synchronized (lock) {
            try {
                SQLiteDatabase db = getHelper().getWritableDatabase();
                db.beginTransaction();
                try {
                    int viewId = getViewId(db, viewName);
                    if (viewId == -1) {
                        return false;
                    }
                    ContentValues values = new ContentValues();
                    values.put("view", viewType.name());
                    db.update("views_metadata", values, "view_id = ?", new String[]{Integer.toString(viewId)});
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                return true;
            } catch (SQLException e) {
                logException(e);
                return false;
            }
        }
    }

    /**
     * The map's iteration order becomes the sort priority: the first key goes to sort1/dir1, the
     * next to sort2/dir2, and so on. A map with a defined order, such as LinkedHashMap, keeps that
     * order predictable.
     */
    public boolean sortTable(String tableName, Map<Integer, SortDirection> sortOrder) {
        synchronized (lock) {
            try {
                SQLiteDatabase db = getHelper().getWritableDatabase();
                db.beginTransaction();
                try {
                    int tableId = getTableId(db, tableName);
                    if (tableId == -1) {
                        return false;
                    }
                    ContentValues values = new ContentValues();
                    int i = 1;
                    for (int fieldId: sortOrder.keySet()) {
                        // A key of -1 stores a null sort field, but its direction is still written
                        // to the matching dir slot.
                        if (fieldId == -1) {
                            values.putNull("sort" + i);
                        } else {
                            values.put("sort" + i, fieldId);
                        }
                        // The direction is stored as its ordinal, so reordering the SortDirection
                        // constants changes the meaning of rows that are already stored.
                        values.put("dir" + i, sortOrder.get(fieldId).ordinal());
                        i++;
                    }
                    // Unused slots up to 5 are cleared so that a shorter sort order leaves no
                    // stale entries. For example, two entries fill slots 1 and 2 and set slots 3
                    // to 5 to null.
                    for (; i <= 5; i++) {
                        values.putNull("sort" + i);
                        values.putNull("dir" + i);
                    }
                    db.update("tables_metadata", values, "table_id = ?", new String[]{Integer.toString(tableId)});
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                return true;
            } catch (SQLException e) {
                logException(e);
                return false;
            }
        }
    }

    /**
     * Same slot layout as sortTable. Here each key is written as given, and a key of -1 gets no
     * special handling.
     */
    public boolean sortView(String viewName, Map<Integer, SortDirection> sortOrder) {
        synchronized (lock) {
            try {
                SQLiteDatabase db = getHelper().getWritableDatabase();
                db.beginTransaction();
                try {
                    int viewId = getViewId(db, viewName);
                    if (viewId == -1) {
                        return false;
                    }
                    ContentValues values = new ContentValues();
                    int i = 1;
                    for (int fieldId: sortOrder.keySet()) {
                        values.put("sort" + i, fieldId);
                        values.put("dir" + i, sortOrder.get(fieldId).ordinal());
                        i++;
                    }
                    for (; i <= 5; i++) {
                        values.putNull("sort" + i);
                        values.putNull("dir" + i);
                    }
                    db.update("views_metadata", values, "view_id = ?", new String[]{Integer.toString(viewId)});
                    db.setTransactionSuccessful();
                } finally {
                    db.endTransaction();
                }
                return true;
            } catch (SQLException e) {
                logException(e);
                return false;
            }
        }
    }

    /**
     * Any SQLException is logged and reported as "does not exist".
     */
    public boolean tableExists(String tableName) {
        synchronized (lock) {
            try {
                return getTableId(getHelper().getWritableDatabase(), tableName) != -1;
            } catch (SQLException e) {
                logException(e);
                return false;
            }
        }
    }

}
