package com.allefen.portodb.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.allefen.lib.util.EncryptionUtil;
import com.allefen.lib.util.ImageUtil;
import com.allefen.portodb.util.DateTimeHelper;
import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

public class DataSource {
    
    /**
     * Data tables are named by prefix and numeric id, so table 7 is stored as "t7"; columns
     * likewise use "c" plus the column id, so column 12 is "c12".
     */
    private static final String T = "t";
    
    /**
     * Number of sort slots per table or view, sort1 to sort5; the version 19 and 24 upgrades add
     * exactly this many, so the two must stay in step.
     */
    public static int getMaxSort() {
        return 5;
    }
    
    public static class QueryData {
        
        public final String query;
        
        public final Set<String> extras;
        
        public QueryData(final String query, final Set<String> extras) {
            this.query = query;
            this.extras = extras;
        }
    }
    
    /**
     * Writes the link only when the target row already exists in the related table; otherwise the
     * cell is left untouched and false tells the caller the reference is still unresolved.
     */
    private boolean setRelated(final SQLiteDatabase database, final int tableId, final int columnId,
            final int rowId, final int relTableId, final int relColumnId, final int relRowId) {
        if (rowExists(database, relTableId, relRowId)) {
            ContentValues values = new ContentValues();
            values.put("c" + columnId, relRowId);
            database.update(T + tableId, values, "id = ?",
                    new String[] { Integer.toString(rowId) });
            return true;
        }
        return false;
    }
    
    /**
     * Only a digest of the password is stored, never the password itself; a null password clears
     * the digest and so removes the table's protection marker.
     */
    private void setTableDigest(final SQLiteDatabase database, final TableInfo table,
            final String pass) {
        ContentValues values = new ContentValues();
        if (pass == null) {
            values.putNull("pass");
        } else {
            values.put("pass", EncryptionUtil.getDigest(pass));
        }
        database.update("tables_metadata", values, "table_id = ?",
                new String[] { Integer.toString(table.id) });
    }
    
    private void setText(final SQLiteDatabase database, final int tableId, final int rowId,
            final int columnId, final String value, final String pass) {
        final ContentValues values = new ContentValues();
        // With a password the cell holds ciphertext instead of the plain value, so the column's
        // stored type no longer reflects its data type.
        values.put("c" + columnId, pass == null ? value : EncryptionUtil.encrypt(value, pass));
        database.update(T + tableId, values, "id = ?",
                new String[] { Integer.toString(rowId) });
    }
    
    private void setInteger(final SQLiteDatabase database, final int tableId, final int rowId,
            final int columnId, final long value, final String pass) {
        ContentValues values = new ContentValues();
        if (pass == null) {
            values.put("c" + columnId, value);
        } else {
            // Encrypted numbers are stored as the ciphertext of their decimal text, for example 42
            // becomes the encryption of "42", so readers must decrypt and parse them back.
            values.put("c" + columnId, EncryptionUtil.encrypt(Long.toString(value), pass));
        }
        database.update(T + tableId, values, "id = ?",
                new String[] { Integer.toString(rowId) });
    }
    
    private void setReal(final SQLiteDatabase database, final int tableId, final int rowId,
            final int columnId, final double value, final String pass) {
        ContentValues values = new ContentValues();
        if (pass == null) {
            values.put("c" + columnId, value);
        } else {
            values.put("c" + columnId, EncryptionUtil.encrypt(Double.toString(value), pass));
        }
        database.update(T + tableId, values, "id = ?",
                new String[] { Integer.toString(rowId) });
    }
    
    private void setTime(final SQLiteDatabase database, final int tableId, final int rowId,
            final int columnId, final String value, final String pass) {
        ContentValues values = new ContentValues();
        if (pass == null) {
            values.put("c" + columnId, value);
        } else {
            values.put("c" + columnId, EncryptionUtil.encrypt(value, pass));
        }
        database.update(T + tableId, values, "id = ?",
                new String[] { Integer.toString(rowId) });
    }
    
