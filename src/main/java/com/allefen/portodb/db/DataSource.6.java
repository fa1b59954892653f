package com.allefen.portodb.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.allefen.lib.util.EncryptionUtil;
import com.allefen.lib.util.ImageUtil;
import com.allefen.portodb.PortoDbApplication;
import com.allefen.portodb.R;
import com.allefen.portodb.util.DateTimeHelper;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class DataSource {

	private final PortoDbApplication app;

	private final Object lock = new Object();

	/**
	 * The path of the PortoDb database file.
	 */
	private final String databaseFilePath;

	private SQLiteOpenHelper helper = null;

	private boolean createView(SQLiteDatabase database, String view, String table) {
		// A view name must not clash with an existing view or table name.
		if (getViewId(database, view) != -1)
			return false;
		if (getTableId(database, view) != -1)
			return false;
		int tableId = getTableId(database, table);
		if (tableId == -1)
			return false;
		ContentValues values = new ContentValues();
		values.put("name", view);
		values.put("table_id", Integer.valueOf(tableId));
		values.put("ver", Integer.valueOf(26));
		// The row id of the new metadata row becomes the view id.
		tableId = (int) database.insert("views_metadata", null, values);
		return createView(database, tableId);
	}

	private void deleteColumn(SQLiteDatabase database, int tableId, int columnId,
			boolean clearValues, boolean reorder) {
		// Only the values are cleared; the physical column c<id> stays in t<tableId>.
		if (clearValues) {
			ContentValues values = new ContentValues();
			values.putNull("c" + columnId);
			database.update("t" + tableId, values, null, null);
		}
		// Columns whose rel points at this one are deleted too, each in its own table, with values
		// cleared and positions renumbered. Keys are column ids and values are table ids.
		for (Map.Entry<Integer, Integer> entry : getRelatedColumns(database, columnId).entrySet())
			deleteColumn(database, entry.getValue().intValue(),
					entry.getKey().intValue(), true, true);
		database.delete("columns_metadata", "column_id = ?", new String[] { Integer
				.toString(columnId) });
		if (reorder)
			reorderColumns(database, tableId, getColumns(database, tableId, null));
	}

	private void deleteField(SQLiteDatabase database, int viewId, int fieldId, boolean reorder) {
		database.delete("fields_metadata", "field_id = ?", new String[] { Integer
				.toString(fieldId) });
		if (reorder)
			reorderFields(database, viewId, getFields(database, viewId));
		// The view is dropped and rebuilt so that it reflects only the remaining fields.
		deleteView(database, viewId);
		createView(database, viewId);
	}

	private void deleteOldTables(SQLiteDatabase database) {
		Cursor cursor = database.rawQuery("SELECT table_id FROM old_tables", null);
		try {
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					// Every o<id> table listed in old_tables is dropped, then the list is emptied.
					database.execSQL("DROP TABLE o" + cursor.getInt(0));
					cursor.moveToNext();
				}
			}
		} finally {
			cursor.close();
		}
		database.delete("old_tables", null, null);
	}

	private boolean deleteRow(SQLiteDatabase database, int table, int id) {
		database.delete("t" + table, "id = ?", new String[] { Integer
				.toString(id) });
		return true;
	}

	/**
	 * Returns 1 or 0 as a flag, not a row count. With neither formula nor ids, every row is
	 * deleted and 1 is returned even if the table was empty.
	 */
	private int deleteRows(SQLiteDatabase database, TableInfo table,
			String formula, Collection<Integer> rows) {
		if (formula == null) {
			if (rows == null) {
				database.delete("t" + table.id, null, null);
				return 1;
			}
			int count = 0;
			for (int id : rows)
				count += database.delete("t" + table.id, "id = ?",
						new String[] { Integer.toString(id) });
			return (count > 0) ? 1 : 0;
		}
		// The first column of the matching rows is taken as the row id.
		Cursor cursor = getTableData(database, table, null, formula, null, false);
		try {
			if (cursor.getCount() == 0)
				return 0;
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				database.delete("t" + table.id, "id = ?",
						new String[] { Integer.toString(cursor.getInt(0)) });
				cursor.moveToNext();
			}
		} finally {
			cursor.close();
		}
		return 1;
	}

	private void deleteView(SQLiteDatabase database, int viewId) {
		database.execSQL("DROP VIEW v" + viewId);
	}

	private void dropNewTables(SQLiteDatabase database, Collection<Integer> tables) {
		for (int table : tables)
			database.execSQL("DROP TABLE IF EXISTS n" + table);
	}

	private boolean execSQL(SQLiteDatabase database, String sql) {
		try {
			database.execSQL(sql);
			return true;
		} catch (SQLException exc) {
			return false;
		}
	}

	private boolean fixTables(SQLiteDatabase database) {
		// Each ALTER throws when the column already exists and execSQL turns that into false, so
		// update ends up true only if something was actually added or changed.
		boolean update = execSQL(database,
				"ALTER TABLE tables_metadata ADD COLUMN table_id INTEGER PRIMARY KEY AUTOINCREMENT");
		if (execSQL(database, "ALTER TABLE tables_metadata ADD COLUMN name TEXT"))
			update = true;
		if (execSQL(database, "ALTER TABLE tables_metadata ADD COLUMN pass TEXT"))
			update = true;
		if (execSQL(database, "ALTER TABLE tables_metadata ADD COLUMN table_page INTEGER"))
			update = true;
		if (execSQL(database, "ALTER TABLE tables_metadata ADD COLUMN form_page INTEGER"))
			update = true;
		if (execSQL(database, "ALTER TABLE tables_metadata ADD COLUMN options INTEGER"))
			update = true;
		if (execSQL(database, "ALTER TABLE tables_metadata ADD COLUMN ver INTEGER"))
			update = true;
		if (execSQL(database, "ALTER TABLE tables_metadata ADD COLUMN view TEXT"))
			update = true;
		if (execSQL(database,
				"ALTER TABLE columns_metadata ADD COLUMN column_id INTEGER PRIMARY KEY AUTOINCREMENT"))
			update = true;
		if (execSQL(database,
				"ALTER TABLE columns_metadata ADD COLUMN table_id INTEGER REFERENCES tables_metadata(table_id) ON DELETE CASCADE DEFERRABLE INITIALLY DEFERRED"))
			update = true;
		if (execSQL(database, "ALTER TABLE columns_metadata ADD COLUMN name TEXT"))
			update = true;
		if (execSQL(database, "ALTER TABLE columns_metadata ADD COLUMN type TEXT"))
			update = true;
		if (execSQL(database, "ALTER TABLE columns_metadata ADD COLUMN pos UNSIGNED INTEGER"))
			update = true;
		if (execSQL(database,
				"ALTER TABLE columns_metadata ADD COLUMN rel INTEGER REFERENCES columns_metadata(column_id) ON DELETE CASCADE DEFERRABLE INITIALLY DEFERRED"))
			update = true;
		// Counts as an update only when all sort columns could be added; stops at the first failure
		try {
			for (int sort = 1; sort <= 5; ++sort)
				addSortColumn(database, "tables_metadata", "columns_metadata", sort);
			update = true;
		} catch (SQLException exc) {
		}
		if (execSQL(database,
				"ALTER TABLE views_metadata ADD COLUMN view_id INTEGER PRIMARY KEY AUTOINCREMENT"))
			update = true;
		if (execSQL(database,
				"ALTER TABLE views_metadata ADD COLUMN table_id INTEGER REFERENCES tables_metadata(table_id) ON DELETE CASCADE DEFERRABLE INITIALLY DEFERRED"))
			update = true;
		if (execSQL(database, "ALTER TABLE views_metadata ADD COLUMN name TEXT"))
			update = true;
		if (execSQL(database, "ALTER TABLE views_metadata ADD COLUMN table_page INTEGER"))
			update = true;
		if (execSQL(database, "ALTER TABLE views_metadata ADD COLUMN form_page INTEGER"))
			update = true;
		if (execSQL(database, "ALTER TABLE views_metadata ADD COLUMN options INTEGER"))
			update = true;
		if (execSQL(database, "ALTER TABLE views_metadata ADD COLUMN ver INTEGER"))
			update = true;
		if (execSQL(database, "ALTER TABLE views_metadata ADD COLUMN view TEXT"))
			update = true;
		if (execSQL(database,
				"ALTER TABLE fields_metadata ADD COLUMN field_id INTEGER PRIMARY KEY AUTOINCREMENT"))
			update = true;
		if (execSQL(database,
				"ALTER TABLE fields_metadata ADD COLUMN view_id INTEGER REFERENCES views_metadata(view_id) ON DELETE CASCADE DEFERRABLE INITIALLY DEFERRED"))
			update = true;
		if (execSQL(database, "ALTER TABLE fields_metadata ADD COLUMN name TEXT"))
			update = true;
		if (execSQL(database, "ALTER TABLE fields_metadata ADD COLUMN type TEXT"))
			update = true;
		if (execSQL(database, "ALTER TABLE fields_metadata ADD COLUMN formula TEXT"))
			update = true;
		if (execSQL(database, "ALTER TABLE fields_metadata ADD COLUMN pos UNSIGNED INTEGER"))
			update = true;
		// Counts as an update only when all sort fields could be added; stops at the first failure
		try {
			for (int sort = 1; sort <= 5; ++sort)
				addSortField(database, "views_metadata", "fields_metadata", sort);
			update = true;
		} catch (SQLException exc) {
		}
		if (execSQL(database,
				"CREATE TABLE old_tables (table_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT)"))
			update = true;
		try {
			// Version 26 is the same number the helper is opened with and that new views are
			// stamped with; these must stay in step.
			if (database.getVersion() != 26) {
				database.setVersion(26);
				update = true;
			}
		} catch (SQLException exc) {
		}
		return update;
	}

	private ColumnInfo getColumn(SQLiteDatabase database, int columnId, String password) {
		int tableId = getTableId(database, columnId);
		if (tableId == -1)
			return null;
		Cursor cursor = database.rawQuery("SELECT column_id, name, type, rel FROM columns_metadata"
				+ " WHERE table_id = ? ORDER BY pos ASC, column_id ASC",
				new String[] { Integer.toString(tableId) });
		try {
			int count = cursor.getCount();
			if (count > 0) {
				cursor.moveToFirst();
				// Position counts every preceding row, including those with an unknown type.
				int position = 1;
				while (!cursor.isAfterLast()) {
					if (columnId == cursor.getInt(0)) {
						String column = (password == null) ? cursor.getString(1) : EncryptionUtil
								.decrypt(cursor.getString(1), password);
						DataType type = DataType.getValueOf(cursor.getString(2));
						if (type == null) {
							cursor.moveToNext();
							continue;
						}
						return new ColumnInfo(tableId, columnId, column, type, position, count);
					}
					position++;
					cursor.moveToNext();
				}
			}
		} finally {
			cursor.close();
		}
		return null;
	}

	private int getColumnCount(SQLiteDatabase database, int tableId) {
		Cursor cursor = database.rawQuery("SELECT COUNT(*) FROM columns_metadata WHERE table_id = ?",
				new String[] { Integer.toString(tableId) });
		try {
			cursor.moveToFirst();
			if (cursor.isAfterLast())
				return 0;
			return cursor.getInt(0);
		} finally {
			cursor.close();
		}
	}

	private int getColumnId(SQLiteDatabase database, int tableId, String name, String password) {
		// The name is encrypted before comparing, so a match needs encrypt to give the same text
		// for the same name and password. Returns -1 when there is no match or more than one.
		Cursor cursor = database.rawQuery("SELECT column_id FROM columns_metadata"
				+ " WHERE table_id = ? AND name = ?", new String[] {
				Integer.toString(tableId), (password != null) ? EncryptionUtil.encrypt(name, password) : name });
		try {
			if (cursor.getCount() != 1)
				return -1;
			cursor.moveToFirst();
			return cursor.getInt(0);
		} finally {
			cursor.close();
		}
	}

	private Map<Integer, Integer> getColumnMapping(TableInfo oldTable, TableInfo newTable) {
		Map<Integer, Integer> map = new LinkedHashMap<Integer, Integer>();
		boolean noMatch = true;
		for (ColumnInfo oldColumn : oldTable.columns.values()) {
			// Relationships of a table to itself are not carried over to another table
			if ((oldColumn.type == DataType.RELATIONSHIP) && (oldColumn.relTable == oldColumn.table)
					&& (oldTable.id != newTable.id))
				continue;
			for (ColumnInfo newColumn : newTable.columns.values()) {
				if (!oldColumn.name.equals(newColumn.name) || !oldColumn.type.equals(newColumn.type)
						|| ((oldColumn.type == DataType.RELATIONSHIP)
								&& (oldColumn.relTable != newColumn.relTable))) {
					// An old column is set to null for each new column it fails to match and
					// overwritten on the first match; the result is null when no old column
					// matched anything.
					map.put(oldColumn.id, null);
					continue;
				}
				noMatch = false;
				map.put(oldColumn.id, newColumn.id);
				break;
			}
		}
		return noMatch ? null : map;
	}

	private Map<Integer, Integer> getColumnMapping(ViewInfo view, TableInfo table) {
		Map<Integer, Integer> map = new LinkedHashMap<Integer, Integer>();
		boolean noMatch = true;
		for (FieldInfo field : view.fields.values()) {
			for (ColumnInfo column : table.columns.values()) {
				if (field.name.equals(column.name) && field.type.equals(column.type)) {
					noMatch = false;
					map.put(field.id, column.id);
					break;
				}
				// A field is set to null for each column it fails to match and overwritten once a
				// column matches, so it keeps null only when no column fits. The whole result is
				// null when no field matched at all.
				map.put(field.id, null);
			}
		}
		return noMatch ? null : map;
	}

	private Collection<ColumnInfo> getColumns(SQLiteDatabase database, int tableId, String password) {
		Cursor cursor = database.rawQuery("SELECT column_id, name, type, rel FROM columns_metadata"
				+ " WHERE table_id = ? ORDER BY pos ASC, column_id ASC",
				new String[] { Integer.toString(tableId) });
		try {
			int count = cursor.getCount();
			if (count <= 0)
				return Collections.emptyList();
			Collection<ColumnInfo> columns = new ArrayList<ColumnInfo>(count);
			cursor.moveToFirst();
			int position = 1;
			while (!cursor.isAfterLast()) {
				int columnId = cursor.getInt(0);
				String name = (password == null) ? cursor.getString(1) : EncryptionUtil
						.decrypt(cursor.getString(1), password);
				// Rows with an unknown type are skipped without advancing position, yet count
				// still includes them.
				DataType type = DataType.getValueOf(cursor.getString(2));
				if (type == null) {
					cursor.moveToNext();
					continue;
				}
				// A column with rel set becomes a relationship to the column it points at. If that
				// column cannot be resolved, the row is dropped but position still advances.
				if (cursor.isNull(3))
					columns.add(new ColumnInfo(tableId, columnId, name, type, position,
						count));
				else {
					// The related column is read without a password, so its name is the stored
					// value.
					ColumnInfo relColumn = getColumn(database, cursor.getInt(3), null);
					if (relColumn != null)
						columns.add(new ColumnInfo(tableId, columnId, name, position, count, relColumn.table,
							relColumn.id, relColumn.type, getTableDigest(database, relColumn.table)));
				}
				position++;
				cursor.moveToNext();
			}
			return columns;
		} finally {
			cursor.close();
		}
	}

	private DateTimeHelper getDateTimeHelper() {
		return app.getDateTimeHelper();
	}

	private String getDBType(DataType type) {
		switch (type) {
		case TEXT:
			return "TEXT";
		case INTEGER:
			return "BIGINT";
		case REAL:
			return "DOUBLE";
		case BOOLEAN:
			return "TINYINT";
		case DATE:
			return "TEXT";
		case TIME:
			return "TEXT";
		case DATE_TIME:
			return "TEXT";
		case PHONE:
			return "TEXT";
		case ADDRESS:
			return "TEXT";
		case URL:
			return "TEXT";
		case EMAIL:
			return "TEXT";
		case LOCATION:
			return "TEXT";
		case IMAGE:
			return "BLOB";
		// Relationship columns have no storage type of their own here; callers must handle them
		// before asking.
		case RELATIONSHIP:
			throw new IllegalStateException();
		}
		throw new IllegalStateException();
	}

	private int getFieldId(SQLiteDatabase database, int viewId, String name) {
		Cursor cursor = database.rawQuery("SELECT field_id FROM fields_metadata"
				+ " WHERE view_id = ? AND name = ?", new String[] {
				Integer.toString(viewId), name });
		try {
			if (cursor.getCount() != 1)
				return -1;
			cursor.moveToFirst();
			return cursor.getInt(0);
		} finally {
			cursor.close();
		}
	}

	private Collection<FieldInfo> getFields(SQLiteDatabase database, int viewId) {
		Cursor cursor = database.rawQuery("SELECT field_id, name, type, formula FROM fields_metadata"
				+ " WHERE view_id = ? ORDER BY pos ASC, field_id ASC",
				new String[] { Integer.toString(viewId) });
		try {
			int count = cursor.getCount();
			if (count <= 0)
				return Collections.emptyList();
			Collection<FieldInfo> fields = new ArrayList<FieldInfo>(count);
			cursor.moveToFirst();
			int position = 1;
			while (!cursor.isAfterLast()) {
				int fieldId = cursor.getInt(0);
				String name = cursor.getString(1);
				DataType type = DataType.getValueOf(cursor.getString(2));
				if (type == null) {
					cursor.moveToNext();
					continue;
				}
				String formula;
				if (cursor.isNull(3))
					formula = null;
				else
					formula = ((formula = cursor.getString(3)).trim().length() == 0) ? null
							: formula;
				fields.add(new FieldInfo(viewId, fieldId, name, type, formula, position,
						count));
				position++;
				cursor.moveToNext();
			}
			return fields;
		} finally {
			cursor.close();
		}
	}

	private int getFirstColumnId(SQLiteDatabase database, int tableId) {
		// An aggregate without GROUP BY always returns one row, so -1 is not returned for a table
		// without columns.
		Cursor cursor = database.rawQuery("SELECT MIN(COLUMN_ID) FROM columns_metadata WHERE table_id = ?",
				new String[] { Integer.toString(tableId) });
		try {
			if (cursor.getCount() != 1)
				return -1;
			cursor.moveToFirst();
			return cursor.getInt(0);
		} finally {
			cursor.close();
		}
	}

	/**
	 * The helper is created lazily under the lock; without a file path it throws instead.
	 */
	private SQLiteOpenHelper getHelper() {
		synchronized (lock) {
			if (helper == null) {
				if (databaseFilePath == null)
					throw new SQLException(getString(R.string.database_error));
				helper = new SQLiteOpenHelper(app, databaseFilePath, null, 26) {
					@Override
					public void onCreate(SQLiteDatabase database) {
						synchronized (lock) {
							try {
								database.beginTransaction();
								try {
									createMetaDataTables(database, "tables_metadata",
											"columns_metadata", "views_metadata", "fields_metadata",
											"old_tables");
									database.setTransactionSuccessful();
								} finally {
									database.endTransaction();
								}
							} catch (SQLException exc) {
								logException(exc);
							}
						}
					}

					@Override
					public void onOpen(SQLiteDatabase database) {
						synchronized (lock) {
							try {
								super.onOpen(database);
								if (!database.isReadOnly()) {
									// Foreign keys must be switched on for each connection, or the
									// ON DELETE CASCADE links between the metadata tables do
									// nothing. A read-only database is skipped.
									database.execSQL("PRAGMA foreign_keys=ON;");
									database.execSQL("PRAGMA journal_mode=DELETE;");
								}
							} catch (SQLException exc) {
								logException(exc);
							}
						}
					}

					@Override
					public void onUpgrade(SQLiteDatabase database, int oldVersion,
							int newVersion) {
						synchronized (lock) {
							try {
								database.beginTransaction();
								try {
									// Steps are cumulative: an old version runs every later step
									// in ascending order, so a new step must be added after the
									// others.
									if (oldVersion < 2)
										upgradeDatabaseToVersion2(database);
									if (oldVersion < 3)
										upgradeDatabaseToVersion3(database);
									if (oldVersion < 5)
										upgradeDatabaseToVersion5(database);
									if (oldVersion < 6)
										upgradeDatabaseToVersion6(database);
									if (oldVersion < 7)
										upgradeDatabaseToVersion7(database);
									if (oldVersion < 14)
										upgradeDatabaseToVersion14(database);
									if (oldVersion < 15)
										upgradeDatabaseToVersion15(database);
									if (oldVersion < 17)
										upgradeDatabaseToVersion17(database);
									if (oldVersion < 19)
										upgradeDatabaseToVersion19(database);
									if (oldVersion < 20)
										upgradeDatabaseToVersion20(database);
									if (oldVersion < 21)
										upgradeDatabaseToVersion21(database);
									if (oldVersion < 24)
										upgradeDatabaseToVersion24(database);
									if (oldVersion < 25)
										upgradeDatabaseToVersion25(database);
									if (oldVersion < 26)
										upgradeDatabaseToVersion26(database);
									// The upgrade commits only when a step ran; any SQLException
									// rolls back every step together and is logged, not rethrown,
									// leaving the stored version unchanged.
									if (oldVersion < 26) {
										database.setVersion(26);
										database.setTransactionSuccessful();
									}
								} finally {
									database.endTransaction();
								}
							} catch (SQLException exc) {
								logException(exc);
							}
						}
					}
				};
			}
			return helper;
		}
	}

	private byte[] getImage(SQLiteDatabase database, int tableId, int id, int columnId, String password) {
		Cursor cursor = database.rawQuery("SELECT c" + columnId
				+ " FROM t" + tableId + " WHERE id = ?",
				new String[] { Integer.toString(id) });
		try {
			cursor.moveToFirst();
			if (cursor.isAfterLast())
				return null;
			// Without a password the image is a raw blob. With one it is encrypted text that is
			// decrypted and then decoded. Returns null when the row does not exist.
			return (password == null) ? cursor.getBlob(0) : ImageUtil.decode(EncryptionUtil
					.decrypt(cursor.getString(0), password));
		} finally {
			cursor.close();
		}
	}
}
