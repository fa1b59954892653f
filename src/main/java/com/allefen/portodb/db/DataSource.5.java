package com.allefen.portodb.db;

import android.content.ContentValues;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.allefen.lib.util.EncryptionUtil;
import com.allefen.portodb.util.DateTimeHelper;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings("nls")
public class DataSource {

	/**
	 * extras limits a filtered search to these column or field names; null means every searchable
	 * one is used.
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
	 * Serializes every database operation of this class, so two callers never interleave
	 * statements or transactions on the shared connection.
	 */
	private final Object lock = new Object();

	public boolean upgradeTable(TableInfo table, String password) {
		synchronized (lock) {
			try {
				SQLiteDatabase db = getHelper().getWritableDatabase();
				db.beginTransaction();
				try {
					int ver = getTableVersion(db, table.id);

					// Since ver < 18 implies ver < 26, the version-18 upgrade is committed
					// together with the version stamp below. A table already at 26 commits nothing
					// and still returns true.
					if (ver < 18) {
						upgradeTableToVersion18(db, table, password);
					}

					if (ver < 26) {
						table.ver = 26;
						ContentValues values = new ContentValues();
						values.put("ver", Integer.valueOf(26));
						db.update("tables_metadata", values, "table_id = ?", new String[] { Integer.toString(table.id) });
						db.setTransactionSuccessful();
					}
				} finally {
					db.endTransaction();
				}
			} catch (SQLException e) {
				logException(e);
				return false;
			}

			return true;
		}
	}