    private void setImage(final SQLiteDatabase database, final int tableId, final int rowId,
            final int columnId, final byte[] image, final String pass) {
        ContentValues values = new ContentValues();
        if (pass == null) {
            values.put("c" + columnId, image);
        } else {
            // The image bytes are first encoded as text because encryption here works on strings;
            // the plain case stores the raw blob.
            values.put("c" + columnId, EncryptionUtil.encrypt(ImageUtil.encode(image), pass));
        }
        database.update(T + tableId, values, "id = ?",
                new String[] { Integer.toString(rowId) });
    }
    
    private void setNull(final SQLiteDatabase database, final int tableId, final int rowId,
            final int columnId) {
        ContentValues values = new ContentValues();
        values.putNull("c" + columnId);
        database.update(T + tableId, values, "id = ?",
                new String[] { Integer.toString(rowId) });
    }
    
    /**
     * Each upgrade step logs and swallows SQLException, so a column that already exists does not
     * stop later steps from running.
     */
    private void upgradeDatabaseToVersion2(final SQLiteDatabase database) {
        try {
            database.execSQL("ALTER TABLE columns_metadata ADD COLUMN pos UNSIGNED INTEGER");
        } catch (SQLException e) {
            logException(e);
        }
    }
    
    private void upgradeDatabaseToVersion3(final SQLiteDatabase database) {
        try {
            database.execSQL("ALTER TABLE columns_metadata ADD COLUMN rel INTEGER REFERENCES "
                    + "columns_metadata(column_id) ON DELETE CASCADE DEFERRABLE INITIALLY DEFERRED");
        } catch (SQLException e) {
            logException(e);
        }
    }
    
    private void upgradeDatabaseToVersion5(final SQLiteDatabase database) {
        try {
            database.execSQL("ALTER TABLE tables_metadata ADD COLUMN pass TEXT");
        } catch (SQLException e) {
            logException(e);
        }
    }
    
    private void upgradeDatabaseToVersion6(final SQLiteDatabase database) {
        try {
            // A deferred foreign key is checked only at commit, so rows inside one transaction may
            // be written in any order; deleting the sort column sets this reference to NULL
            // instead of failing.
            database.execSQL("ALTER TABLE tables_metadata ADD COLUMN sort INTEGER REFERENCES "
                    + "columns_metadata(column_id) ON DELETE SET NULL DEFERRABLE INITIALLY DEFERRED");
            // If the first ALTER throws, this one is skipped too, because both share one try
            // block.
            database.execSQL("ALTER TABLE tables_metadata ADD COLUMN dir TINYINT");
        } catch (SQLException e) {
            logException(e);
        }
    }
    
    private void upgradeDatabaseToVersion7(final SQLiteDatabase database) {
        try {
            database.execSQL("ALTER TABLE tables_metadata ADD COLUMN ver INTEGER");
        } catch (SQLException e) {
            logException(e);
        }
    }
    
