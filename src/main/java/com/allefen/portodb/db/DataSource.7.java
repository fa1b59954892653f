package com.allefen.portodb.db;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.allefen.lib.util.EncryptionUtil;
import com.allefen.lib.util.ImageUtil;
import com.allefen.portodb.PortoDbApplication;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DataSource {
    private final PortoDbApplication app;

    /**
     * query is the processed search pattern. extras, when non-null, names the columns the search
     * is limited to.
     */
    public static class QueryData {
        public final String query;
        public final Set<String> extras;

        public QueryData(String query, Set<String> extras) {
            super();
            this.query = query;
            this.extras = extras;
        }
    }

    private int getMatchingTableRowCount(SQLiteDatabase db, TableInfo table, String query) {
        if (query == null) {
            return getTableRowCount(db, table.id);
        }
        // With a digest the count is always 0, whatever the query.
        if (table.digest == null) {
            boolean noMatters = true;
            QueryData qd = processQuery(null, query, true);
            query = qd.query;
            StringBuilder sql = new StringBuilder("SELECT COUNT(*) FROM t");
            sql.append(table.id);
            // LEFT JOIN; rel.id -> table.id
            Map<Integer, Integer> rel = new LinkedHashMap<Integer, Integer>();
            for (ColumnInfo column : table.columns.values()) {
                if (column.type == DataType.RELATIONSHIP) {
                    rel.put(column.id, column.relTable);
                }
            }
            // Alias jN is the N-th relationship column in table.columns order. The WHERE loop
            // below recounts in the same order, which holds because getSearcheableColumns only
            // drops IMAGE columns and keeps the order.
            int j = 1;
            for (Map.Entry<Integer, Integer> tmp : rel.entrySet()) {
                sql.append(" LEFT OUTER JOIN t");
                sql.append(tmp.getValue());
                sql.append(" j");
                sql.append(j);
                sql.append(" ON t");
                sql.append(table.id);
                sql.append(".c");
                sql.append(tmp.getKey());
                sql.append(" = j");
                sql.append(j);
                sql.append(".id");
                j++;
            }
            Collection<String> args = new ArrayList<String>(table.columns.size());
            List<ColumnInfo> columns = getSearcheableColumns(table.columns.values());
            // No searchable column means no WHERE terms can be built, so the count is 0.
            if (columns.isEmpty()) {
                return 0;
            }
            sql.append(" WHERE ");
            j = 1;
            for (ColumnInfo column : columns) {
                if (column.type == DataType.RELATIONSHIP) {
                    if (noMatters) {
                        noMatters = false;
                    } else {
                        sql.append(" OR ");
                    }
                    sql.append("j");
                    sql.append(j);
                    sql.append(".c");
                    sql.append(column.relId);
                    // The pattern is bound as is, with '.' as the escape character, so any literal
                    // '%', '_' or '.' in it must already be escaped with '.'.
                    sql.append(" LIKE ? ESCAPE '.'");
                    // One copy of the pattern is bound per LIKE placeholder, so args.size() must
                    // equal the number of '?' marks.
                    args.add(query);
                    j++;
                } else {
                    if (noMatters) {
                        noMatters = false;
                    } else {
                        sql.append(" OR ");
                    }
                    sql.append("t");
                    sql.append(column.table);
                    sql.append(".c");
                    sql.append(column.id);
                    sql.append(" LIKE ? ESCAPE '.'");
                    args.add(query);
                }
            }
            Cursor data = db.rawQuery(sql.toString(), args.toArray(new String[args.size()]));
            try {
                data.moveToFirst();
                // This guards against an empty cursor, although COUNT(*) normally returns one row.
                if (data.isAfterLast()) {
                    return 0;
                }
                return data.getInt(0);
            } finally {
                data.close();
            }
        } else {
            return 0;
        }
    }

    /**
     * This counts view rows where any non-image field matches the query. A null query counts all
     * rows.
     */
    private int getMatchingViewRowCount(SQLiteDatabase db, ViewInfo view, String query) {
        if (query == null) {
            return getViewRowCount(db, view.id);
        }
        boolean noMatters = true;
        QueryData qd = processQuery(null, query, true);
        query = qd.query;
        StringBuilder sql = new StringBuilder("SELECT COUNT(*) FROM v");
        sql.append(view.id);
        Collection<String> args = new ArrayList<String>(view.fields.size());
        List<FieldInfo> fields = getSearcheableFields(view.fields.values());
        if (fields.isEmpty()) {
            return 0;
        }
        sql.append(" WHERE ");
        for (FieldInfo field : fields) {
            if (noMatters) {
                noMatters = false;
            } else {
                sql.append(" OR ");
            }
            sql.append("v");
            sql.append(field.view);
            sql.append(".f");
            sql.append(field.id);
            sql.append(" LIKE ? ESCAPE '.'");
            args.add(query);
        }
        Cursor data = db.rawQuery(sql.toString(), args.toArray(new String[args.size()]));
        try {
            data.moveToFirst();
            if (data.isAfterLast()) {
                return 0;
            }
            return data.getInt(0);
        } finally {
            data.close();
        }
    }

    /**
     * Columns are matched by name, not by id, so a renamed column counts as missing.
     */
    private Collection<ColumnInfo> getMissingColumns(TableInfo table, TableInfo superSet) {
        Collection<ColumnInfo> result = new ArrayList<ColumnInfo>(table.columns.size());
        for (ColumnInfo column : table.columns.values()) {
            boolean found = false;
            // A relationship pointing at its own table is skipped when comparing against a
            // different table.
            if (column.type == DataType.RELATIONSHIP && column.relTable == column.table && table.id != superSet.id) {
                // Skip self-referencing relationships when the tables differ
                continue;
            }
            for (ColumnInfo c : superSet.columns.values()) {
                if (column.name.equals(c.name)) {
                    // Column already exists!
                    found = true;
                    break;
                }
            }
            if (!found) {
                result.add(column);
            }
        }
        return result;
    }

    /**
     * This returns the view fields whose name matches no column of the given table.
     */
    private Collection<FieldInfo> getMissingColumns(ViewInfo view, TableInfo columns) {
        Collection<FieldInfo> result = new ArrayList<FieldInfo>(view.fields.size());
        for (FieldInfo field : view.fields.values()) {
            boolean found = false;
            for (ColumnInfo column : columns.columns.values()) {
                if (field.name.equals(column.name)) {
                    // Column already exists!
                    found = true;
                    break;
                }
            }
            if (!found) {
                result.add(field);
            }
        }
        return result;
    }

    /**
     * Encrypted values are stored as strings. They are decrypted first, then parsed for the
     * numeric and boolean types. An unparsable number returns null, and a type not listed here
     * throws IllegalStateException.
     */
    private Object getRaw(DataType type, Cursor cursor, int column, String tablePass) {
        try {
            switch (type) {
            case TEXT:
            case DATE:
            case TIME:
            case DATE_TIME:
            case PHONE:
            case ADDRESS:
            case EMAIL:
            case URL:
            case LOCATION:
                return (tablePass == null) ? cursor.getString(column)
                        : EncryptionUtil.decrypt(cursor.getString(column), tablePass);
            case INTEGER:
                return (tablePass == null) ? cursor.getLong(column)
                        : Long.parseLong(EncryptionUtil.decrypt(cursor.getString(column), tablePass));
            case REAL:
                return (tablePass == null) ? cursor.getDouble(column)
                        : Double.parseDouble(EncryptionUtil.decrypt(cursor.getString(column), tablePass));
            case BOOLEAN:
                // Any non-zero value is true.
                return ((tablePass == null) ? cursor.getInt(column) : Integer
                        .parseInt(EncryptionUtil.decrypt(cursor.getString(column), tablePass))) != 0;
            case IMAGE:
                // Unencrypted images are raw blobs, while encrypted ones are decrypted strings
                // decoded into an image.
                return (tablePass == null) ? cursor.getBlob(column) : ImageUtil.decode(EncryptionUtil.decrypt(
                        cursor.getString(column), tablePass));
            }
            throw new IllegalStateException();
        } catch (NumberFormatException e) {
            // Unparsable value
        }
        return null;
    }

    /**
     * Returns -1 when there is no row, more than one row, or a null rel.
     */
    private int getRelatedColumnId(SQLiteDatabase db, int columnId) {
        Cursor data = db.rawQuery("SELECT rel FROM columns_metadata WHERE column_id = ?",
                new String[] { Integer.toString(columnId) });
        try {
            if (data.getCount() != 1) {
                return -1;
            }
            data.moveToFirst();
            if (data.isNull(0)) {
                return -1;
            }
            return data.getInt(0);
        } finally {
            data.close();
        }
    }

    /**
     * Maps column_id to table_id in cursor order. An empty immutable map is returned when no
     * column has this rel.
     */
    private Map<Integer, Integer> getRelatedColumns(SQLiteDatabase db, int relId) {
        Cursor data = db.rawQuery("SELECT column_id, table_id FROM columns_metadata WHERE rel = ?",
                new String[] { Integer.toString(relId) });
        try {
            int count = data.getCount();
            Map<Integer, Integer> result;
            if (count <= 0) {
                return Collections.emptyMap();
            }
            result = new LinkedHashMap<Integer, Integer>(count);
            data.moveToFirst();
            while (!data.isAfterLast()) {
                result.put(data.getInt(0), data.getInt(1));
                data.moveToNext();
            }
            return result;
        } finally {
            data.close();
        }
    }

    /**
     * Cursor column 0 is the row id, and column i + 1 is the i-th entry of columns. For example,
     * with c7 plain and c8 a relationship to t5 showing c9, the query is: SELECT t3.id, t3.c7,
     * j1.c9 FROM t3 LEFT OUTER JOIN t5 j1 ON t3.c8 = j1.id WHERE t3.id = ?. The caller must close
     * the cursor.
     */
    private Cursor getRow(SQLiteDatabase db, TableInfo table, Collection<ColumnInfo> columns, int rowId) {
        StringBuilder sql = new StringBuilder("SELECT t");
        sql.append(table.id);
        sql.append(".id");
        // LEFT JOIN; rel.id -> table.id
        Map<Integer, Integer> rel = new LinkedHashMap<Integer, Integer>(columns.size());
        int j = 1;
        for (ColumnInfo column : columns) {
            sql.append(", ");
            if (column.type == DataType.RELATIONSHIP) {
                sql.append("j");
                sql.append(j);
                sql.append(".c");
                sql.append(column.relId);
                rel.put(column.id, column.relTable);
                j++;
            } else {
                sql.append("t");
                sql.append(column.table);
                sql.append(".c");
                sql.append(column.id);
            }
        }
        sql.append(" FROM t");
        sql.append(table.id);
        j = 1;
        for (Map.Entry<Integer, Integer> tmp : rel.entrySet()) {
            // A LEFT OUTER JOIN keeps rows whose relationship is null or has no matching row.
            sql.append(" LEFT OUTER JOIN t");
            sql.append(tmp.getValue());
            sql.append(" j");
            sql.append(j);
            sql.append(" ON t");
            sql.append(table.id);
            sql.append(".c");
            sql.append(tmp.getKey());
            sql.append(" = j");
            sql.append(j);
            sql.append(".id");
            j++;
        }
        sql.append(" WHERE t");
        sql.append(table.id);
        sql.append(".id");
        sql.append(" = ?");
        return db.rawQuery(sql.toString(), new String[] { Integer.toString(rowId) });
    }

    /**
     * Only IMAGE columns are excluded, and the input order is kept because join alias numbering
     * relies on it.
     */
    private List<ColumnInfo> getSearcheableColumns(Collection<ColumnInfo> columns) {
        List<ColumnInfo> list = new ArrayList<ColumnInfo>(columns.size());
        for (ColumnInfo column : columns) {
            if (column.type == DataType.IMAGE) {
                continue;
            }
            list.add(column);
        }
        return list;
    }

    private List<FieldInfo> getSearcheableFields(Collection<FieldInfo> fields) {
        List<FieldInfo> list = new ArrayList<FieldInfo>(fields.size());
        for (FieldInfo field : fields) {
            if (field.type == DataType.IMAGE) {
                continue;
            }
            list.add(field);
        }
        return list;
    }

    private String getString(int resId) {
        return app.getString(resId);
    }

    /**
     * If there is not exactly one metadata row, the name is null and the defaults below are used.
     * Columns are still loaded for the id.
     */
    private TableInfo getTable(SQLiteDatabase db, int id, String version) {
        Map<Integer, SortDirection> sort = new LinkedHashMap<Integer, SortDirection>();
        int tablePage = 50;
        int formPage = 50;
        int options = 0;
        int ver = -1;
        ViewType view = ViewType.TABLE;
        String pass = null;
        String name;
        StringBuilder sql = new StringBuilder();
        for (int i = 1; i <= 5; i++) {
            sql.append("sort").append(i).append(", ");
            sql.append("dir").append(i).append(", ");
        }
        // The column walk below depends on this select order: 0 name, 1 pass, 2 to 11 the sort/dir
        // pairs (sort1, dir1, ... sort5, dir5), then 12 table_page, 13 form_page, 14 options, 15
        // ver and 16 view.
        Cursor data = db.rawQuery("SELECT name, pass, " + sql + "table_page, form_page, options, ver, view"
                + " FROM tables_metadata WHERE table_id = ?", new String[] { Integer.toString(id) });
        try {
            if (data.getCount() == 1) {
                int column = 0;
                SortDirection direction;
                data.moveToFirst();
                name = data.getString(column);
                column++;
                if (!data.isNull(column)) {
                    pass = data.getString(column);
                }
                column++;
                for (int i = 1; i <= 5; i++) {
                    int value;
                    if (!data.isNull(column)) {
                        value = data.getInt(column);
                    } else {
                        // A null sort slot means the row id, stored as -1.
                        value = -1;
                    }
                    column++;
                    if (!data.isNull(column)) {
                        int val = data.getInt(column);
                        // A missing or out-of-range direction index falls back to ASC.
                        if (val >= 0 && val < SortDirection.values().length) {
                            direction = SortDirection.values()[val];
                        } else {
                            direction = SortDirection.ASC;
                        }
                    } else {
                        direction = SortDirection.ASC;
                    }
                    column++;
                    // The first slot wins for a repeated key. Every empty slot maps to -1, so the
                    // row id can enter the map from a null slot with ASC. For example, sort1 = 4
                    // with the rest null gives {4: ASC, -1: ASC}.
                    if (!sort.containsKey(value)) {
                        // When pass is set, only the row id entry (-1) is kept, so column sorts
                        // are dropped.
                        if (value != -1 && pass != null) {
                            // remove sort when encrypted column
                        } else {
                            sort.put(value, direction);
                        }
                    }
                }
                if (!data.isNull(column)) {
                    tablePage = data.getInt(column);
                }
                column++;
                if (!data.isNull(column)) {
                    formPage = data.getInt(column);
                }
                column++;
                if (!data.isNull(column)) {
                    options = data.getInt(column);
                }
                column++;
                if (!data.isNull(column)) {
                    ver = data.getInt(column);
                }
                column++;
                if (!data.isNull(column)) {
                    view = ViewType.getValueOf(data.getString(column));
                }
            } else {
                name = null;
            }
        } finally {
            data.close();
        }
        // A page size below 1 falls back to 50.
        tablePage = (tablePage < 1) ? 50 : tablePage;
        formPage = (formPage < 1) ? 50 : formPage;
        return new TableInfo(id, name, pass, sort, tablePage, formPage, options, ver, view, getColumns(db, id, version));
    }

    /**
     * If the name is not found, id stays -1 and columns are loaded for -1.
     */
    private TableInfo getTable(SQLiteDatabase db, String name, String version) {
        Map<Integer, SortDirection> sort = new LinkedHashMap<Integer, SortDirection>();
        int tablePage = 50;
        int formPage = 50;
        int id = -1;
        int options = 0;
        int ver = -1;
        ViewType view = ViewType.TABLE;
        String pass = null;
        StringBuilder sql = new StringBuilder();
        for (int i = 1; i <= 5; i++) {
            sql.append("sort").append(i).append(", ");
            sql.append("dir").append(i).append(", ");
        }
        Cursor data = db.rawQuery("SELECT table_id, pass, " + sql + "table_page, form_page, options, ver, view"
                + " FROM tables_metadata WHERE name = ?", new String[] { name });
        try {
            if (data.getCount() == 1) {
                int column = 0;
                SortDirection direction;
                data.moveToFirst();
                id = data.getInt(column);
                column++;
                if (!data.isNull(column)) {
                    pass = data.getString(column);
                }
                column++;
                for (int i = 1; i <= 5; i++) {
                    int value;
                    if (!data.isNull(column)) {
                        value = data.getInt(column);
                    } else {
                        value = -1;
                    }
                    column++;
                    if (!data.isNull(column)) {
                        int val = data.getInt(column);
                        if (val >= 0 && val < SortDirection.values().length) {
                            direction = SortDirection.values()[val];
                        } else {
                            direction = SortDirection.ASC;
                        }
                    } else {
                        direction = SortDirection.ASC;
                    }
                    column++;
                    if (!sort.containsKey(value)) {
                        if (value != -1 && pass != null) {
                            // remove sort when encrypted column
                        } else {
                            sort.put(value, direction);
                        }
                    }
                }
                if (!data.isNull(column)) {
                    tablePage = data.getInt(column);
                }
                column++;
                if (!data.isNull(column)) {
                    formPage = data.getInt(column);
                }
                column++;
                if (!data.isNull(column)) {
                    options = data.getInt(column);
                }
                column++;
                if (!data.isNull(column)) {
                    ver = data.getInt(column);
                }
                column++;
                if (!data.isNull(column)) {
                    view = ViewType.getValueOf(data.getString(column));
                }
            }
        } finally {
            data.close();
        }
        tablePage = (tablePage < 1) ? 50 : tablePage;
        formPage = (formPage < 1) ? 50 : formPage;
        return new TableInfo(id, name, pass, sort, tablePage, formPage, options, ver, view, getColumns(db, id, version));
    }

    private Cursor getTableData(SQLiteDatabase db, TableInfo table, Collection<ColumnInfo> columns, String query,
            Collection<Integer> rowIds, boolean includeOrder) {
        QueryData qd = processQuery(table, query, true);
        query = qd.query;
        Set<String> queryColumns = qd.extras;
        Set<Integer> columnsToSelect = new HashSet<Integer>();
        if (columns != null) {
            for (ColumnInfo column : columns) {
                columnsToSelect.add(column.id);
            }
        }
        StringBuilder sql = new StringBuilder("SELECT t");
        sql.append(table.id);
        sql.append(".id");
        // LEFT JOIN; rel.id -> table.id
        Map<Integer, Integer> rel = new LinkedHashMap<Integer, Integer>();
        // order columnId -> column expression
        Map<Integer, String> orderColumns = new HashMap<Integer, String>();
        int j = 1;
        // Output columns follow table.columns order, not the order of the passed collection. A
        // selected relationship column adds two cursor columns: its own tN.cID value, then the
        // related jN.cRelId value.
        for (ColumnInfo column : table.columns.values()) {
            if (columnsToSelect.contains(column.id)) {
                sql.append(", t");
                sql.append(column.table);
                sql.append(".c");
                sql.append(column.id);
            }
            if (column.type == DataType.RELATIONSHIP) {
                if (includeOrder) {
                    for (int sortColumn : table.sort.keySet()) {
                        if (sortColumn == -1) {
                            // -1 stands for the row id
                            continue;
                        }
                        if (sortColumn == column.id) {
                            // A relationship sort orders by the related table's column through its
                            // join alias, not by the stored row id.
                            orderColumns.put(sortColumn, "j" + j + ".c" + column.relId);
                        }
                    }
                }
                if (columnsToSelect.contains(column.id)) {
                    sql.append(", j");
                    sql.append(j);
                    sql.append(".c");
                    sql.append(column.relId);
                }
                rel.put(column.id, column.relTable);
                j++;
            }
        }
        sql.append(" FROM t");
        sql.append(table.id);
        j = 1;
        for (Map.Entry<Integer, Integer> tmp : rel.entrySet()) {
            sql.append(" LEFT OUTER JOIN t");
            sql.append(tmp.getValue());
            sql.append(" j");
            sql.append(j);
            sql.append(" ON t");
            sql.append(table.id);
            sql.append(".c");
            sql.append(tmp.getKey());
            sql.append(" = j");
            sql.append(j);
            sql.append(".id");
            j++;
        }
        j = 1;
        Collection<String> args;
        // A search query takes precedence, and rowIds is ignored when query is non-null.
        if (query != null) {
            args = new ArrayList<String>(table.columns.size());
            List<ColumnInfo> columnList = getSearcheableColumns(table.columns.values());
            if (columnList.isEmpty()) {
                // With no searchable column the WHERE clause would be empty, so no cursor is
                // returned and the caller gets null.
                return null;
            }
            sql.append(" WHERE ");
            boolean noMatters = true;
            for (ColumnInfo column : columnList) {
                // A null extras set searches every searchable column; otherwise only columns whose
                // name is in the set are searched.
                if (queryColumns != null && !queryColumns.contains(column.name)) {
                    if (column.type == DataType.RELATIONSHIP) {
                        // Every relationship column owns a join alias even when the search skips
                        // it, so j must still advance here. Otherwise later relationship columns
                        // would point at the wrong jN alias.
                        j++;
                    }
                    continue;
                }
                if (column.type == DataType.RELATIONSHIP) {
                    if (noMatters) {
                        noMatters = false;
                    } else {
                        sql.append(" OR ");
                    }
                    sql.append("j");
                    sql.append(j);
                    sql.append(".c");
                    sql.append(column.relId);
                    sql.append(" LIKE ? ESCAPE '.'");
                    args.add(query);
                    j++;
                } else {
                    if (noMatters) {
                        noMatters = false;
                    } else {
                        sql.append(" OR ");
                    }
                    sql.append("t");
                    sql.append(column.table);
                    sql.append(".c");
                    sql.append(column.id);
                    sql.append(" LIKE ? ESCAPE '.'");
                    args.add(query);
                }
            }
        } else if (rowIds != null && !rowIds.isEmpty()) {
            args = new ArrayList<String>(rowIds.size());
            sql.append(" WHERE t");
            sql.append(table.id);
            sql.append(".id IN (");
            boolean noMatters = true;
            // One placeholder per id, e.g. ids 4 and 9 give IN (?, ?).
            for (int id : rowIds) {
                if (noMatters) {
                    noMatters = false;
                } else {
                    sql.append(", ");
                }
                sql.append("?");
                args.add(Integer.toString(id));
            }
            sql.append(")");
        } else {
            args = Collections.emptyList();
        }
        if (includeOrder) {
            sql.append(" ORDER BY ");
            // order id:direction
            if (table.sort.isEmpty() || table.digest != null) {
                sql.append("t");
                sql.append(table.id);
                sql.append(".id");
                SortDirection direction = table.sort.get(-1);
                sql.append(" " + ((direction == null) ? SortDirection.ASC : direction).name());
            } else {
                boolean noMatters = true;
                boolean id = true;
                for (int sortColumn : table.sort.keySet()) {
                    if (noMatters) {
                        noMatters = false;
                    } else {
                        sql.append(", ");
                    }
                    if (sortColumn == -1) {
                        id = false;
                        sql.append("t");
                        sql.append(table.id);
                        sql.append(".id");
                        sql.append(" " + table.sort.get(-1).name());
                    } else {
                        ColumnInfo column = table.columns.get(sortColumn);
                        if (column == null) {
                            continue;
                        }
                        if (column.type == DataType.RELATIONSHIP) {
                            sql.append(orderColumns.get(sortColumn));
                            sql.append(" " + table.sort.get(sortColumn).name());
                        } else {
                            sql.append("t");
                            sql.append(table.id);
                            sql.append('.');
                            sql.append('c');
                            sql.append(sortColumn);
                            sql.append(" " + table.sort.get(sortColumn).name());
                        }
                    }
                }
                // The row id is appended as a final ASC key unless the sort already holds -1. For
                // {4: ASC} this gives ORDER BY t3.c4 ASC, t3.id ASC.
                if (id) {
                    if (!noMatters) {
                        sql.append(", ");
                    }
                    sql.append("t");
                    sql.append(table.id);
                    sql.append(".id");
                    sql.append(" " + SortDirection.ASC.name());
                }
            }
        }
        return db.rawQuery(sql.toString(), args.toArray(new String[args.size()]));
    }

    /**
     * Returns the pass column, or null when it is unset or the table has no single metadata row.
     */
    private String getTableDigest(SQLiteDatabase db, int tableId) {
        Cursor data = db.rawQuery("SELECT pass FROM tables_metadata WHERE table_id = ?",
                new String[] { Integer.toString(tableId) });
        try {
            if (data.getCount() != 1) {
                return null;
            }
            data.moveToFirst();
            if (data.isNull(0)) {
                return null;
            }
            return data.getString(0);
        } finally {
            data.close();
        }
    }

}
