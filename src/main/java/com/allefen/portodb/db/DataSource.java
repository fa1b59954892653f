package com.allefen.portodb.db;

import android.content.ContentValues;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.allefen.lib.util.EncryptionUtil;
import com.allefen.portodb.PortoDbApplication;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Every public method holds the lock and runs in one transaction; any early return before
 * setTransactionSuccessful rolls back what was written.
 */
public class DataSource {
	/**
	 * Search text plus the extra names given on the following lines; extras is null when there are
	 * none, never an empty set.
	 */
	public static class QueryData {
		public final String query;
		public final Set<String> extras;
		public QueryData(String query, Set<String> extras) {
			this.query = query;
			this.extras = extras;
		}
	};
	/**
	 * Returned when there is no search text; both fields are null.
	 */
	private static final QueryData NULL_QUERY = new QueryData(null, null);
	private static final String CHECK = "X";
	private static final String HIDDEN = "-----";
	private static final String T = "t";
	private static final String V = "v";
	private static final String C = "c";
	private static final String F = "f";
	private static final String N = "n";
	private static final String J = "j";
	private static final String O = "o";
	private static final String ID = "id";
	private static final String NAME = "name";
	private static final String VIEW_ID = "view_id";
	private static final String FIELD_ID = "field_id";
	private static final String TABLE_ID = "table_id";
	private static final String COLUMN_ID = "column_id";
	private static final String POS = "pos";
	private static final String TYPE = "type";
	private static final String REL = "rel";
	private static final String PAGE = "page";
	private static final String OPTIONS = "options";
	private static final String SORT = "sort";
	private static final String DIR = "dir";
	private static final String TABLE_PAGE = "table_page";
	private static final String FORM_PAGE = "form_page";
	private static final String PASS = "pass";
	private static final String VER = "ver";
	private static final String FORMULA = "formula";
	private static final String VIEW = "view";
	private static final String TABLES_METADATA = "tables_metadata";
	private static final String COLUMNS_METADATA = "columns_metadata";
	private static final String VIEWS_METADATA = "views_metadata";
	private static final String FIELDS_METADATA = "fields_metadata";
	private static final String OLD_TABLES = "old_tables";
	private static final int MAX_SORT = 5;
	private static final int PAGE_SIZE = 50;
	private static final int DB_VERSION = 26;

	private final PortoDbApplication app;
	private final String databaseFilePath;
	private final Object lock = new Object();
	private SQLiteOpenHelper helper = null;

	public DataSource(PortoDbApplication app, String databaseFilePath) {
		this.app = app;
		this.databaseFilePath = databaseFilePath;
	}

	/**
	 * Flags are stored as "X" for true and as null for false.
	 */
	public static String getBooleanText(boolean bool) {
		return bool ? CHECK : null;
	}

	public static String getDigest(TableInfo table, String pwd) {
		return EncryptionUtil.getDigest(pwd);
	}