    /**
     * Rewrites stored DATE and TIME cells from their integer form into the raw string form,
     * decrypting and re-encrypting when the table has a password.
     */
    private void upgradeTableToVersion18(final SQLiteDatabase database, final TableInfo table,
            final String pass) {
        try {
            final Collection<ColumnInfo> columns = new ArrayList<ColumnInfo>(table.columns.size());
            for (ColumnInfo column : table.columns.values()) {
                if (column.type == DataType.DATE) {
                    columns.add(column);
                } else if (column.type == DataType.TIME) {
                    columns.add(column);
                }
            }
            if (!columns.isEmpty()) {
                Cursor cursor = getTableData(database, table, columns, null, null, false);
                try {
                    DateTimeHelper dateTimeHelper = getDateTimeHelper();
                    // Cursor column 0 is the row id, and columns 1..n follow the order of the
                    // collection above, which is why j advances for null cells as well.
                    cursor.moveToFirst();
                    while (!cursor.isAfterLast()) {
                        int id = cursor.getInt(0);
                        ContentValues values = new ContentValues();
                        int j = 1;
                        for (ColumnInfo column : columns) {
                            if (!cursor.isNull(j)) {
                                String value;
                                if (pass == null) {
                                    switch (column.type) {
                                        case DATE:
                                            value = dateTimeHelper.getDateRaw(dateTimeHelper
                                                    .getDateInfo(cursor.getInt(j)));
                                            break;
                                        case TIME:
                                            value = dateTimeHelper.getTimeRaw(dateTimeHelper
                                                    .getTimeInfo(cursor.getInt(j)));
                                            break;
                                        default:
                                            throw new IllegalStateException();
                                    }
                                } else {
                                    switch (column.type) {
                                        case DATE:
                                            value = EncryptionUtil.encrypt(dateTimeHelper
                                                    .getDateRaw(dateTimeHelper
                                                    .getDateInfo(
                                                            Integer.parseInt(
                                                            EncryptionUtil.decrypt(
                                                                    cursor.getString(j),
                                                                    pass)))), pass);
                                            break;
                                        case TIME:
                                            value = EncryptionUtil.encrypt(dateTimeHelper
                                                    .getTimeRaw(dateTimeHelper
                                                    .getTimeInfo(
                                                            Integer.parseInt(
                                                            EncryptionUtil.decrypt(
                                                                    cursor.getString(j),
                                                                    pass)))), pass);
                                            break;
                                        default:
                                            throw new IllegalStateException();
                                    }
                                }
                                values.put("c" + column.id, value);
                            }
                            ++j;
                        }
                        // Rows whose date and time cells are all null are left unwritten.
                        if (values.size() > 0) {
                            database.update(T + table.id, values, "id = ?",
                                    new String[] { Integer.toString(id) });
                        }
                        cursor.moveToNext();
                    }
                } finally {
                    cursor.close();
                }
            }
        } catch (SQLException e) {
            logException(e);
        }
    }
    
    private void upgradeDatabaseToVersion14(final SQLiteDatabase database) {
        try {
            database.execSQL("ALTER TABLE tables_metadata ADD COLUMN page INTEGER");
        } catch (SQLException e) {
            logException(e);
        }
    }
    
    private void upgradeDatabaseToVersion15(final SQLiteDatabase database) {
        try {
            database.execSQL("ALTER TABLE tables_metadata ADD COLUMN view TEXT");
        } catch (SQLException e) {
            logException(e);
        }
    }
    
    private void upgradeDatabaseToVersion17(final SQLiteDatabase database) {
        try {
            database.execSQL("CREATE TABLE old_tables (table_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "name TEXT)");
        } catch (SQLException e) {
            logException(e);
        }
    }
    
    private void upgradeDatabaseToVersion19(final SQLiteDatabase database) {
        try {
            for (int i = 1; i <= 5; ++i) {
                addSortColumn(database, "tables_metadata", "columns_metadata", i);
            }
            // The single legacy sort column and direction become slot 1; the other slots stay
            // null.
            database.execSQL("UPDATE tables_metadata SET sort1 = sort, dir1 = dir");
        } catch (SQLException e) {
            logException(e);
        }
    }
    
    private void upgradeDatabaseToVersion20(final SQLiteDatabase database) {
        try {
            database.execSQL("ALTER TABLE tables_metadata ADD COLUMN table_page INTEGER");
            database.execSQL("ALTER TABLE tables_metadata ADD COLUMN form_page INTEGER");
            // Both new page sizes start from the old shared value, so existing tables keep their
            // behaviour.
            database.execSQL("UPDATE tables_metadata SET table_page = page, form_page = page");
        } catch (SQLException e) {
            try {
                logException(e);
            } catch (SQLException e2) {
                logException(e2);
            }
        }
    }
    
    private void upgradeDatabaseToVersion21(final SQLiteDatabase database) {
        try {
            ContentValues values = new ContentValues();
            // Caps stored page sizes at 50; rows at or below 50 are unchanged.
            values.put("table_page", 50);
            database.update("tables_metadata", values, "table_page > ?",
                    new String[] { Integer.toString(50) });
            // Without the clear, the second update would also force table_page to 50 on every row
            // whose form_page exceeds 50.
            values.clear();
            values.put("form_page", 50);
            database.update("tables_metadata", values, "form_page > ?",
                    new String[] { Integer.toString(50) });
        } catch (SQLException e) {
            logException(e);
        }
    }
    