	public boolean vacuum() {
		synchronized (lock) {
			try {
				SQLiteDatabase db = getHelper().getWritableDatabase();
				db.beginTransaction();
				try {
					// Commits only when fixTables reports true; otherwise its changes roll back
					// and the rebuild below still runs in its own transaction.
					if (fixTables(db)) {
						db.setTransactionSuccessful();
					}
				} finally {
					db.endTransaction();
				}
				// Rebuilds every data table as n<id> alongside t<id>, copies the rows, then swaps
				// them in; all of it commits or rolls back as one unit.
				db.beginTransaction();
				try {
					recreateMetaDataTables(db);

					// Table ids are read after the metadata tables are recreated, so the rebuild
					// works from the fresh metadata.
					Collection<Integer> tableIds = getTableIds(db);

					dropNewTables(db, tableIds);
					createNewTables(db, tableIds);
					createNewColumns(db, tableIds);
					copyDataToNewTables(db, tableIds);

					restoreTables(db, tableIds);

					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
				db.beginTransaction();
				try {
					deleteOldTables(db);
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
				// SQLite refuses VACUUM inside an open transaction, so it runs only after all
				// three transactions above have ended.
				db.execSQL("VACUUM");
			} catch (SQLException e) {
				logException(e);
				return false;
			}

			return true;
		}
	}

	public Map<String, Boolean> validateRowMoveOrCopy(String sourceName, String destinationName, String password, boolean strict) {
		synchronized (lock) {
			try {
				SQLiteDatabase db = getHelper().getWritableDatabase();
				TableInfo source = getTable(db, sourceName, password);
				if (source.id == -1) {
					return null;
				}
				TableInfo dest = getTable(db, destinationName, password);
				if (dest.id == -1) {
					return null;
				}
				// Both directions are checked so that a protected table and an unprotected one
				// never match. Two tables without digests pass.
				if (source.digest != null && !source.digest.equals(dest.digest)) {
					return null;
				}
				if (dest.digest != null && !dest.digest.equals(source.digest)) {
					return null;
				}
				if (strict && (dest.id == source.id)) {
					return null;
				}
				Map<Integer, Integer> columnMapping = getColumnMapping(source, dest);
				if (columnMapping == null) {
					return null;
				}
				// Keeps source column order and maps each source column name to whether it has a
				// destination column; columns without one would be dropped on a move or copy.
				Map<String, Boolean> result = new LinkedHashMap<String, Boolean>();
				for (ColumnInfo column : source.columns.values()) {
					Integer newColumnId = columnMapping.get(column.id);
					result.put(column.name, newColumnId != null);
				}
				return result;
			} catch (SQLException e) {
				logException(e);
				return null;
			}
		}
	}

	private void addSortColumn(SQLiteDatabase db, String sourceTable, String destTable, int num) {
		final StringBuilder buf = new StringBuilder("ALTER TABLE ");
		buf.append(sourceTable);
		buf.append(" ADD COLUMN sort");
		buf.append(num);
		buf.append(" INTEGER REFERENCES ");
		buf.append(destTable);
		buf.append("(column_id) ON DELETE SET NULL DEFERRABLE INITIALLY DEFERRED");
		final StringBuilder buf2 = new StringBuilder("ALTER TABLE ");
		buf2.append(sourceTable);
		buf2.append(" ADD COLUMN dir");
		buf2.append(num);
		buf2.append(" TINYINT");
		db.execSQL(buf.toString());
		db.execSQL(buf2.toString());
	}

	private void addSortField(SQLiteDatabase db, String sourceTable, String destTable, int num) {
		final StringBuilder buf = new StringBuilder("ALTER TABLE ");
		buf.append(sourceTable);
		buf.append(" ADD COLUMN sort");
		buf.append(num);
		buf.append(" INTEGER REFERENCES ");
		buf.append(destTable);
		buf.append("(field_id) ON DELETE SET NULL DEFERRABLE INITIALLY DEFERRED");
		final StringBuilder buf2 = new StringBuilder("ALTER TABLE ");
		buf2.append(sourceTable);
		buf2.append(" ADD COLUMN dir");
		buf2.append(num);
		buf2.append(" TINYINT");
		db.execSQL(buf.toString());
		db.execSQL(buf2.toString());
	}

	private void copyDataToNewTables(SQLiteDatabase db, Collection<Integer> tableIds) {
		for (Integer tableId : tableIds) {
			StringBuilder query = new StringBuilder("INSERT INTO n");
			StringBuilder select = new StringBuilder("SELECT id");
			query.append(tableId);
			// The id is copied along with the values, so row ids and the relationship values that
			// refer to them stay the same in the new tables.
			query.append(" (id");
			Collection<ColumnInfo> copyColumns = getColumns(db, tableId, null);
			for (ColumnInfo column : copyColumns) {
				query.append(", ");
				query.append("c");
				query.append(column.id);
				select.append(", ");
				select.append("c");
				select.append(column.id);
			}
			query.append(')');
			select.append(" FROM t");
			select.append(tableId);
			db.execSQL(query.toString() + " " + select);
		}
	}

	private boolean copyRow(SQLiteDatabase db, TableInfo source, int rowId, TableInfo dest) {
		Map<Integer, Integer> columnMapping = getColumnMapping(source, dest);
		if (columnMapping == null) {
			return false;
		}
		StringBuilder insert = new StringBuilder("INSERT INTO t");
		insert.append(dest.id);
		insert.append(" (");
		boolean first = true;
		// The column list here and the SELECT list below come from two loops with the same skip
		// rule over the same map, so their positions line up.
		for (ColumnInfo column : source.columns.values()) {
			Integer newColumnId = columnMapping.get(column.id);
			if (newColumnId == null) {
				continue;
			}
			if (first) {
				first = false;
			} else {
				insert.append(", ");
			}
			insert.append("c");
			insert.append(newColumnId);
		}
		insert.append(") SELECT ");
		first = true;
		for (ColumnInfo column : source.columns.values()) {
			Integer newColumnId = columnMapping.get(column.id);
			if (newColumnId == null) {
				continue;
			}
			if (first) {
				first = false;
			} else {
				insert.append(", ");
			}
			// Each value is qualified by the column's own table number rather than source.id.
			insert.append("t");
			insert.append(column.table);
			insert.append(".c");
			insert.append(column.id);
		}
		insert.append(" FROM t");
		insert.append(source.id);
		insert.append(" WHERE t");
		insert.append(source.id);
		insert.append(".id = ?");
		db.execSQL(insert.toString(), new Object[] { rowId });
		return true;
	}

	private int copyRows(SQLiteDatabase db, TableInfo source, String filter, Collection<Integer> rows, TableInfo dest) {
		Map<Integer, Integer> columnMapping = getColumnMapping(source, dest);
		if (columnMapping == null) {
			return -1;
		}
		if (rows != null) {
			int count = 0;
			for (int rowId : rows) {
				if (copyRow(db, source, rowId, dest)) {
					++count;
				}
			}
			// Returns 1 if at least one listed row was copied and 0 if none were. When the columns
			// cannot be mapped, -1 is returned before any copy.
			return (count > 0) ? 1 : 0;
		}
		QueryData queryData = processQuery(source, filter, true);
		String query = queryData.query;
		Set<String> columns = queryData.extras;
		StringBuilder insert = new StringBuilder("INSERT INTO t");
		insert.append(dest.id);
		insert.append(" (");
		boolean first = true;
		for (ColumnInfo column : source.columns.values()) {
			Integer newColumnId = columnMapping.get(column.id);
			if (newColumnId == null) {
				continue;
			}
			if (first) {
				first = false;
			} else {
				insert.append(", ");
			}
			insert.append("c");
			insert.append(newColumnId);
		}
		insert.append(") SELECT ");
		first = true;
		// relationship columns to join when filtering, mapped to their related table
		Map<Integer, Integer> rels = new LinkedHashMap<Integer, Integer>(source.columns.size());
		for (ColumnInfo column : source.columns.values()) {
			// Joins are needed only to search the related table's display column, so without a
			// filter no relationship column is joined.
			if (query != null && column.type == DataType.RELATIONSHIP) {
				rels.put(column.id, column.relTable);
			}
			Integer newColumnId = columnMapping.get(column.id);
			if (newColumnId == null) {
				continue;
			}
			if (first) {
				first = false;
			} else {
				insert.append(", ");
			}
			insert.append("t");
			insert.append(column.table);
			insert.append(".c");
			insert.append(column.id);
		}
		insert.append(" FROM t");
		insert.append(source.id);
		int rel = 1;
		// Join aliases are numbered j1, j2, ... in the order relationship columns appear in
		// source.columns. The WHERE loop below counts relationship columns the same way, skipped
		// ones included, so both loops must see them in the same order.
		for (Map.Entry<Integer, Integer> entry : rels.entrySet()) {
			insert.append(" LEFT OUTER JOIN t");
			insert.append(entry.getValue());
			insert.append(" j");
			insert.append(rel);
			insert.append(" ON t");
			insert.append(source.id);
			insert.append(".c");
			insert.append(entry.getKey());
			insert.append(" = j");
			insert.append(rel);
			insert.append(".id");
			++rel;
		}
		Collection<String> args = new ArrayList<String>(source.columns.size());
		if (query != null) {
			@SuppressWarnings("all")
			List<ColumnInfo> all = getSearcheableColumns(source.columns.values());
			if (all.isEmpty()) {
				// No column can be searched, so nothing is inserted and 0 is returned, the same as
				// copying no rows.
				return 0;
			}
			insert.append(" WHERE ");
			first = true;
			rel = 1;
			for (ColumnInfo column : all) {
				if (columns != null && !columns.contains(column.name)) {
					// Still advances the alias counter for a skipped relationship column, so later
					// jN references keep pointing at the right join.
					if (column.type == DataType.RELATIONSHIP) {
						++rel;
					}
					continue;
				}
				if (column.type == DataType.RELATIONSHIP) {
					if (first) {
						first = false;
					} else {
						insert.append(" OR ");
					}
					insert.append("j");
					insert.append(rel);
					insert.append(".c");
					insert.append(column.relId);
					// Searches the related row's column relId through its join alias, not the
					// stored row id. '.' is the LIKE escape character, and each OR term binds the
					// same query string once.
					insert.append(" LIKE ? ESCAPE '.'");
					args.add(query);
					++rel;
					continue;
				}
				if (first) {
					first = false;
				} else {
					insert.append(" OR ");
				}
				insert.append("t");
				insert.append(column.table);
				insert.append(".c");
				insert.append(column.id);
				insert.append(" LIKE ? ESCAPE '.'");
				args.add(query);
			}
		}
		db.execSQL(insert.toString(), args.toArray(new String[args.size()]));
		return 1;
	}

	private int copyRows(SQLiteDatabase db, ViewInfo source, String filter, TableInfo dest) {
		Map<Integer, Integer> columnMapping = getColumnMapping(source, dest);
		if (columnMapping == null) {
			return -1;
		}
		QueryData queryData = processQuery(source, filter, true);
		String query = queryData.query;
		Set<String> columns = queryData.extras;
		StringBuilder insert = new StringBuilder("INSERT INTO t");
		insert.append(dest.id);
		insert.append(" (");
		boolean first = true;
		for (FieldInfo field : source.fields.values()) {
			Integer newColumnId = columnMapping.get(field.id);
			if (newColumnId == null) {
				continue;
			}
			if (first) {
				first = false;
			} else {
				insert.append(", ");
			}
			insert.append("c");
			insert.append(newColumnId);
		}
		insert.append(") SELECT ");
		first = true;
		for (FieldInfo field : source.fields.values()) {
			Integer newColumnId = columnMapping.get(field.id);
			if (newColumnId == null) {
				continue;
			}
			if (first) {
				first = false;
			} else {
				insert.append(", ");
			}
			insert.append("v");
			insert.append(field.view);
			insert.append(".f");
			insert.append(field.id);
		}
		insert.append(" FROM v");
		insert.append(source.id);
		Collection<String> args = new ArrayList<String>(source.fields.size());
		if (query != null) {
			@SuppressWarnings("all")
			List<FieldInfo> all = getSearcheableFields(source.fields.values());
			if (all.isEmpty()) {
				return 0;
			}
			insert.append(" WHERE ");
			first = true;
			for (FieldInfo field : all) {
				if (columns != null && !columns.contains(field.name)) {
					continue;
				}
				if (first) {
					first = false;
				} else {
					insert.append(" OR ");
				}
				insert.append("v");
				insert.append(field.view);
				insert.append(".f");
				insert.append(field.id);
				insert.append(" LIKE ? ESCAPE '.'");
				args.add(query);
			}
		}
		db.execSQL(insert.toString(), args.toArray(new String[args.size()]));
		return 1;
	}

	private int createColumn(SQLiteDatabase db, int tableId, String name, int relTableId, int relId, String password) {
		int columnId = getColumnId(db, tableId, name, null);
		if (columnId != -1) {
			return -1;
		}
		ContentValues values = new ContentValues();
		values.put("table_id", tableId);
		values.put("name", (password != null) ? EncryptionUtil.encrypt(name, password) : name);
		values.put("type", DataType.RELATIONSHIP.name());
		// Integer.MAX_VALUE puts the new column after all existing ones.
		values.put("pos", Integer.MAX_VALUE);
		values.put("rel", relId);
		// The metadata row id becomes the physical column name c<id>, so the metadata insert must
		// come before the ALTER TABLE.
		columnId = (int) db.insert("columns_metadata", null, values);
		final StringBuilder buf = new StringBuilder("ALTER TABLE ");
		buf.append("t");
		buf.append(tableId);
		buf.append(" ADD COLUMN ");
		buf.append("c");
		buf.append(columnId);
		buf.append(" INTEGER REFERENCES ");
		buf.append("t");
		buf.append(relTableId);
		// Deleting the related row clears this link instead of deleting the row. The check is
		// deferred to commit.
		buf.append("(id) ON DELETE SET NULL DEFERRABLE INITIALLY DEFERRED");
		db.execSQL(buf.toString());
		return columnId;
	}

	private int createColumn(SQLiteDatabase db, int tableId, String name, DataType type, String password) {
		int columnId = getColumnId(db, tableId, name, password);
		if (columnId != -1) {
			return -1;
		}
		ContentValues values = new ContentValues();
		values.put("table_id", tableId);
		values.put("name", (password != null) ? EncryptionUtil.encrypt(name, password) : name);
		values.put("type", type.name());
		values.put("pos", Integer.MAX_VALUE);
		columnId = (int) db.insert("columns_metadata", null, values);
		db.execSQL("ALTER TABLE t" + tableId + " ADD COLUMN c" + columnId + " " + getDBType(type));
		return columnId;
	}

	private int createField(SQLiteDatabase db, int viewId, String name, DataType type) {
		int fieldId = getFieldId(db, viewId, name);
		if (fieldId != -1) {
			return -1;
		}
		ContentValues values = new ContentValues();
		values.put("view_id", viewId);
		values.put("name", name);
		values.put("type", type.name());
		values.put("pos", Integer.MAX_VALUE);
		fieldId = (int) db.insert("fields_metadata", null, values);
		// The view has a fixed column list, so it is dropped and rebuilt to expose the new field
		// as f<id>.
		deleteView(db, viewId);
		createView(db, viewId);
		return fieldId;
	}

	/**
	 * Table names are parameters, so the same schema can be created under new names when the
	 * metadata is rebuilt.
	 */
	private void createMetaDataTables(SQLiteDatabase db, String tablesTable, String columnsTable, String viewsTable, String fieldsTable, String tableNamesTable) {
		db.execSQL("CREATE TABLE " + tablesTable + " (table_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, pass TEXT, table_page INTEGER, form_page INTEGER, options INTEGER, ver INTEGER, view TEXT)");
		db.execSQL("CREATE TABLE " + columnsTable + " (column_id INTEGER PRIMARY KEY AUTOINCREMENT, table_id INTEGER REFERENCES " + tablesTable + "(table_id) ON DELETE CASCADE DEFERRABLE INITIALLY DEFERRED, name TEXT, type TEXT, pos UNSIGNED INTEGER, rel INTEGER REFERENCES " + columnsTable + "(column_id) ON DELETE CASCADE DEFERRABLE INITIALLY DEFERRED)");
		db.execSQL("CREATE TABLE " + viewsTable + " (view_id INTEGER PRIMARY KEY AUTOINCREMENT, table_id INTEGER REFERENCES " + tablesTable + "(table_id) ON DELETE CASCADE DEFERRABLE INITIALLY DEFERRED, name TEXT,  table_page INTEGER, form_page INTEGER, options INTEGER, ver INTEGER, view TEXT)");
		db.execSQL("CREATE TABLE " + fieldsTable + " (field_id INTEGER PRIMARY KEY AUTOINCREMENT, view_id INTEGER REFERENCES " + viewsTable + "(view_id) ON DELETE CASCADE DEFERRABLE INITIALLY DEFERRED, name TEXT, type TEXT, formula TEXT, pos UNSIGNED INTEGER)");
		// Five sort slots, sort1..sort5, each with a direction dirN. Deleting the sorted column or
		// field sets its slot to NULL.
		for (int i = 1; i <= 5; ++i) {
			addSortColumn(db, tablesTable, columnsTable, i);
		}
		for (int i = 1; i <= 5; ++i) {
			addSortField(db, viewsTable, fieldsTable, i);
		}
		db.execSQL("CREATE TABLE " + tableNamesTable + " (table_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT)");
	}

	private boolean createMissingColumns(SQLiteDatabase db, TableInfo source, TableInfo dest) {
		Collection<ColumnInfo> missingColumns = getMissingColumns(source, dest);
		if (missingColumns.isEmpty()) {
			return true;
		}
		// Stops at the first column that cannot be created. Columns added before that are not
		// removed here.
		for (ColumnInfo column : missingColumns) {
			if (column.type == DataType.RELATIONSHIP) {
				int newColumnId = createColumn(db, dest.id, column.name, column.relTable, column.relId, null);
				if (newColumnId == -1) {
					return false;
				}
			} else {
				int newColumnId = createColumn(db, dest.id, column.name, column.type, null);
				if (newColumnId == -1) {
					return false;
				}
			}
		}
		return true;
	}

	private boolean createMissingColumns(SQLiteDatabase db, ViewInfo source, TableInfo dest) {
		Collection<FieldInfo> missingColumns = getMissingColumns(source, dest);
		if (missingColumns.isEmpty()) {
			return true;
		}
		for (FieldInfo field : missingColumns) {
			int newColumnId = createColumn(db, dest.id, field.name, field.type, null);
			if (newColumnId == -1) {
				return false;
			}
		}
		return true;
	}

	private void createNewColumns(SQLiteDatabase db, Collection<Integer> tableIds) {
		for (Integer tableId : tableIds) {
			Collection<ColumnInfo> columns = getColumns(db, tableId, null);
			for (ColumnInfo column : columns) {
				DataType type = column.type;
				if (type == DataType.RELATIONSHIP) {
					continue;
				}
				db.execSQL("ALTER TABLE n" + tableId + " ADD COLUMN c" + column.id + " " + getDBType(type));
			}
		}
		// relationship columns are added once all new tables have their plain columns
		for (Integer tableId : tableIds) {
			Collection<ColumnInfo> columns = getColumns(db, tableId, null);
			for (ColumnInfo column : columns) {
				if (column.type != DataType.RELATIONSHIP) {
					continue;
				}
				int relTableId = column.relTable;
				if (relTableId == -1) {
					continue;
				}
				final StringBuilder buf = new StringBuilder("ALTER TABLE n");
				buf.append(tableId);
				buf.append(" ADD COLUMN c");
				buf.append(column.id);
				buf.append(" INTEGER REFERENCES n");
				buf.append(relTableId);
				buf.append("(id) ON DELETE SET NULL DEFERRABLE INITIALLY DEFERRED");
				db.execSQL(buf.toString());
			}
		}
	}

	private void createNewTables(SQLiteDatabase db, Collection<Integer> tableIds) {
		for (Integer tableId : tableIds) {
			db.execSQL("CREATE TABLE n" + tableId + " (id INTEGER PRIMARY KEY AUTOINCREMENT)");
		}
	}

	private int createRow(SQLiteDatabase db, int tableId, int columnId, int rowId) {
		if (columnId == -1) {
			return -1;
		}
		ContentValues cv = new ContentValues();
		if (rowId != -1) {
			cv.put("id", rowId);
		}
		// The named column lets SQLite insert a row with all values NULL when cv is empty. A rowId
		// of -1 lets AUTOINCREMENT pick the id.
		return (int) db.insert("t" + tableId, "c" + columnId, cv);
	}

	private int createRow(SQLiteDatabase db, TableInfo table, Date initialDate, String password) {
		ContentValues cv = new ContentValues();
		DateTimeHelper helper = getDateTimeHelper();
		int firstColumn = -1;
		for (ColumnInfo column : table.columns.values()) {
			if (firstColumn == -1) {
				firstColumn = column.id;
			}
			// Without an initial date, the loop only records the first column id.
			if (initialDate == null) {
				continue;
			}
			if (column.type == DataType.DATE) {
				String rawDate = helper.getDateRaw(helper.getDateInfo(initialDate));
				// Date, time and date-time columns get the initial value, encrypted when a
				// password is given. All other columns stay NULL.
				cv.put("c" + column.id, (password != null) ? EncryptionUtil.encrypt(rawDate, password) : rawDate);
			} else if (column.type == DataType.TIME) {
				String rawTime = helper.getTimeRaw(helper.getTimeInfo(initialDate));
				cv.put("c" + column.id, (password != null) ? EncryptionUtil.encrypt(rawTime, password) : rawTime);
			} else if (column.type == DataType.DATE_TIME) {
				String rawDateTime = helper.getDateTimeRaw(helper.getDateTimeInfo(initialDate));
				cv.put("c" + column.id, (password != null) ? EncryptionUtil.encrypt(rawDateTime, password) : rawDateTime);
			}
		}
		if (firstColumn == -1) {
			// no columns
			return -1;
		}
		// firstColumn lets SQLite insert a row even when no date column was filled.
		int rowId = (int) db.insert("t" + table.id, "c" + firstColumn, cv);
		return rowId;
	}

	private boolean createTable(SQLiteDatabase db, String name, String password) {
		// A name already used by a table or a view is rejected.
		int tableId = getTableId(db, name);
		if (tableId != -1) {
			return false;
		}
		int viewId = getViewId(db, name);
		if (viewId != -1) {
			return false;
		}
		ContentValues values = new ContentValues();
		values.put("name", name);
		if (password != null) {
			// Only a digest of the password is stored, never the password itself.
			values.put("pass", EncryptionUtil.getDigest(password));
		}
		// New tables start at the latest version, so upgradeTable finds nothing to do for them.
		values.put("ver", Integer.valueOf(26));
		tableId = (int) db.insert("tables_metadata", null, values);
		db.execSQL("CREATE TABLE t" + tableId + " (id INTEGER PRIMARY KEY AUTOINCREMENT)");
		return true;
	}

	private boolean createView(SQLiteDatabase db, int viewId) {
		ViewInfo view = getView(db, viewId);
		final StringBuilder buf = new StringBuilder("CREATE VIEW v" + viewId + " AS SELECT ");
		// A SELECT needs at least one column, so an empty view selects one NULL and returns no
		// rows.
		if (view.fields.isEmpty()) {
			buf.append("NULL FROM t" + view.tableId + " LIMIT 0");
		} else {
			boolean first = true;
			for (FieldInfo field : view.fields.values()) {
				if (first) {
					first = false;
				} else {
					buf.append(", ");
				}
				// Every field is exposed as a NULL placeholder named f<id>.
				buf.append("NULL AS f" + field.id);
			}
			buf.append(" FROM t" + view.tableId);
		}
		db.execSQL(buf.toString());
		return true;
	}

}