	/**
	 * Only the first line is the search text; each later line names an extra item. With a table, a
	 * line is kept only when it exactly equals one of its column names, and duplicates collapse in
	 * the set.
	 */
	public static QueryData processQuery(BaseTableInfo table, String queryText, boolean wildcard) {
		if (queryText == null)
			return NULL_QUERY;
		final String[] lines = queryText.split("\n");
		if (lines == null || lines.length == 0)
			return NULL_QUERY;
		final String firstLine = lines[0];
		if (firstLine == null)
			return NULL_QUERY;
		queryText = firstLine.trim();
		if (queryText.length() == 0)
			return NULL_QUERY;
		if (wildcard) {
			// The dot is the escape character, so existing dots are doubled first; doing it later
			// would double the escapes added for %, ? and _. Example: "a_b" becomes "a._b", then
			// "*a._b*", then "%a._b%".
			queryText = queryText.replace(".", "..").replace("%", ".%").replace("?", ".?").replace("_", "._");
			if (!queryText.startsWith("*")) {
				queryText = "*" + queryText;
			}
			if (!queryText.endsWith("*")) {
				queryText += "*";
			}
			// Stars turn into % only after escaping, so a % typed by the user stays literal while
			// * acts as the wildcard.
			queryText = queryText.replace("*", "%");
		}
		if (lines.length > 1) {
			final Set<String> extraItems = new HashSet<String>(lines.length - 1);
			for (int i = 1; i < lines.length; ++i) {
				final String text = lines[i];
				if (text == null)
					continue;
				final String trimmed = text.trim();
				if (trimmed.length() == 0)
					continue; // ignore empty lines
				if (table != null) {
					// lines that name no column of the table are skipped
					for (BaseColumnInfo column : table.baseColumns.values()) {
						if (trimmed.equals(column.name)) {
							extraItems.add(trimmed);
							break;
						}
					}
				} else {
					extraItems.add(trimmed);
				}
			}
			// If no extra lines are kept, the result carries a null extras set.
			if (!extraItems.isEmpty()) {
				return new QueryData(queryText, extraItems);
			}
		}
		return new QueryData(queryText, null);
	}

	public void close() {
		synchronized(lock) {
			if (helper != null) {
				helper.close();
			}
		}
	}

	public boolean copyRows(String viewName, String condition, String tableName, boolean addMissingColumns) {
		synchronized(lock) {
			try {
				final SQLiteDatabase db = getHelper().getWritableDatabase();
				db.beginTransaction();
				try {
					ViewInfo view = getView(db, viewName);
					if (view.id == -1)
						return false;
					TableInfo table = getTable(db, tableName, null);
					if (table.id == -1)
						return false;
					// Rows are never copied into a password-protected table.
					if (table.digest != null)
						return false; // table is password-protected
					if (addMissingColumns) {
						if (!createMissingColumns(db, view, table))
							return false;
						// Re-read so the table info includes the columns just added.
						table = getTable(db, tableName, null); // re-read table
					}
					switch(copyRows(db, view, condition, table)) {
					// Nothing was copied, so the transaction ends without being marked successful;
					// any columns added above are rolled back, yet the call still reports success.
					case 0:
						return true;
					case -1:
						return false; // error
					default:
						db.setTransactionSuccessful();
						return true;
					}
				} finally {
					db.endTransaction();
				}
			} catch (SQLException ex) {
				logException(ex);
			}
			return false;
		}
	}