    private void upgradeDatabaseToVersion24(final SQLiteDatabase database) {
        try {
            database.execSQL("CREATE TABLE views_metadata (view_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + "name TEXT, "
                    + " table_page INTEGER"
                    + ", form_page INTEGER"
                    + ", ver INTEGER"
                    + ", view TEXT)");
            database.execSQL("CREATE TABLE fields_metadata (field_id INTEGER PRIMARY KEY AUTOINCREMENT"
                    + ", view_id INTEGER REFERENCES views_metadata(view_id) ON DELETE CASCADE DEFERRABLE INITIALLY DEFERRED"
                    + ", name TEXT"
                    + ", type TEXT"
                    + ", formula TEXT"
                    + ", pos UNSIGNED INTEGER)");
            for (int i = 1; i <= 5; ++i) {
                addSortField(database, "views_metadata", "fields_metadata", i);
            }
        } catch (SQLException e) {
            logException(e);
        }
    }
    
    private void upgradeDatabaseToVersion25(final SQLiteDatabase database) {
        try {
            database.execSQL("ALTER TABLE views_metadata ADD COLUMN table_id "
                    + "INTEGER REFERENCES tables_metadata(table_id) "
                    + "ON DELETE CASCADE DEFERRABLE INITIALLY DEFERRED");
        } catch (SQLException e) {
            logException(e);
        }
    }
    
    private void upgradeDatabaseToVersion26(final SQLiteDatabase database) {
        try {
            database.execSQL("ALTER TABLE tables_metadata ADD COLUMN options INTEGER");
            database.execSQL("ALTER TABLE views_metadata ADD COLUMN options INTEGER");
        } catch (SQLException e) {
            logException(e);
        }
    }
    
    /**
     * CSV quoting: a field with a comma, newline or quote is wrapped in quotes with inner quotes
     * doubled, so a"b is written as "a""b".
     */
    private void writeString(final BufferedWriter writer, final String string) throws IOException {
        if (string.contains(",") || string.contains("\n") || string.contains("\"")) {
            writer.write('"');
            writer.write(string.replace("\"", "\"\""));
            writer.write('"');
        } else {
            writer.write(string);
        }
    }
    
    /**
     * Parser states: the header line is read in the column states, every later line in the row
     * states, and invalid stops all processing.
     */
    private static enum State {
        
        columnToken,
        
        columnQuoted,
        
        rowToken,
        
        rowQuoted,
        
        invalid;
    }
    
    /**
     * Streams CSV tokens into a table, mapping header names to existing columns or, when create is
     * set, building a new table with TEXT columns from the header.
     */
    private class Importer {
        
        private final SQLiteDatabase db;
        
        private final String pass;
        
        private final boolean create;
        
        private TableInfo table;
        
        private int firstColumnId;
        
        private final Map<String, ColumnInfo> columnsMap = new HashMap<String, ColumnInfo>();
        
        private final Collection<String> columns = new LinkedList<String>();
        
        private final Collection<String> values = new LinkedList<String>();
        
        private State state = State.columnToken;
        
        private StringBuilder value = new StringBuilder();
        
        private String token = null;
        
        private boolean skip = false;
        
        private int count = 0;
        
        private boolean needSecondPass = false;
        
        public Importer(final SQLiteDatabase db, final TableInfo table, final String pass,
                final boolean create) {
            this.db = db;
            this.table = table;
            this.pass = pass;
            this.create = create;
            // When creating, a missing table is expected, because it is built once the header line
            // ends; otherwise the importer refuses all input.
            if (!init()) {
                if (!create) {
                    state = State.invalid;
                }
            }
        }
        
        public int getCount() {
            return count;
        }
        
        public boolean needSecondPass() {
            return needSecondPass;
        }
        
