package com.allefen.portodb.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.allefen.lib.util.EncryptionUtil;
import com.allefen.lib.util.ImageUtil;
import com.allefen.lib.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DataSource {

	/**
	 * A rewritten query paired with an optional set of field names.
	 */
	public static class QueryData {
		public final String query;
		public final Set<String> extras;

		public QueryData(String query, Set<String> extras) {
			this.query = query;
			this.extras = extras;
		}
	}

	/**
	 * parse checks for invalid. An importer that starts in that state reads no input.
	 */
	private enum State { columnToken, columnQuoted, rowToken, rowQuoted, invalid }

    private int getTableId(SQLiteDatabase db, int columnId) {
    	Cursor cursor = db.rawQuery("SELECT table_id FROM columns_metadata WHERE column_id = ?",
    			new String[] { Integer.toString(columnId) });
    	try {
    		// Both no match and more than one match give -1.
    		if (cursor.getCount() == 1) {
				cursor.moveToFirst();
				return cursor.getInt(0);
    		}
    		else {
    			return -1;
    		}
    	}
    	finally { cursor.close(); }
    }

    private int getTableId(SQLiteDatabase db, String name) {
    	if (name == null) return -1;
    	Cursor cursor = db.rawQuery("SELECT table_id FROM tables_metadata WHERE name = ?",
    			new String[] { name });
    	try {
    		if (cursor.getCount() == 1) {
    			cursor.moveToFirst();
    			return cursor.getInt(0);
    		}
    		else {
    			return -1;
    		}
    	}
    	finally { cursor.close(); }
    }

    private Collection<Integer> getTableIds(SQLiteDatabase db) {
    	Cursor cursor = db.rawQuery("SELECT table_id FROM tables_metadata", null);
    	try {
    		final int rowCount = cursor.getCount();
    		if (rowCount > 0) {
    			final Collection<Integer> ids = new ArrayList<Integer>(rowCount);
				cursor.moveToFirst();
    			while (!cursor.isAfterLast()) {
    				ids.add(cursor.getInt(0));
            		cursor.moveToNext();
    			}
    			return ids;
    		}
    		else {
    			// The empty list is immutable, so callers must not add to it.
    			return Collections.emptyList();
    		}
    	}
    	finally { cursor.close(); }
    }

    private int getTableRowCount(SQLiteDatabase db, int tableId) {
    	// tableId is an int, so concatenating it cannot inject SQL text.
    	Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM t" + tableId, null);
    	try {
    		cursor.moveToFirst();
    		return cursor.isAfterLast() ? 0 : cursor.getInt(0);
    	}
    	finally { cursor.close(); }
    }

    private int getTableVersion(SQLiteDatabase db, int tableId) {
    	Cursor cursor = db.rawQuery("SELECT ver FROM tables_metadata WHERE table_id = ?",
    			new String[] { Integer.toString(tableId) });
    	try {
	    	if (cursor.getCount() == 1) {
	    		cursor.moveToFirst();
	    		// -1 means either no such table or a NULL ver.
	    		return cursor.isNull(0) ? -1 : cursor.getInt(0);
	    	}
	    	else {
	    		return -1;
	    	}
    	}
    	finally { cursor.close(); }
    }

    private ViewType getTableViewType(SQLiteDatabase db, int tableId) {
    	Cursor cursor = db.rawQuery("SELECT view FROM tables_metadata WHERE table_id = ?",
    			new String[] { Integer.toString(tableId) });
		try {
			if (cursor.getCount() == 1) {
				cursor.moveToFirst();
				// A NULL view column and a missing row both give TABLE.
				return cursor.isNull(0) ? ViewType.TABLE : ViewType.getValueOf(cursor.getString(0));
			}
		}
		finally { cursor.close(); }
    	return ViewType.TABLE;
    }

    /**
     * With a password, every type is stored as an encrypted string and read back with getString,
     * whatever the declared type.
     */
    private String getValue(DataType dataType, Cursor cursor, int colIndex, String pass) {
        try {
            switch (dataType) {
            case TEXT : 
            	return pass == null ? cursor.getString(colIndex) : 
    				EncryptionUtil.decrypt(cursor.getString(colIndex), pass);
            case INTEGER : 
            	return pass == null ? Long.toString(cursor.getLong(colIndex)) : 
	            	EncryptionUtil.decrypt(cursor.getString(colIndex), pass);
            case REAL : 
            	return pass == null ? Double.toString(cursor.getDouble(colIndex)) : 
	            	EncryptionUtil.decrypt(cursor.getString(colIndex), pass);
            case BOOLEAN :
            	int value = pass == null ? cursor.getInt(colIndex) : 
                		Integer.parseInt(EncryptionUtil.decrypt(cursor.getString(colIndex), pass));
                // Booleans read as null for 0 and "X" for any other value.
                return value == 0 ? null : "X";
            case DATE :
    			return getDateTimeHelper().getDateStr(pass == null ? cursor.getString(colIndex) : 
    				EncryptionUtil.decrypt(cursor.getString(colIndex), pass));
            case TIME :
    			return getDateTimeHelper().getTimeStr(pass == null ? cursor.getString(colIndex) : 
    				EncryptionUtil.decrypt(cursor.getString(colIndex), pass));
            case DATE_TIME :
    			return getDateTimeHelper().getDateTimeStr(pass == null ? cursor.getString(colIndex) : 
    				EncryptionUtil.decrypt(cursor.getString(colIndex), pass));
            case PHONE :
            	return pass == null ? cursor.getString(colIndex) : 
				EncryptionUtil.decrypt(cursor.getString(colIndex), pass);
            case ADDRESS :
            	return pass == null ? cursor.getString(colIndex) : 
				EncryptionUtil.decrypt(cursor.getString(colIndex), pass);
            case URL :
            	return pass == null ? cursor.getString(colIndex) : 
				EncryptionUtil.decrypt(cursor.getString(colIndex), pass);
            case EMAIL :
            	return pass == null ? cursor.getString(colIndex) : 
				EncryptionUtil.decrypt(cursor.getString(colIndex), pass);
            case LOCATION :
            	return pass == null ? cursor.getString(colIndex) : 
				EncryptionUtil.decrypt(cursor.getString(colIndex), pass);
            case IMAGE :
            	// Unencrypted images are blobs and are encoded. Encrypted ones are returned as the
            	// decrypted string without encoding.
            	return pass == null ? ImageUtil.encode(cursor.getBlob(colIndex)) : 
        			EncryptionUtil.decrypt(cursor.getString(colIndex), pass);
            default : throw new IllegalStateException();
            }
		}
		catch (NumberFormatException e) {
			return null;
		}
    }

    private ViewInfo getView(SQLiteDatabase db, int viewId) {
        int tableId = -1;
        String name = null;
        int tablePage = 50; Map<Integer,SortDirection> sort = new LinkedHashMap<Integer,SortDirection>();
        int formPage = 50;
        int options = 0;
        int ver = -1;
        ViewType viewType = ViewType.TABLE;
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i <= 5; i++) {
        	sb.append("sort" + i + ", dir" + i + ", ");
        }
        Cursor cursor = db.rawQuery("SELECT name, table_id, " + sb + 
        		"table_page, form_page, options, ver, view FROM views_metadata WHERE view_id = ?", 
        	    new String[] { Integer.toString(viewId) });
        try {
	        if (cursor.getCount() == 1) {
	        	cursor.moveToFirst();
	        	name = cursor.getString(0);
	        	tableId = cursor.getInt(1);
	        	// Result layout: 0 name, 1 table_id, 2..11 the five sort/dir pairs, 12 table_page,
	        	// 13 form_page, 14 options, 15 ver, 16 view.
	        	int index = 2;
	        	for (int i = 1; i <= 5; i++) {
		        	int col = cursor.isNull(index) ? -1 : cursor.getInt(index);
		        	index++;
		        	SortDirection direction = SortDirection.ASC;
		        	if (!cursor.isNull(index)) {
		        		int dirInt = cursor.getInt(index);
		        		// A NULL or out-of-range direction falls back to ASC.
		        		if (dirInt >= 0 && dirInt < SortDirection.values().length) {
		        			direction = SortDirection.values()[dirInt];
		        		}
		        	}
		        	index++;
		        	// The first slot naming a column wins, and an empty slot is skipped. The
		        	// LinkedHashMap keeps slot order, which is the ORDER BY priority.
		        	if (!sort.containsKey(col) && col != -1) {
		        		sort.put(col, direction);
		        	}
	        	}
	        	tablePage = cursor.isNull(index) ? 50 : cursor.getInt(index);
	        	index++;
	        	formPage = cursor.isNull(index) ? 50 : cursor.getInt(index);
	        	index++;
	        	options = cursor.isNull(index) ? 0 : cursor.getInt(index);
	        	index++;
	        	ver = cursor.isNull(index) ? -1 : cursor.getInt(index);
	        	index++;
	        	viewType = cursor.isNull(index) ? ViewType.TABLE : 
	        		ViewType.getValueOf(cursor.getString(index));
	        }
        }
        finally { cursor.close(); }
        // Page sizes below 1 become 50, just as NULL does. With no matching row, the ViewInfo has
        // tableId -1 and default settings.
        return new ViewInfo(viewId, tableId, name, sort, tablePage < 1 ? 50 : tablePage, 
        		formPage < 1 ? 50 : formPage, options, ver, viewType,
        		getFields(db, viewId));
    }

    /**
     * Same as the id lookup, but viewId stays -1 when the name matches no single row. Fields are
     * then read for view -1.
     */
    private ViewInfo getView(SQLiteDatabase db, String name) {
        int viewId = -1;
        int tableId = -1;
        int tablePage = 50; Map<Integer,SortDirection> sort = new LinkedHashMap<Integer,SortDirection>();
        int formPage = 50;
        int options = 0;
        int ver = -1;
        ViewType viewType = ViewType.TABLE;
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i <= 5; i++) {
        	sb.append("sort" + i + ", dir" + i + ", ");
        }
        Cursor cursor = db.rawQuery("SELECT view_id, table_id, " + sb + 
        		"table_page, form_page, options, ver, view FROM views_metadata WHERE name = ?", 
        	    new String[] { name });
        try {
	        if (cursor.getCount() == 1) {
	        	cursor.moveToFirst();
	        	viewId = cursor.getInt(0);
	        	tableId = cursor.getInt(1);
	        	int index = 2;
	        	for (int i = 1; i <= 5; i++) {
		        	int col = cursor.isNull(index) ? -1 : cursor.getInt(index);
		        	index++;
		        	SortDirection direction = SortDirection.ASC;
		        	if (!cursor.isNull(index)) {
		        		int dirInt = cursor.getInt(index);
		        		if (dirInt >= 0 && dirInt < SortDirection.values().length) {
		        			direction = SortDirection.values()[dirInt];
		        		}
		        	}
		        	index++;
		        	if (!sort.containsKey(col) && col != -1) {
		        		sort.put(col, direction);
		        	}
	        	}
	        	tablePage = cursor.isNull(index) ? 50 : cursor.getInt(index);
	        	index++;
	        	formPage = cursor.isNull(index) ? 50 : cursor.getInt(index);
	        	index++;
	        	options = cursor.isNull(index) ? 0 : cursor.getInt(index);
	        	index++;
	        	ver = cursor.isNull(index) ? -1 : cursor.getInt(index);
	        	index++;
	        	viewType = cursor.isNull(index) ? ViewType.TABLE : 
	        		ViewType.getValueOf(cursor.getString(index));
	        }
        }
        finally { cursor.close(); }
        return new ViewInfo(viewId, tableId, name, sort, tablePage < 1 ? 50 : tablePage, 
        		formPage < 1 ? 50 : formPage, options, ver, viewType,
        		getFields(db, viewId));
    }

    /**
     * Builds the SELECT for the requested fields in the order of viewInfo.fields, not the order of
     * the fields argument. Returns null when nothing can be selected or searched.
     */
    private Cursor getViewData(SQLiteDatabase db, ViewInfo viewInfo, Collection<FieldInfo> fields,
    		String q, boolean order) {
        // The query may be rewritten, and extras, when not null, limits the search to those field
        // names.
        QueryData queryData = processQuery(viewInfo, q, true);
		q = queryData.query;
		Set<String> restrict = queryData.extras;
    	Collection<Integer> colIds = new HashSet<Integer>();
    	if (fields != null) {
    		for (FieldInfo field : fields) {
    			colIds.add(field.id);
    		}
    	}
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT ");
        if (colIds.isEmpty()) return null;
        boolean first = true;
        for (FieldInfo viewField : viewInfo.fields.values()) {
        	if (colIds.contains(viewField.id)) {
	            if (first) {
	            	first = false;
		        }
		        else {
		        	sql.append(", ");
		        }
		        sql.append("v"); sql.append(viewField.view); sql.append(".f"); sql.append(viewField.id);
        	}
        }
        sql.append(" FROM v"); sql.append(viewInfo.id);
        Collection<String> args;
        if (q != null) {
        	args = new ArrayList<String>(viewInfo.fields.size());
        	List<FieldInfo> fieldsSrc = getSearcheableFields(viewInfo.fields.values());
        	if (fieldsSrc.isEmpty()) return null;
        	sql.append(" WHERE ");
	        first = true;
	        for (FieldInfo viewField : fieldsSrc) {
	        	if (restrict != null && !restrict.contains(viewField.name)) continue;
	            if (first) {
	            	first = false;
		        }
		        else {
		        	sql.append(" OR ");
		        }
		        // The same pattern is bound once per LIKE term. '.' is the escape character, so a
		        // literal % or _ in q must be written as .% or ._.
		        sql.append("v"); sql.append(viewField.view); sql.append(".f"); sql.append(viewField.id); sql.append(" LIKE ? ESCAPE '.'");
		        args.add(q);
	        }
        } else args = Collections.emptyList();
        if (order && !viewInfo.sort.isEmpty()) {
        	boolean firstSort = true;
        	for (int colId : viewInfo.sort.keySet()) {
    	        if (colId == -1) continue;
        		if (firstSort) {
            		sql.append(" ORDER BY ");
            		firstSort = false;
    	        }
    	        else {
    	        	sql.append(", ");
    	        }
    	        if (colId != -1) {
    	        	sql.append("v"); sql.append(viewInfo.id); sql.append('.'); sql.append("f" + colId);
    	        	sql.append(" " + viewInfo.sort.get(colId).name());
    	        }
        	}
        }
        return db.rawQuery(sql.toString(), 
    			args.toArray(new String[args.size()]));
    }

    private int getViewId(SQLiteDatabase db, String name) {
    	if (name == null) return -1;
    	Cursor cursor = db.rawQuery("SELECT view_id FROM views_metadata WHERE name = ?",
    			new String[] { name });
    	try {
    		if (cursor.getCount() == 1) {
    			cursor.moveToFirst();
    			return cursor.getInt(0);
    		}
    		else {
    			return -1;
    		}
    	}
    	finally { cursor.close(); }
    }

    private int getViewRowCount(SQLiteDatabase db, int viewId) {
    	Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM v" + viewId, null);
    	try {
    		cursor.moveToFirst();
    		return cursor.isAfterLast() ? 0 : cursor.getInt(0);
    	}
    	finally { cursor.close(); }
    }

    private ViewType getViewViewType(SQLiteDatabase db, int viewId) {
    	Cursor cursor = db.rawQuery("SELECT view FROM views_metadata WHERE view_id = ?",
    			new String[] { Integer.toString(viewId) });
		try {
			if (cursor.getCount() == 1) {
				cursor.moveToFirst();
				return cursor.isNull(0) ? ViewType.TABLE : ViewType.getValueOf(cursor.getString(0));
			}
		}
		finally { cursor.close(); }
    	return ViewType.TABLE;
    }

    private void logException(SQLException exe) {
		Log.logException(getClass(), exe);
	}

    /**
     * Splits the input into tokens for the importer. Each ',' and each '"' is its own token, sent
     * after any pending text, and every non-blank line ends with a "\n" token. Returns at once,
     * without reading, if the importer starts in State.invalid.
     */
    private Importer parse(BufferedReader reader, SQLiteDatabase sqlDb, TableInfo tableInfo, String pass, boolean define) throws IOException {
    	Importer importer = new Importer(sqlDb, tableInfo, pass, define);
    	if (importer.state == State.invalid) return importer;
		StringBuilder sb = new StringBuilder();
		for(;;) {
			final String line = reader.readLine();
			if (line == null) break;
			// Lines that are empty or only whitespace produce no tokens, not even "\n".
			if (line.trim().length() == 0) continue;
			// A rejected token leaves this loop only. The rest of that line is dropped, but the
			// pending text and the line's "\n" are still offered below.
			chars:
			for (char c: line.toCharArray()) {
				switch(c) {
				case ',' :
					if (sb.length() > 0) {
						if (!importer.process(sb.toString())) break chars;
						sb = new StringBuilder();
					}
					if (!importer.process(",")) break chars;
					continue;
				case '"' :
					if (sb.length() > 0) {
						if (!importer.process(sb.toString())) break chars;
						sb = new StringBuilder();
					}
					if (!importer.process("\"")) break chars;
					continue;
				case '\r' :
					// Breaks out of the switch only. The carriage return is dropped, so CRLF lines
					// tokenize like LF lines.
					break;
				default : 
					sb.append(c);
				}
			}
			// end of the line, or a token was rejected
			if (sb.length() > 0) {
				if (!importer.process(sb.toString())) break;
				sb = new StringBuilder();
			}
			// A rejected line end stops reading the whole input.
			if (!importer.process("\n")) break;
		}
		// Sent once more after the loop, so the importer always gets a final line end, even when
		// reading stopped early. After a normal end of input it receives two "\n" tokens in a row.
		importer.process("\n");
		return importer;
	}

    /**
     * Rebuilds every metadata table by copying into fresh "n" tables, dropping the old ones and
     * renaming the copies. Both column lists in each INSERT must match in order.
     */
    private void recreateMetaDataTables(SQLiteDatabase db) {
        // Clears copies left over from an earlier run that stopped partway, so
        // createMetaDataTables starts from nothing.
        db.execSQL("DROP TABLE IF EXISTS nfields_metadata");
        db.execSQL("DROP TABLE IF EXISTS nviews_metadata");
        db.execSQL("DROP TABLE IF EXISTS ncolumns_metadata");
        db.execSQL("DROP TABLE IF EXISTS ntables_metadata");
        db.execSQL("DROP TABLE IF EXISTS nold_tables");
        // Columns whose table no longer exists are removed before the copy, so they are not
        // carried over.
        db.execSQL("DELETE FROM columns_metadata WHERE table_id NOT IN (SELECT table_id FROM tables_metadata)");
        createMetaDataTables(db, "ntables_metadata", "ncolumns_metadata", "nviews_metadata",
        	    "nfields_metadata", "nold_tables");
    	// Expands to "sort1, dir1, ..., sort5, dir5, ". The trailing ", " is why table_page can
    	// follow it directly.
    	StringBuilder sb = new StringBuilder();
        for (int i = 1; i <= 5; i++) {
        	sb.append("sort" + i + ", dir" + i + ", ");
        }
        db.execSQL("INSERT INTO ntables_metadata (table_id, name, pass, " + sb + 
        	"table_page, form_page, options, ver, view) SELECT table_id, name, pass, " + sb + 
        	"table_page, form_page, options, ver, view FROM tables_metadata");
        db.execSQL("INSERT INTO ncolumns_metadata (column_id, table_id, name, type, pos, rel)" + 
        	" SELECT column_id, table_id, name, type, pos, rel FROM columns_metadata");
        db.execSQL("INSERT INTO nviews_metadata (view_id, table_id, name, " + sb + 
        	"table_page, form_page, options, ver, view) SELECT view_id, table_id, name, " + sb + 
        	"table_page, form_page, options, ver, view FROM views_metadata");
        db.execSQL("INSERT INTO nfields_metadata (field_id, view_id, name, type, formula, pos)" + 
        	" SELECT field_id, view_id, name, type, formula, pos FROM fields_metadata");
        db.execSQL("INSERT INTO nold_tables (table_id, name) SELECT table_id, name FROM old_tables");
        db.execSQL("DROP TABLE fields_metadata");
        db.execSQL("DROP TABLE views_metadata");
        db.execSQL("DROP TABLE columns_metadata");
        db.execSQL("DROP TABLE tables_metadata");
        db.execSQL("DROP TABLE old_tables");
        db.execSQL("ALTER TABLE ntables_metadata RENAME TO tables_metadata");
        db.execSQL("ALTER TABLE ncolumns_metadata RENAME TO columns_metadata");
        db.execSQL("ALTER TABLE nviews_metadata RENAME TO views_metadata");
        db.execSQL("ALTER TABLE nfields_metadata RENAME TO fields_metadata");
        db.execSQL("ALTER TABLE nold_tables RENAME TO old_tables");
    }

    private void reorderColumns(SQLiteDatabase db, int tableId, Collection<ColumnInfo> columns) {
		for (ColumnInfo col : columns) {
			ContentValues values = new ContentValues();
			// Each pos is written as given by column_id alone, with no renumbering.
			values.put("pos", col.pos);
			db.update("columns_metadata", values, "column_id = ?", 
					new String[] { Integer.toString(col.id) });
		}
	}

    private void reorderFields(SQLiteDatabase db, int viewId, Collection<FieldInfo> fields) {
		for (FieldInfo field : fields) {
			ContentValues values = new ContentValues();
			values.put("pos", field.pos);
			db.update("fields_metadata", values, "field_id = ?", 
					new String[] { Integer.toString(field.id) });
		}
	}

    /**
     * Every n<id> table must exist. Each t<id> is dropped before its copy takes the name.
     */
    private void restoreTables(SQLiteDatabase db, Collection<Integer> tableIds) {
		for (int tableId : tableIds) {
			db.execSQL("DROP TABLE t" + tableId);
			db.execSQL("ALTER TABLE n" + tableId + " RENAME TO t" + tableId);
		}
	}

	private boolean rowExists(SQLiteDatabase db, int tableId, int rowId) {
		Cursor cursor = db.rawQuery("SELECT id FROM t" + tableId + " WHERE id = ?",
				new String[] { Integer.toString(rowId) });
		try {
			// True only for exactly one matching row.
			return cursor.getCount() == 1;
		}
		finally { cursor.close(); }
	}

	private void setBoolean(SQLiteDatabase db, int tableId, int rowId, int colId, boolean checked, 
			String pass) {
		ContentValues values = new ContentValues();
		if (pass == null) {
			values.put("c" + colId, checked ? 1 : 0);
		}
		else {
			// Encrypted booleans are stored as the text "1" or "0", which getValue parses back
			// with Integer.parseInt.
			values.put("c" + colId, EncryptionUtil.encrypt(Integer.toString(checked ? 1 : 0), pass));
		}
		db.update("t" + tableId, values, "id = ?", 
    			new String[] { Integer.toString(rowId) });
	}

	private void setDate(SQLiteDatabase db, int tableId, int rowId, int colId, String dateStr, 
			String pass) {
		ContentValues values = new ContentValues();
		if (pass == null) {
			// The string is stored as given. getValue later hands it to getDateStr to format it.
			values.put("c" + colId, dateStr);
		}
		else {
			values.put("c" + colId, EncryptionUtil.encrypt(dateStr, pass));
		}
		db.update("t" + tableId, values, "id = ?", 
    			new String[] { Integer.toString(rowId) });
	}

	private void setDateTime(SQLiteDatabase db, int tableId, int rowId, int colId, String dateTimeStr, 
			String pass) {
		ContentValues values = new ContentValues();
		if (pass == null) {
			values.put("c" + colId, dateTimeStr);
		}
		else {
			values.put("c" + colId, EncryptionUtil.encrypt(dateTimeStr, pass));
		}
		db.update("t" + tableId, values, "id = ?", 
    			new String[] { Integer.toString(rowId) });
	}
}