	public boolean createColumn(String tableName, String columnName, DataType type, String formula) {
		synchronized(lock) {
			try {
				final SQLiteDatabase db = getHelper().getWritableDatabase();
				db.beginTransaction();
				try {
					int tableId = getTableId(db, tableName);
					if (tableId == -1)
						return false;
					int columnId = createColumn(db, tableId, columnName, type, formula);
					if (columnId == -1)
					{
						return false;
					}
					// A table always keeps at least one row; the first column added to an empty
					// table creates it.
					if (getTableRowCount(db, tableId) == 0) {
						createRow(db, tableId, columnId, -1);
					}
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
				return true;
			} catch (SQLException ex) {
				logException(ex);
			}
			return false;
		}
	}

	public boolean createColumn(String baseTableName, String columnName,
			String relTableName, String relColumnName, String formula) {
		synchronized(lock) {
			try {
				final SQLiteDatabase db = getHelper().getWritableDatabase();
				db.beginTransaction();
				try {
					int tableId = getTableId(db, baseTableName);
					if (tableId == -1)
						return false;
					int relTableId = getTableId(db, relTableName);
					if (relTableId == -1)
						return false;
					int refColumnId = getColumnId(db, relTableId, relColumnName, null);
					if (refColumnId == -1)
						return false;
					int columnId = createColumn(db, tableId, columnName, relTableId, refColumnId, formula);
					if (columnId == -1)
					{
						return false;
					}
					if (getTableRowCount(db, tableId) == 0) {
						createRow(db, tableId, columnId, -1);
					}
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
				return true;
			} catch (SQLException ex) {
				logException(ex);
			}
			return false;
		}
	}

	public boolean createField(String viewName, String fieldName, DataType type) {
		synchronized(lock) {
			try {
				final SQLiteDatabase db = getHelper().getWritableDatabase();
				db.beginTransaction();
				try {
					int viewId = getViewId(db, viewName);
					if (viewId == -1)
						return false;
					if (createField(db, viewId, fieldName, type) == -1)
						return false;
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
				return true;
			} catch (SQLException ex) {
				logException(ex);
			}
			return false;
		}
	}

	/**
	 * Returns the new row id, or -1 when the table is unknown, has no columns, or the database
	 * throws.
	 */
	public int createRow(TableInfo table, Date time, String boolColumn) {
		synchronized(lock) {
			try {
				final SQLiteDatabase db = getHelper().getWritableDatabase();
				db.beginTransaction();
				try {
					if (table.id == -1)
						return -1;
					if (table.columns.isEmpty())
						return -1;
					int newRowId = createRow(db, table, time, boolColumn);
					db.setTransactionSuccessful();
					return newRowId;
				} finally {
					db.endTransaction();
				}
			} catch (SQLException ex) {
				logException(ex);
			}
			return -1;
		}
	}

	public boolean createTable(String tableName, String formula) {
		synchronized(lock) {
			try {
				final SQLiteDatabase db = getHelper().getWritableDatabase();
				db.beginTransaction();
				try {
					if (!createTable(db, tableName, formula))
						return false;
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
				return true;
			} catch (SQLException ex) {
				logException(ex);
			}
			return false;
		}
	}

	public boolean createView(String viewName, String formula) {
		synchronized(lock) {
			try {
				final SQLiteDatabase db = getHelper().getWritableDatabase();
				db.beginTransaction();
				try {
					if (!createView(db, viewName, formula))
						return false;
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
				return true;
			} catch (SQLException ex) {
				logException(ex);
			}
			return false;
		}
	}

	public boolean deleteColumn(String tableName, int columnId) {
		synchronized(lock) {
			try {
				final SQLiteDatabase db = getHelper().getWritableDatabase();
				db.beginTransaction();
				try {
					int tableId = getTableId(db, tableName);
					if (tableId == -1)
						return false;
					deleteColumn(db, tableId, columnId, true, true);
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
				return true;
			} catch (SQLException ex) {
				logException(ex);
			}
			return false;
		}
	}

	public boolean deleteField(String viewName, int fieldId) {
		synchronized(lock) {
			try {
				final SQLiteDatabase db = getHelper().getWritableDatabase();
				db.beginTransaction();
				try {
					int viewId = getViewId(db, viewName);
					if (viewId == -1)
						return false;
					deleteField(db, viewId, fieldId, true);
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
				return true;
			} catch (SQLException ex) {
				logException(ex);
			}
			return false;
		}
	}

	public boolean deleteRow(String tableName, int rowId) {
		synchronized(lock) {
			try {
				SQLiteDatabase db = getHelper().getWritableDatabase();
				db.beginTransaction();
				try {
					TableInfo table = getTable(db, tableName, null);
					if (table.id == -1)
						return false;
					if (!deleteRow(db, table.id, rowId))
						return false;
					// Deleting the last row is followed by a blank row, so the table is never left
					// empty.
					if (getTableRowCount(db, table.id) == 0) { // last row deleted?
						int columnId = getFirstColumnId(db, table.id);
						if (columnId != -1) {
							createRow(db, table.id, columnId, -1); // make sure there is always one row
						}
					}
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
				return true;
			} catch (SQLException ex) {
				logException(ex);
			}
			return false;
		}
	}

	public boolean deleteRows(String tableName, String condition, Collection<Integer> rowIds) {
		synchronized(lock) {
			try {
				SQLiteDatabase db = getHelper().getWritableDatabase();
				db.beginTransaction();
				try {
					TableInfo table = getTable(db, tableName, null);
					if (table.id == -1)
						return false;
					// A count of zero counts as success with nothing to commit.
					int count = deleteRows(db, table, condition, rowIds);
					if (count == 0)
						return true;
					if (count != 1)
						return false;
					if (getTableRowCount(db, table.id) == 0) { // last row deleted?
						int columnId = getFirstColumnId(db, table.id);
						if (columnId != -1) {
							createRow(db, table.id, columnId, -1); // make sure there is always one row
						}
					}
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
				return true;
			} catch (SQLException ex) {
				logException(ex);
			}
			return false;
		}
	}

	public boolean deleteTable(String tableName) {
		synchronized(lock) {
			try {
				final SQLiteDatabase db = getHelper().getWritableDatabase();
				db.beginTransaction();
				try {
					int tableId = getTableId(db, tableName);
					if (tableId == -1)
						return false;
					// Column cleanup runs first, while the table id still resolves in the
					// metadata.
					for (ColumnInfo column : getColumns(db, tableId, null)) { // delete columns
						deleteColumn(db, tableId, column.id, false, false);
					}
					db.delete(TABLES_METADATA, TABLE_ID + " = ?", new String[] {Integer.toString(tableId)});
					// Rows are removed before the data table is renamed.
					db.delete(T + tableId, null, null);
					ContentValues values = new ContentValues();
					values.put(NAME, tableName);
					// The emptied data table is kept under O plus the id of its old_tables row,
					// which records the table's name.
					int oldTableId = (int)db.insert(OLD_TABLES, null, values);
					db.execSQL(
							"ALTER TABLE " + T + tableId +
							" RENAME TO " + O + oldTableId);
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
				return true;
			} catch (SQLException ex) {
				logException(ex);
			}
			return false;
		}
	}

	public boolean deleteView(String viewName) {
		synchronized(lock) {
			try {
				final SQLiteDatabase db = getHelper().getWritableDatabase();
				db.beginTransaction();
				try {
					final int viewId = getViewId(db, viewName);
					if (viewId == -1)
						return false;
					db.delete(VIEWS_METADATA, VIEW_ID + " = ?", new String[] {Integer.toString(viewId)});
					deleteView(db, viewId);
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
				return true;
			} catch (SQLException ex) {
				logException(ex);
			}
			return false;
		}
	}

	public boolean duplicateTable(String tableName, String newTableName) {
		synchronized(lock) {
			try {
				final SQLiteDatabase db = getHelper().getWritableDatabase();
				db.beginTransaction();
				try {
					TableInfo table = getTable(db, tableName, null);
					final int tableId = table.id;
					if (tableId == -1)
						return false;
					// The new name must be free among both tables and views.
					if (getTableId(db, newTableName) != -1)
						return false;
					if (getViewId(db, newTableName) != -1)
						return false;
					ContentValues values = new ContentValues();
					values.put(NAME, newTableName);
					if (table.digest != null) {
						values.put(PASS, table.digest);
					}
					int sortIndex = 1;
					// DIR columns are numbered from 1 in the table's sort order.
					for (SortDirection dir : table.sort.values()) {
						values.put(DIR + sortIndex, dir.ordinal());
						if (sortIndex > MAX_SORT)
							break;
						sortIndex++;
					}
					values.put(TABLE_PAGE, table.tablePage);
					values.put(FORM_PAGE, table.formPage);
					values.put(OPTIONS, table.options);
					values.put(VER, table.ver);
					values.put(VIEW, table.view.name());
					int newTableId = (int)db.insert(TABLES_METADATA, null, values);
					db.execSQL("CREATE TABLE " + T + newTableId + " (" + ID +
							" INTEGER PRIMARY KEY AUTOINCREMENT)");
					Collection<ColumnInfo> columns = table.columns.values();
					Map<Integer,Integer> mapColumnIds = new LinkedHashMap<Integer,Integer>(columns.size());
					Map<Integer,Integer> mapRelColumnIds = new LinkedHashMap<Integer,Integer>(columns.size());
					for (ColumnInfo column : columns) {
						if (column.type == DataType.RELATIONSHIP) {
							if (column.relTable == -1)
								continue; // relationship without a related table is not copied
							// A lookup into its own table must point at the copy, not at the
							// original, so both its REL and its REFERENCES target are switched to
							// the new table.
							boolean cyclic = column.relTable == tableId; // make a copy of a cyclic looking up column in the new table
							values = new ContentValues();
							values.put(TABLE_ID, newTableId);
							values.put(NAME, column.name);
							values.put(TYPE, column.type.name());
							values.put(POS, column.pos);
							if (!cyclic) {
								values.put(REL, column.relId);
							}
							int columnId = (int)db.insert(COLUMNS_METADATA, null, values);
							db.execSQL("ALTER TABLE " + T + newTableId +
									" ADD COLUMN " + C + columnId + 
									" INTEGER REFERENCES " + T + (cyclic ? newTableId : column.relTable) + "(" +
									ID + ") ON DELETE SET NULL DEFERRABLE INITIALLY DEFERRED");
							mapColumnIds.put(column.id, columnId);
							if (cyclic) {
								// The original REL is a column id of this same table, and its new
								// id may not exist yet, so REL is filled in after all columns have
								// been inserted.
								mapRelColumnIds.put(columnId, column.relId); // fix up later
							}
						} else 
						{
							values = new ContentValues();
							values.put(TABLE_ID, newTableId);
							values.put(NAME, column.name);
							values.put(TYPE, column.type.name());
							values.put(POS, column.pos);
							int columnId = (int)db.insert(COLUMNS_METADATA, null, values);
							db.execSQL("ALTER TABLE " + T + newTableId +
									" ADD COLUMN " + C + columnId +
									" " + getDBType(column.type));
							mapColumnIds.put(column.id, columnId);
						}
					}
					values = new ContentValues();
					sortIndex = 1;
					// Sort entries keyed -1 get no SORT value but still use up a position.
					for (Integer oldColumnId : table.sort.keySet()) {
						if (oldColumnId != -1) {
							values.put(SORT + sortIndex, mapColumnIds.get(oldColumnId));
							if (sortIndex > MAX_SORT)
								break;
						}
						sortIndex++;
					}
					// With no sort columns, the SORT fields of the new row stay at their defaults.
					if (values.size() > 0) { // any sort columns?
						db.update(TABLES_METADATA, values, TABLE_ID + " = ?", new String[] {Integer.toString(newTableId)});
					}
					// set up cyclic lookups
					for (Map.Entry<Integer,Integer> column : mapRelColumnIds.entrySet()) {
						values = new ContentValues();
						// The map gives the new id of the column the original lookup pointed at.
						values.put(REL, mapColumnIds.get(column.getValue()));
						db.update(COLUMNS_METADATA, values, COLUMN_ID + " = ?", new String[] {Integer.toString(column.getKey())});
					}
					// fill the new table
					StringBuilder sql = new StringBuilder("INSERT INTO ");
					sql.append(T);
					sql.append(newTableId);
					sql.append(" (");
					sql.append(ID);
					// The target list comes from the new metadata and the source list from the
					// original columns; both must give the same columns in the same order.
					for (ColumnInfo column : getColumns(db, newTableId, null)) {
						sql.append(", ");
						sql.append(C);
						sql.append(column.id);
					}
					sql.append(") SELECT ");
					sql.append(ID);
					for (ColumnInfo column : columns) {
						sql.append(", ");
						sql.append(C);
						sql.append(column.id);
					}
					sql.append(" FROM ");
					sql.append(T);
					sql.append(tableId);
					db.execSQL(sql.toString());
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
				return true;
			} catch (SQLException ex) {
				logException(ex);
			}
			return false;
		}
	}
}