        /**
         * Works one token behind: the stored previous token is handled now, with the incoming
         * token as lookahead to spot doubled quotes. The last real token is handled only on a
         * further call, so the caller must finish with one extra token. Returns false only when
         * building the table fails.
         */
        public boolean process(final String token) {
            if (this.token != null) {
                if (state.equals(State.columnToken)) {
                    if (this.token.equals(",")) {
                        columns.add(value.toString());
                        value = new StringBuilder();
                    } else if (this.token.equals("\n")) {
                        columns.add(value.toString());
                        value = new StringBuilder();
                        if (create) {
                            addTable();
                            if (state == State.invalid) {
                                return false;
                            }
                        }
                        state = State.rowToken;
                    } else if (this.token.equals("\"")) {
                        // A quote opens a quoted field only at the start of the field; anywhere
                        // else it is kept literally.
                        if (value.length() == 0) {
                            state = State.columnQuoted;
                        } else {
                            value.append(this.token);
                        }
                    } else {
                        value.append(this.token);
                    }
                } else if (state.equals(State.columnQuoted)) {
                    if (this.token.equals(",")) {
                        value.append(this.token);
                    } else if (this.token.equals("\n")) {
                        value.append(this.token);
                    } else if (this.token.equals("\"")) {
                        // skip swallows the second quote of a doubled pair, which has already been
                        // appended once.
                        if (skip) {
                            skip = false;
                        } else if (token != null && token.equals("\"")) {
                            value.append(this.token);
                            skip = true;
                        } else {
                            state = State.columnToken;
                        }
                    } else {
                        value.append(this.token);
                    }
                } else if (state.equals(State.rowToken)) {
                    if (this.token.equals(",")) {
                        values.add(value.toString());
                        value = new StringBuilder();
                    } else if (this.token.equals("\n")) {
                        values.add(value.toString());
                        value = new StringBuilder();
                        addRow();
                        values.clear();
                    } else if (this.token.equals("\"")) {
                        if (value.length() == 0) {
                            state = State.rowQuoted;
                        } else {
                            value.append(this.token);
                        }
                    } else {
                        value.append(this.token);
                    }
                } else if (state.equals(State.rowQuoted)) {
                    if (this.token.equals(",")) {
                        value.append(this.token);
                    } else if (this.token.equals("\n")) {
                        value.append(this.token);
                    } else if (this.token.equals("\"")) {
                        if (skip) {
                            skip = false;
                        } else if (token != null && token.equals("\"")) {
                            value.append(this.token);
                            skip = true;
                        } else {
                            state = State.rowToken;
                        }
                    } else {
                        value.append(this.token);
                    }
                }
            }
            this.token = token;
            return true;
        }
        
        /**
         * Rows with no values, or with no cell that maps to a known column, are dropped without
         * creating a row.
         */
        private void addRow() {
            if (values.isEmpty()) {
                return;
            }
            final Map<ColumnInfo, String> map = new HashMap<ColumnInfo, String>();
            int id = -1;
            Iterator<String> columns = this.columns.iterator();
            Iterator<String> values = this.values.iterator();
            // Pairs stop at the shorter list, so extra values or missing trailing cells are
            // ignored.
            while (columns.hasNext() && values.hasNext()) {
                String column = columns.next();
                String value = values.next();
                ColumnInfo ci = columnsMap.get(column);
                if (ci == null) {
                    // an unnamed column carries the row id
                    if (column.trim().length() == 0) {
                        try {
                            id = Integer.parseInt(value);
                        } catch (NumberFormatException e) {
                        }
                    }
                    continue;
                }
                // An empty cell clears the stored value instead of being parsed.
                if (value == null || value.length() == 0) {
                    map.put(ci, null);
                } else {
                    map.put(ci, value);
                }
            }
            if (map.isEmpty()) {
                return;
            }
            // A parsed id is reused when that row exists; otherwise a new row is created, with the
            // parsed id passed along.
            if (id == -1 || !rowExists(db, table.id, id)) {
                id = createRow(db, table.id, firstColumnId, id);
            }
            if (id == -1) {
                return;
            }
            // The row is counted once created, even if some of its cells fail to parse below.
            ++count;
            for (Map.Entry<ColumnInfo, String> e : map.entrySet()) {
                ColumnInfo column = e.getKey();
                String value = e.getValue();
                if (value == null) {
                    setNull(db, table.id, id, column.id);
                    continue;
                }
                DataType dataType = column.type;
                try {
                    switch (dataType) {
                        case INTEGER:
                            setInteger(db, table.id, id, column.id, Long.parseLong(value), pass);
                            break;
                        case REAL:
                            setReal(db, table.id, id, column.id, Double.parseDouble(value), pass);
                            break;
                        case BOOLEAN:
                            // Surrounding whitespace is ignored; "true", "X" and "1" in any case
                            // mean true, and every other text means false.
                            value = value.trim();
                            setBoolean(db, table.id, id, column.id,
                                    value.equalsIgnoreCase(Boolean.TRUE.toString())
                                    || value.equalsIgnoreCase("X") || value.equalsIgnoreCase("1"),
                                    pass);
                            break;
                        case DATE:
                            setDate(db, table.id, id, column.id, value, pass);
                            break;
                        case TIME:
                            setTime(db, table.id, id, column.id, value, pass);
                            break;
                        case DATE_TIME:
                            // DATE_TIME values are stored through the same path as TIME.
                            setTime(db, table.id, id, column.id, value, pass);
                            break;
                        case TEXT:
                            setText(db, table.id, id, column.id, value, pass);
                            break;
                        case IMAGE:
                            setImage(db, table.id, id, column.id, ImageUtil.decode(value), pass);
                            // falls through
                        case RELATIONSHIP:
                            if (!setRelated(db, table.id, column.id, id, column.relTable, column.relId,
                                    Integer.parseInt(value))) {
                                // A self-referencing row may point to a row later in the file, so
                                // the import reports that another pass is needed to set those
                                // links once all rows exist.
                                if (column.table == column.relTable) {
                                    needSecondPass = true;
                                }
                            }
                            break;
                        case PHONE:
                            setText(db, table.id, id, column.id, value, pass);
                            break;
                        case ADDRESS:
                            setText(db, table.id, id, column.id, value, pass);
                            break;
                        case URL:
                            setText(db, table.id, id, column.id, value, pass);
                            break;
                        case EMAIL:
                            setText(db, table.id, id, column.id, value, pass);
                            break;
                        case LOCATION:
                            setText(db, table.id, id, column.id, value, pass);
                            break;
                    }
                } catch (final NumberFormatException e2) {
                }
            }
        }
        
        /**
         * Picks a free name by appending " 1", " 2" and so on, so importing "Items" when "Items"
         * and "Items 1" exist creates "Items 2".
         */
        private void addTable() {
            String name;
            int id = getTableId(db, table.name);
            if (id == -1) {
                name = table.name;
            } else {
                for (int i = 1;; ++i) {
                    name = table.name + " " + i;
                    id = getTableId(db, name);
                    if (id == -1) {
                        break;
                    }
                }
            }
            boolean result = createTable(db, name, pass);
            if (result) {
                id = getTableId(db, name);
                final Collection<Integer> ids = new LinkedList<Integer>();
                for (String column : columns) {
                    // Blank headers get no column; the -1 placeholder keeps positions aligned so
                    // those cells are read as the row id in addRow.
                    if (column == null || column.length() == 0) {
                        ids.add(-1);
                        continue;
                    }
                    int cid = createColumn(db, id, column, DataType.TEXT, pass);
                    if (cid == -1) {
                        result = false;
                        break;
                    }
                    ids.add(cid);
                }
                if (result) {
                    // The header list is replaced with the names as stored in the reloaded table,
                    // so that columnsMap lookups in addRow match.
                    table = getTable(db, name, pass);
                    columns.clear();
                    for (int i : ids) {
                        if (i == -1) {
                            columns.add("");
                            continue;
                        }
                        ColumnInfo column = table.columns.get(i);
                        if (column == null) {
                            result = false;
                            break;
                        }
                        columns.add(column.name);
                    }
                    if (result) {
                        result = init();
                    }
                }
            }
            if (!result) {
                state = State.invalid;
            }
        }
        
        /**
         * Rebuilds the name-to-column map; a duplicate column name keeps only the last one.
         * firstColumnId is the first column in the map's iteration order and is handed to
         * createRow.
         */
        private boolean init() {
            if (table.id == -1) {
                return false;
            }
            columnsMap.clear();
            firstColumnId = -1;
            for (ColumnInfo column : table.columns.values()) {
                columnsMap.put(column.name, column);
                if (firstColumnId == -1) {
                    firstColumnId = column.id;
                }
            }
            return true;
        }
    }
}
