package com.allefen.portodb.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.allefen.lib.util.EncryptionUtil;
import com.allefen.lib.util.ImageUtil;
import com.allefen.lib.util.Log;
import com.allefen.portodb.PortoDbApplication;
import com.allefen.portodb.R;
import com.allefen.portodb.util.DateTimeHelper;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Each public method that touches the database synchronizes on lock for its whole run, so two
 * calls never interleave their transactions; the private helpers assume the caller already holds
 * the lock and an open transaction where they write.
 */
public class DataSource {
	/**
	 * Result of processQuery: query is the search pattern built from the first line of the user's
	 * text, and extras is the set of further lines that name columns to limit the search to, or
	 * null to search every column.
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
	 * Shared result meaning "no search"; callers test query against null and then build no WHERE
	 * clause.
	 */
	private static final QueryData NULL_QUERY = new QueryData(null, null);
	/**
	 * Text shown for a true boolean; getValue returns the same "X" and the Importer accepts "X" as
	 * true, so exported booleans can be read back.
	 */
	private static final String CHECK = "X";
	/**
	 * Placeholder that getColumnValue returns for a relationship whose related table has a
	 * password, in place of the related value.
	 */
	private static final String HIDDEN = "-----";
	/**
	 * Prefixes joined with ids to name physical objects: "t" data tables, "c" data columns, "j"
	 * join aliases in generated queries, "o" tables set aside by deleteTable until vacuum drops
	 * them.
	 */
	private static final String T = "t";
	private static final String V = "v";
	private static final String C = "c";
	private static final String F = "f";
	private static final String N = "n";
	private static final String J = "j";
	private static final String O = "o";
	/**
	 * Column names of the metadata tables; several methods below spell the same names as string
	 * literals, so a rename must change both.
	 */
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
	/**
	 * Number of sortN/dirN column pairs in tables_metadata and views_metadata; every loop over
	 * sort slots runs from 1 to this value.
	 */
	private static final int MAX_SORT = 5;
	/**
	 * Default page size, also used whenever a stored or requested page size is below 1.
	 */
	private static final int PAGE_SIZE = 50;
	/**
	 * Schema version given to SQLiteOpenHelper and stored in each new table's and view's ver;
	 * upgradeTable compares a table's ver with it to decide whether per-table conversion is
	 * needed.
	 */
	private static final int DB_VERSION = 26;

	private final PortoDbApplication app;
	private final String databaseFilePath;
	/**
	 * Guards helper and serializes every database call; getHelper and the helper callbacks lock it
	 * too, which is fine because Java monitors are reentrant on the same thread.
	 */
	private final Object lock = new Object();
	/**
	 * Created on first use by getHelper; close closes it but keeps the reference.
	 */
	private SQLiteOpenHelper helper = null;

	public DataSource(PortoDbApplication app, String databaseFilePath) {
		this.app = app;
		this.databaseFilePath = databaseFilePath;
	}

	/**
	 * Returns null for false so a false boolean shows as an empty cell, matching getValue.
	 */
	public static String getBooleanText(boolean bool) {
		return bool ? CHECK : null;
	}

	/**
	 * Produces the same digest that createTable and setTableDigest store in "pass", so the result
	 * can be compared with TableInfo.digest.
	 */
	public static String getDigest(TableInfo table, String pwd) {
		return EncryptionUtil.getDigest(pwd);
	}

	/**
	 * Builds a LIKE pattern for use with ESCAPE '.'. For "50%_a.b" with wildcard set: dots double
	 * to "50%_a..b", then % and _ get a dot in front, "50.%._a..b", then a "*" is added at each
	 * end and every "*" becomes "%", giving "%50.%._a..b%", which matches the text literally
	 * anywhere in a value. A user's own "*" becomes a wildcard too.
	 */
	public static QueryData processQuery(BaseTableInfo table, String queryText, boolean wildcard) {
		if (queryText == null)
			return NULL_QUERY;
		// Only the first line is the search text; each later line may name a column to search in.
		final String[] lines = queryText.split("\n");
		if (lines == null || lines.length == 0)
			return NULL_QUERY;
		final String firstLine = lines[0];
		if (firstLine == null)
			return NULL_QUERY;
		// Surrounding spaces are dropped, and a first line that is empty after trimming means no
		// search at all, even when column lines follow.
		queryText = firstLine.trim();
		if (queryText.length() == 0)
			return NULL_QUERY;
		// Without wildcard the trimmed text is returned unchanged and is used as it stands.
		if (wildcard) {
			// The dot is escaped first; doing it after the others would double the escape dots
			// just added.
			queryText = queryText.replace(".", "..").replace("%", ".%").replace("?", ".?").replace("_", "._");
			if (!queryText.startsWith("*")) {
				queryText = "*" + queryText;
			}
			if (!queryText.endsWith("*")) {
				queryText += "*";
			}
			// Runs last, so a "*" the user typed and the ones added at the ends all turn into "%".
			queryText = queryText.replace("*", "%");
		}
		// Column-name lines are collected into a set, so a name given twice counts once; with a
		// null table every non-empty line is kept.
		if (lines.length > 1) {
			final Set<String> extraItems = new HashSet<String>(lines.length - 1);
			for (int i = 1; i < lines.length; ++i) {
				final String text = lines[i];
				if (text == null)
					continue;
				final String trimmed = text.trim();
				if (trimmed.length() == 0)
					continue; // ignore empty lines
				// With a table given, a line counts only if it equals a column name exactly, case
				// included.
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
			// If no line named a column, extras stays null and the search covers all searchable
			// columns rather than none.
			if (!extraItems.isEmpty()) {
				return new QueryData(queryText, extraItems);
			}
		}
		return new QueryData(queryText, null);
	}

	/**
	 * Closes the open helper if one was made; a later call reaches the same helper again through
	 * getHelper.
	 */
	public void close() {
		synchronized(lock) {
			if (helper != null) {
				helper.close();
			}
		}
	}

	/**
	 * Copies the rows of a view that match condition into a table. It refuses a missing view, a
	 * missing table, and a table with a password, because view fields are stored in plain text.
	 */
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
					if (table.digest != null)
						return false; // table is password-protected
					// Columns created here change the table's schema, so the TableInfo is read
					// again; without that the field-to-column mapping would not see the new
					// columns.
					if (addMissingColumns) {
						if (!createMissingColumns(db, view, table))
							return false;
						table = getTable(db, tableName, null); // re-read table
					}
					// The private copyRows returns 1 after inserting, 0 when the filter left
					// nothing to search, and -1 when no field matched a column. Only the 1 case
					// commits; on 0 and -1 endTransaction rolls back, including any columns made
					// above.
					switch(copyRows(db, view, condition, table)) {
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

	/**
	 * Adds a typed column to a table. The name must be new to the table; with a password the name
	 * is stored encrypted and compared in that form.
	 */
	public boolean createColumn(String tableName, String columnName, DataType type, String password) {
		synchronized(lock) {
			try {
				final SQLiteDatabase db = getHelper().getWritableDatabase();
				db.beginTransaction();
				try {
					int tableId = getTableId(db, tableName);
					if (tableId == -1)
						return false;
					// The private createColumn returns -1 when the name is already taken, and then
					// nothing is committed.
					int columnId = createColumn(db, tableId, columnName, type, password);
					if (columnId == -1)
					{
						return false;
					}
					// A new table has no rows; after its first column is added one empty row is
					// inserted, which keeps the rule seen in deleteRow that a table with columns
					// always has at least one row.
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

	/**
	 * Adds a relationship column that points at relColumnName in relTableName. The related column
	 * is looked up with no password, so its name must match the stored text.
	 */
	public boolean createColumn(String baseTableName, String columnName,
			String relTableName, String relColumnName, String password) {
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
					// Gives the related column's id, which goes into the new column's "rel"
					// metadata; the physical column references the related table's id.
					int refColumnId = getColumnId(db, relTableId, relColumnName, null);
					if (refColumnId == -1)
						return false;
					int columnId = createColumn(db, tableId, columnName, relTableId, refColumnId, password);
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

	/**
	 * Adds a field to a view; the private createField drops and recreates the SQL view, so the new
	 * field appears as a column of v<id>.
	 */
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
	 * Inserts one row and returns its id, or -1 when the table is unknown, has no columns, or the
	 * insert fails. A non-null time fills every date, time and date-time column of the new row
	 * with it.
	 */
	public int createRow(TableInfo table, Date time, String password) {
		synchronized(lock) {
			try {
				final SQLiteDatabase db = getHelper().getWritableDatabase();
				db.beginTransaction();
				try {
					if (table.id == -1)
						return -1;
					if (table.columns.isEmpty())
						return -1;
					// Uses the TableInfo as given, so its column list must be current; columns
					// added since it was read are left empty.
					int newRowId = createRow(db, table, time, password);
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

	/**
	 * Creates an empty table (no columns, no rows); false when the name is already used by a table
	 * or a view.
	 */
	public boolean createTable(String tableName, String password) {
		synchronized(lock) {
			try {
				final SQLiteDatabase db = getHelper().getWritableDatabase();
				db.beginTransaction();
				try {
					if (!createTable(db, tableName, password))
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
	 * Creates a view over an existing table; false when the view name is taken by a table or view,
	 * or when the table does not exist.
	 */
	public boolean createView(String viewName, String tableName) {
		synchronized(lock) {
			try {
				final SQLiteDatabase db = getHelper().getWritableDatabase();
				db.beginTransaction();
				try {
					if (!createView(db, viewName, tableName))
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
	 * Deletes a column by id, clearing its values first and then renumbering the remaining
	 * columns' positions. Columns of other tables that relate to it are deleted as well.
	 */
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

	/**
	 * Deletes a field by id and rebuilds the view without it.
	 */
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

	/**
	 * Deletes one row; false only when the table name is unknown or an SQLException occurs.
	 */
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
					// When the deleted row was the last one, an empty row is inserted again using
					// the lowest column id; a table with no columns is left empty.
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

	/**
	 * Deletes the rows that match condition, or those listed in rowIds. The private deleteRows
	 * returns a 1 or 0 flag, not a count.
	 */
	public boolean deleteRows(String tableName, String condition, Collection<Integer> rowIds) {
		synchronized(lock) {
			try {
				SQLiteDatabase db = getHelper().getWritableDatabase();
				db.beginTransaction();
				try {
					TableInfo table = getTable(db, tableName, null);
					if (table.id == -1)
						return false;
					int count = deleteRows(db, table, condition, rowIds);
					// Nothing matched, so nothing changed; returning true without committing loses
					// nothing.
					if (count == 0)
						return true;
					if (count != 1)
						return false;
					// Same refill as in deleteRow: a table that becomes empty gets one empty row
					// back.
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

	/**
	 * Removes a table in stages: column metadata, table metadata and all rows go at once, and the
	 * emptied physical table is renamed to "o<id>" and recorded in old_tables, where
	 * deleteOldTables drops it during vacuum.
	 */
	public boolean deleteTable(String tableName) {
		synchronized(lock) {
			try {
				final SQLiteDatabase db = getHelper().getWritableDatabase();
				db.beginTransaction();
				try {
					int tableId = getTableId(db, tableName);
					if (tableId == -1)
						return false;
					// Values are not cleared and positions not renumbered, since the whole table
					// goes away. deleteColumn still deletes columns of other tables that relate to
					// these columns.
					for (ColumnInfo column : getColumns(db, tableId, null)) { // delete columns
						deleteColumn(db, tableId, column.id, false, false);
					}
					db.delete(TABLES_METADATA, TABLE_ID + " = ?", new String[] {Integer.toString(tableId)});
					// Deleting the rows before the rename lets the ON DELETE SET NULL references
					// of other tables' relationship columns clear their links to these rows.
					db.delete(T + tableId, null, null);
					ContentValues values = new ContentValues();
					values.put(NAME, tableName);
					// The new old_tables id becomes the suffix of the renamed table, so
					// deleteOldTables can find it by that id.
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

	/**
	 * Copies a table's metadata, columns and rows under a new name that no table or view uses yet.
	 * The source is read with no password, so column names are copied in their stored form; the
	 * digest is copied too, so the copy opens with the same password.
	 */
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
					if (getTableId(db, newTableName) != -1)
						return false;
					if (getViewId(db, newTableName) != -1)
						return false;
					ContentValues values = new ContentValues();
					values.put(NAME, newTableName);
					if (table.digest != null) {
						values.put(PASS, table.digest);
					}
					// Copies the sort directions; sortN is written later, once the new column ids
					// are known.
					int sortIndex = 1;
					// Both sort loops walk table.sort in the same order and advance the index once
					// per entry, so each dirN written here stays paired with the sortN written
					// below.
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
					// The new physical table starts with just the id column; the columns are added
					// one by one below under new column ids.
					db.execSQL("CREATE TABLE " + T + newTableId + " (" + ID +
							" INTEGER PRIMARY KEY AUTOINCREMENT)");
					Collection<ColumnInfo> columns = table.columns.values();
					Map<Integer,Integer> mapColumnIds = new LinkedHashMap<Integer,Integer>(columns.size());
					Map<Integer,Integer> mapRelColumnIds = new LinkedHashMap<Integer,Integer>(columns.size());
					for (ColumnInfo column : columns) {
						// A relationship whose related table could not be resolved is left out,
						// and so are its values below.
						if (column.type == DataType.RELATIONSHIP) {
							if (column.relTable == -1)
								continue; // relationship without a related table is not copied
							// A relationship to the source table itself must point at the copy;
							// its "rel" is set later, because the new id of the related column may
							// not exist yet.
							boolean cyclic = column.relTable == tableId; // make a copy of a cyclic looking up column in the new table
							values = new ContentValues();
							values.put(TABLE_ID, newTableId);
							values.put(NAME, column.name);
							values.put(TYPE, column.type.name());
							values.put(POS, column.pos);
							if (!cyclic) {
								// A relationship to another table keeps the same related column
								// id.
								values.put(REL, column.relId);
							}
							int columnId = (int)db.insert(COLUMNS_METADATA, null, values);
							db.execSQL("ALTER TABLE " + T + newTableId +
									" ADD COLUMN " + C + columnId + 
									" INTEGER REFERENCES " + T + (cyclic ? newTableId : column.relTable) + "(" +
									ID + ") ON DELETE SET NULL DEFERRABLE INITIALLY DEFERRED");
							// mapColumnIds links each old column id to its new one, in column
							// order; the row copy and the sort rewrite rely on it.
							mapColumnIds.put(column.id, columnId);
							if (cyclic) {
								// Keyed by the new column, holding the old related column id,
								// which becomes the new related column id once all columns exist.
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
					// An entry of -1 stands for sorting by row id; it writes no sortN but still
					// uses up an index, so the slots stay aligned with the dirN values written
					// above.
					for (Integer oldColumnId : table.sort.keySet()) {
						if (oldColumnId != -1) {
							values.put(SORT + sortIndex, mapColumnIds.get(oldColumnId));
							if (sortIndex > MAX_SORT)
								break;
						}
						sortIndex++;
					}
					// Only update when at least one sortN was set; an empty ContentValues update
					// is skipped.
					if (values.size() > 0) { // any sort columns?
						db.update(TABLES_METADATA, values, TABLE_ID + " = ?", new String[] {Integer.toString(newTableId)});
					}
					// set up cyclic lookups
					for (Map.Entry<Integer,Integer> column : mapRelColumnIds.entrySet()) {
						values = new ContentValues();
						// Old related column id to new related column id, both from the same copy,
						// so the self-relationship now points inside the new table.
						values.put(REL, mapColumnIds.get(column.getValue()));
						db.update(COLUMNS_METADATA, values, COLUMN_ID + " = ?", new String[] {Integer.toString(column.getKey())});
					}
					// fill the new table
					StringBuilder sql = new StringBuilder("INSERT INTO ");
					sql.append(T);
					sql.append(newTableId);
					sql.append(" (");
					sql.append(ID);
					// Both lists come from the map of copied columns, so they pair up in the same
					// order and leave out the columns that were not copied.
					for (int columnId : mapColumnIds.values()) {
						sql.append(", ");
						sql.append(C);
						sql.append(columnId);
					}
					sql.append(") SELECT ");
					sql.append(ID);
					for (int columnId : mapColumnIds.keySet()) {
						sql.append(", ");
						sql.append(C);
						sql.append(columnId);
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


    /**
     * Copies a view's metadata and fields under a new name that no view or table uses yet, then
     * creates the SQL view for the copy. The copy sits over the same base table.
     */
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
                    if (getViewId(database, newViewName) != -1) {
                        return false;
                    }
                    if (getTableId(database, newViewName) != -1) {
                        return false;
                    }
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("name", newViewName);
                    contentValues.put("table_id", viewInfo.tableId);
                    // Directions are copied now; sortN waits for the new field ids.
                    int i = 1;
                    for (SortDirection dir : viewInfo.sort.values()) {
                        contentValues.put("dir" + i, dir.ordinal());
                        if (i > MAX_SORT) {
                            break;
                        }
                        i++;
                    }
                    contentValues.put("table_page", viewInfo.tablePage);
                    contentValues.put("form_page", viewInfo.formPage);
                    contentValues.put("options", viewInfo.options);
                    contentValues.put("ver", viewInfo.ver);
                    contentValues.put("view", viewInfo.view.name());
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
                    // As in duplicateTable, an entry of -1 writes no sortN but still uses up a
                    // slot, so sortN stays paired with dirN.
                    for (Integer fieldId : viewInfo.sort.keySet()) {
                        if (fieldId != -1) {
                            contentValues.put("sort" + i, idMap.get(fieldId));
                            if (i > MAX_SORT) {
                                break;
                            }
                        }
                        i++;
                    }
                    if (contentValues.size() > 0) {
                        database.update("views_metadata", contentValues, "view_id = ?", new String[]{Integer.toString(viewDbId)});
                    }
                    // Builds v<new id> from the copied fields; without it the view would exist in
                    // metadata only.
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
     * When append is true, the file is opened for appending and the header row is skipped, so rows
     * land under a header already written. Any failure to open the file returns -1.
     */
    public int exportTableRows(File file, Collection<ColumnInfo> columns, Cursor cursor, String password, boolean append) {
        // Opens the file, appending or overwriting as append says, and hands the stream to the
        // stream version, which closes it.
        try {
            return exportTableRows(new FileOutputStream(file, append), columns, cursor, password, append);
        } catch (Exception e) {
            return -1;
        }
    }


    /**
     * Writes rows as comma-separated text in UTF-8. The header leaves the first cell empty for the
     * row id, and a relationship column gets a second header cell. The cursor must come from
     * getTableData with the same columns in the same order: row id first, then one position per
     * column, and two for a relationship (related row id, then related value). Returns the number
     * of rows written, 0 for a null or empty cursor, -1 on a failure. The cursor and the stream
     * are closed.
     */
    public int exportTableRows(OutputStream outputStream, Collection<ColumnInfo> columns, Cursor cursor, String password, boolean append) {
        synchronized (lock) {
            try {
                SQLiteDatabase database = getHelper().getWritableDatabase();
                int pos, count = 0;
                BufferedWriter out = new BufferedWriter(new OutputStreamWriter(outputStream, StandardCharsets.UTF_8));
                try {
                    if (!append) {
                        for (ColumnInfo c : columns) {
                            out.write(',');// '_id'
                            if (c.name != null) {
                                writeString(out, c.name);
                            }
                            if (c.type == DataType.RELATIONSHIP) {
                                out.write(',');
                                if (c.name != null) {
                                    // The related column's name is read with this table's
                                    // password.
                                    ColumnInfo rc = getColumn(database, c.relId, password);
                                    writeString(out, c.name + " - " + (rc == null ? getString(R.string.relationship) : rc.name));
                                }
                            }
                        }
                        out.write('\n');
                    }
                    // With no cursor only the header is written.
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
                            // Position 0 is the row id, written as an integer.
                            String value = cursor.isNull(pos) ? null : getValue(DataType.INTEGER, cursor, pos, null);
                            if (value != null) {
                                writeString(out, value);
                            }
                            pos++;
                            for (ColumnInfo c : columns) {
                                out.write(',');
                                if (c.type == DataType.RELATIONSHIP) {
                                    // The first of the relationship's two positions is the related
                                    // row id, written in its own cell before the displayed value.
                                    value = cursor.isNull(pos) ? null : getValue(DataType.INTEGER, cursor, pos, null);
                                    if (value != null) {
                                        writeString(out, value);
                                    }
                                    pos++;
                                    out.write(',');
                                }
                                // Date and time values are written in their stored raw form rather
                                // than formatted for display, and the Importer stores date and
                                // time text unchanged.
                                if (c.type == DataType.DATE) {
                                    value = (String) getColumnRaw(c, cursor, pos, password);
                                } else if (c.type == DataType.TIME) {
                                    value = (String) getColumnRaw(c, cursor, pos, password);
                                } else if (c.type == DataType.DATE_TIME) {
                                    value = (String) getColumnRaw(c, cursor, pos, password);
                                } else {
                                    // Other types use the display text: booleans become "X" or
                                    // empty, images their ImageUtil encoding, which the Importer
                                    // decodes on the way back in.
                                    value = getColumnValue(c, cursor, pos, password);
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
                // An SQLException is logged and gives -1 through the final return; any other
                // failure, such as a write error, gives -1 at once.
                logException(e);
            } catch (Exception e) {
                return -1;
            }
        }
        return -1;
    }


    /**
     * Opens the file as in exportTableRows and passes it on.
     */
    public int exportViewRows(File file, Collection<FieldInfo> fields, Cursor cursor, boolean append) {
        try {
            return exportViewRows(new FileOutputStream(file, append), fields, cursor, append);
        } catch (Exception e) {
            return -1;
        }
    }


    /**
     * Same layout and rules as exportTableRows, for view fields, except that a view row has no id:
     * the cursor starts with the first field and each line starts with an empty cell. A
     * relationship field takes two cursor positions and two cells.
     */
    public int exportViewRows(OutputStream outputStream, Collection<FieldInfo> fields, Cursor cursor, boolean append) {
        synchronized (lock) {
            try {
                int pos, count = 0;
                BufferedWriter out = new BufferedWriter(new OutputStreamWriter(outputStream, StandardCharsets.UTF_8));
                try {
                    if (!append) {
                        for (FieldInfo f : fields) {
                            out.write(',');// '_id'
                            if (f.name != null) {
                                writeString(out, f.name);
                            }
                            // A relationship gets a second header cell, as its rows have two.
                            if (f.type == DataType.RELATIONSHIP) {
                                out.write(',');
                                if (f.name != null) {
                                    writeString(out, f.name + " - " + getString(R.string.relationship));
                                }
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
                            // getViewData selects the fields alone, so the id cell stays empty.
                            pos = 0;
                            String value;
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
     * Names of all tables in ascending order; empty on none or on error.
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


    /**
     * Names of all views in ascending order; empty on none or on error.
     */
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
     * An unknown table name gives 0 columns, not an error.
     */
    public int getColumnCount(String tableName) {
        synchronized (lock) {
            try {
                SQLiteDatabase database = getHelper().getWritableDatabase();
                // Only the table's metadata rows are counted, not the physical columns.
                int id = getTableId(database, tableName);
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
    public Object getColumnRaw(ColumnInfo c, Cursor cursor, int pos, String password) {
        // Typed value from one cursor position, as getRaw gives it: String, Long, Double, Boolean
        // or byte[], or null.
        try {
            if (cursor.isNull(pos)) {
                return null;
            } else {
                // For a relationship, only one without relDigest is read, using the related
                // column's type and no password. One with relDigest gives null.
                if (c.type == DataType.RELATIONSHIP) {
                    if (c.relDigest == null) {
                        return getRaw(c.relType, cursor, pos, null);
                    }
                } else {
                    return getRaw(c.type, cursor, pos, password);
                }
                return null;
            }
        } catch (SQLException e) {
            logException(e);
        }
        return null;
    }


    /**
     * Columns of a table in display order, names decrypted with password; empty when the table is
     * unknown.
     */
    public Collection<ColumnInfo> getColumns(String tableName, String password) {
        synchronized (lock) {
            try {
                SQLiteDatabase database = getHelper().getWritableDatabase();
                int tableId = getTableId(database, tableName);
                if (tableId != -1) {
                    return getColumns(database, tableId, password);
                }
            } catch (SQLException e) {
                logException(e);
            }
        }
        return Collections.emptyList();
    }


    /**
     * Name of the table that owns a column id, or null when no single row matches.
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
     * Gets the value of the column as text; a relationship with a relDigest gives a placeholder.
     */
    public String getColumnValue(ColumnInfo c, Cursor cursor, int pos, String password) {
        // A null cell gives null; a relationship into an unprotected table shows the related
        // value, read with that table's type and no password.
        try {
            if (cursor.isNull(pos)) {
                return null;
            } else {
                if (c.type == DataType.RELATIONSHIP) {
                    if (c.relDigest == null) {
                        return getValue(c.relType, cursor, pos, null);
                    }
                } else {
                    return getValue(c.type, cursor, pos, password);
                }
                return HIDDEN;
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
        // Fields are never encrypted, so no password is involved.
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


    /**
     * Fields of a view in display order; empty when the view is unknown.
     */
    public Collection<FieldInfo> getFields(String viewName) {
        synchronized (lock) {
            try {
                SQLiteDatabase database = getHelper().getWritableDatabase();
                int viewId = getViewId(database, viewName);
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
        // Fields are read with no password.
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
     * The table is found from the column id alone; the password decrypts protected images.
     */
    public byte[] getImage(int rowId, int columnId, String password) {
        synchronized (lock) {
            try {
                SQLiteDatabase database = getHelper().getWritableDatabase();
                int tableId = getTableId(database, columnId);
                if (tableId != -1) {
                    return getImage(database, tableId, rowId, columnId, password);
                }
            } catch (SQLException e) {
                logException(e);
            }
        }
        return null;
    }


    /**
     * An unknown table name counts as zero matches, as does any logged SQLException.
     */
    public int getMatchingTableRowCount(String tableName, String query) {
        // Counts rows matching query; a null query counts every row, and a table with a password
        // always counts 0.
        synchronized (lock) {
            try {
                SQLiteDatabase database = getHelper().getWritableDatabase();
                TableInfo tableInfo = getTable(database, tableName, null);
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
     * Names of tables whose own name, or one of whose column names, matches the query; a null
     * query lists every table. The result is a set in no set order.
     */
    public Collection<String> getMatchingTables(String query) {
        if (query == null) {
            return getAllTables();
        } else {
            // processQuery with wildcard turns "abc" into "%abc%", so a name matches when it
            // contains the text.
            query = processQuery(null, query, true).query;
            synchronized (lock) {
                try {
                    SQLiteDatabase database = getHelper().getWritableDatabase();
                    Set<String> names = new HashSet<String>();
                    Cursor cursor = database.rawQuery(
                            "SELECT name FROM tables_metadata WHERE name LIKE ? ESCAPE '.'",
                            new String[]{query});
                    try {
                        if (cursor.getCount() > 0) {
                            cursor.moveToFirst();
                            while (!cursor.isAfterLast()) {
                                names.add(cursor.getString(0));
                                cursor.moveToNext();
                            }
                        }
                    } finally {
                        cursor.close();
                    }
                    // Only tables without a password are searched by column name, because
                    // protected tables store their column names encrypted.
                    cursor = database.rawQuery(
                            "SELECT T.name FROM columns_metadata C JOIN tables_metadata T ON C.table_id = T.table_id "
                                    + "WHERE T.pass IS NULL AND C.name LIKE ? ESCAPE '.'",
                            new String[]{query});
                    try {
                        if (cursor.getCount() > 0) {
                            cursor.moveToFirst();
                            while (!cursor.isAfterLast()) {
                                names.add(cursor.getString(0));
                                cursor.moveToNext();
                            }
                        }
                    } finally {
                        cursor.close();
                    }
                    return names;
                } catch (SQLException e) {
                    logException(e);
                }
            }
            return Collections.emptySet();
        }
    }


    /**
     * Counts view rows matching query; a null query counts every row.
     */
    public int getMatchingViewRowCount(String viewName, String query) {
        synchronized (lock) {
            try {
                SQLiteDatabase database = getHelper().getWritableDatabase();
                ViewInfo viewInfo = getView(database, viewName);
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


    /**
     * Same search for views: by view name or by field name. Field names are never encrypted, so
     * all views take part.
     */
    public Collection<String> getMatchingViews(String query) {
        if (query == null) {
            return getAllViews();
        } else {
            query = processQuery(null, query, true).query;
            synchronized (lock) {
                try {
                    SQLiteDatabase database = getHelper().getWritableDatabase();
                    Set<String> names = new HashSet<String>();
                    Cursor cursor = database.rawQuery(
                            "SELECT name FROM views_metadata WHERE name LIKE ? ESCAPE '.'",
                            new String[]{query});
                    try {
                        if (cursor.getCount() > 0) {
                            cursor.moveToFirst();
                            while (!cursor.isAfterLast()) {
                                names.add(cursor.getString(0));
                                cursor.moveToNext();
                            }
                        }
                    } finally {
                        cursor.close();
                    }
                    cursor = database.rawQuery(
                            "SELECT V.name FROM fields_metadata F JOIN views_metadata V ON F.view_id = V.view_id "
                                    + "WHERE F.name LIKE ? ESCAPE '.'",
                            new String[]{query});
                    try {
                        if (cursor.getCount() > 0) {
                            cursor.moveToFirst();
                            while (!cursor.isAfterLast()) {
                                names.add(cursor.getString(0));
                                cursor.moveToNext();
                            }
                        }
                    } finally {
                        cursor.close();
                    }
                    return names;
                } catch (SQLException e) {
                    logException(e);
                }
            }
            return Collections.emptySet();
        }
    }


    /**
     * The file path given to the constructor.
     */
    public String getPath() {
        return databaseFilePath;
    }


    /**
     * Tables without a password, in name order.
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

	
	/**
	 * Views whose base table has no password, in view name order.
	 */
	public Collection<String> getPublicViews()
	{
    	synchronized (lock)
    	{
			try
			{
		    	SQLiteDatabase db = getHelper().getWritableDatabase();
				String sql = "SELECT V.name FROM views_metadata V JOIN tables_metadata T ON V.table_id = T.table_id WHERE T.pass IS NULL ORDER BY V.name ASC";
				Cursor cursor = db.rawQuery(sql, null);
		    	try
		    	{
		    		int n = cursor.getCount();
		    		if (n > 0)
		    		{
		    			Collection<String> names = new ArrayList<String>(n);
		    			for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext())
		    			{
		    				names.add(cursor.getString(0));
		    			}
		    			return names;
		    		}
		    	}
		    	finally
		    	{
		    		cursor.close();
		    	}
			}
			catch (SQLException e)
			{
				logException(e);
			}
	    	return Collections.emptyList();
    	}
	}


	/**
	 * Row id stored in a relationship cell, or -1 for a null cell or for a column that is not a
	 * relationship.
	 */
	public int getRelatedRowId(ColumnInfo columnInfo, Cursor row, int columnIndex)
	{
		try
		{
			if (row.isNull(columnIndex))
			{
				return -1;
			}
			else if (columnInfo.type == DataType.RELATIONSHIP)
			{
				return row.getInt(columnIndex);
			}
		}
		catch (SQLException e)
		{
			logException(e);
		}
		return -1;
	}

	
	/**
	 * Reads cell c<columnId> of row rowId in the named table, typically the related row id of a
	 * relationship; -1 when the table or row is missing.
	 */
	public int getRelatedRowId(String targetTableName, int columnId, int rowId)
	{
    	synchronized (lock)
    	{
	    	try
	    	{
	        	SQLiteDatabase db = getHelper().getWritableDatabase();
				int targetTableId = getTableId(db, targetTableName);
				if (targetTableId != -1)
				{
					String sql = "SELECT c" + columnId + " FROM t" + targetTableId + " WHERE id = ?";
					Cursor cursor = db.rawQuery(sql, new String[] { Integer.toString(rowId) });
					try
					{
						// Returns from the first row; the loop body never runs a second time.
						for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext())
						{
							return cursor.getInt(0);
						}
					}
					finally
					{
						cursor.close();
					}
				}
	    	}
	    	catch (SQLException e)
	    	{
	    		logException(e);
	    	}
	    	return -1;
    	}
	}

	
	/**
	 * One row by id, laid out as getRow(db, ...) builds it; null when the table is unknown. The
	 * caller closes the cursor.
	 */
	public Cursor getRow(String tableName, Collection<ColumnInfo> columns, int rowId)
	{
    	synchronized (lock)
    	{
			try
			{
		    	SQLiteDatabase db = getHelper().getWritableDatabase();
		    	TableInfo tableInfo = getTable(db, tableName, null);
		    	if (tableInfo.id != -1)
		    	{
		    		return getRow(db, tableInfo, columns, rowId);
		    	}
			}
			catch (SQLException e)
			{
				logException(e);
			}
	    	return null;
    	}
	}

	
	/**
	 * Returns null only on an SQLException; an unknown id still gives a TableInfo, with no name.
	 */
	public TableInfo getTable(int tableId, String password)
	{
    	synchronized (lock)
    	{
	    	try
	    	{
		    	SQLiteDatabase db = getHelper().getWritableDatabase();
		    	return getTable(db, tableId, password);
	    	}
	    	catch (SQLException e)
	    	{
	    		logException(e);
	    		return null;
	    	}
    	}
	}


	/**
	 * On an SQLException a TableInfo built from the name alone is returned, in place of null.
	 */
	public TableInfo getTable(String tableName, String password)
	{
    	synchronized (lock)
    	{
	    	try
	    	{
		    	SQLiteDatabase db = getHelper().getWritableDatabase();
		    	return getTable(db, tableName, password);
	    	}
	    	catch (SQLException e)
	    	{
	    		logException(e);
	    		return new TableInfo(tableName);
	    	}
    	}
	}

	
	/**
	 * Cursor from getTableData, or null when the table is unknown. The caller closes it.
	 */
	public Cursor getTableData(String tableName, Collection<ColumnInfo> columns, String filterText, Collection<Integer> rowIds, boolean includeOrder)
	{
    	synchronized (lock)
    	{
	    	try
	    	{
	        	SQLiteDatabase db = getHelper().getWritableDatabase();
	        	TableInfo tableInfo = getTable(db, tableName, null);
		    	if (tableInfo.id != -1)
		    	{
		    		return getTableData(db, tableInfo, columns, filterText, rowIds, includeOrder);
		    	}
	    	}
	    	catch (SQLException e)
	    	{
	    		logException(e);
	    	}
	    	return null;
    	}
	}

	
	/**
	 * Row count of the physical table; 0 when the table is unknown or on error.
	 */
	public int getTableRowCount(String tableName)
	{
    	synchronized (lock)
    	{
	    	try
	    	{
		    	SQLiteDatabase db = getHelper().getWritableDatabase();
		    	int id = getTableId(db, tableName);
		    	if (id == -1)
		    	{
		    		return 0;
		    	}
		    	else
		    	{
		    		return getTableRowCount(db, id);
		    	}
	    	}
	    	catch (SQLException e)
	    	{
	    		logException(e);
				return 0;
	    	}
    	}
	}


	/**
	 * Tables are checked before views; null when the name is neither.
	 */
	public TableType getTableType(String targetName)
	{
		synchronized (lock)
		{
			try
			{
				SQLiteDatabase db = getHelper().getWritableDatabase();
				if (getTableId(db, targetName) != -1)
				{
					return TableType.TABLE;
				}
				else if (getViewId(db, targetName) != -1)
				{
					return TableType.VIEW;
				}
			}
			catch (SQLException e)
			{
				logException(e);
			}
			return null;
		}
	}

	
	/**
	 * Display mode stored for a table, TABLE when none is stored or the table is unknown.
	 */
	public ViewType getTableViewType(String tableName)
	{
    	synchronized (lock)
    	{
    		try
    		{
	        	SQLiteDatabase db = getHelper().getWritableDatabase();
	        	int id = getTableId(db, tableName);
		    	if (id != -1)
		    	{
		    		return getTableViewType(db, id);
		    	}
    		}
    		catch (SQLException e)
    		{
    			logException(e);
    		}
    		return ViewType.TABLE;
    	}
	}

	
	/**
	 * Tables that rows of selfTableName may be moved or copied into: those with the same digest,
	 * or with none when the source has none. The list is in name order.
	 */
	public Collection<String> getTargetTables(String selfTableName, boolean excludeSelf)
	{
    	synchronized (lock)
    	{
			try
			{
		    	SQLiteDatabase db = getHelper().getWritableDatabase();
		    	TableInfo tableInfo = getTable(db, selfTableName, null);
		    	// A view has no password, so its rows go to the tables that have none.
		    	if (tableInfo.id == -1 && getViewId(db, selfTableName) == -1)
		    	{
		    		return Collections.emptyList();
		    	}
		    	
		    	// For a view, tableInfo keeps the given name and no digest, so the unprotected
		    	// tables are listed and "NAME <> ?" drops nothing, as no table shares a view's
		    	// name.
		    	String sql;
		    	String[] args;
		    	if (excludeSelf)
		    	{
		    		// With excludeSelf set, the table's own name is left out of the list.
		    		if (tableInfo.digest == null)
		    		{
		    			sql = "SELECT name FROM tables_metadata WHERE NAME <> ? AND pass IS NULL ORDER BY name ASC";
		    			args = new String[] { tableInfo.name };
		    		}
		    		else
		    		{
		    			sql = "SELECT name FROM tables_metadata WHERE NAME <> ? AND pass = ? ORDER BY name ASC";
		    			args = new String[] { tableInfo.name, tableInfo.digest };
		    		}
		    	}
		    	else
		    	{
		    		if (tableInfo.digest == null)
		    		{
		    			sql = "SELECT name FROM tables_metadata WHERE pass IS NULL ORDER BY name ASC";
		    			args = null;
		    		}
		    		else
		    		{
		    			sql = "SELECT name FROM tables_metadata WHERE pass = ? ORDER BY name ASC";
		    			args = new String[] { tableInfo.digest };
		    		}
		    	}
				Cursor cursor = db.rawQuery(sql, args);
		    	try
		    	{
		    		int n = cursor.getCount();
		    		if (n > 0)
		    		{
		    			Collection<String> names = new ArrayList<String>(n);
		    			for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext())
		    			{
		    				names.add(cursor.getString(0));
		    			}
		    			return names;
		    		}
		    	}
		    	finally
		    	{
		    		cursor.close();
		    	}
			}
			catch (SQLException e)
			{
				logException(e);
			}
	    	return Collections.emptyList();
    	}
	}

	
	/**
	 * On an SQLException a ViewInfo built from the name alone is returned.
	 */
	public ViewInfo getView(String viewName)
	{
		synchronized (lock)
		{
			try
			{
		    	return getView(getHelper().getWritableDatabase(), viewName);
	    	}
	    	catch (SQLException e)
	    	{
	    		logException(e);
	    		return new ViewInfo(viewName);
	    	}
		}
	}


	/**
	 * Cursor from getViewData, or null when the view is unknown or no field is asked for. The
	 * caller closes it.
	 */
	public Cursor getViewData(String viewName, Collection<FieldInfo> fields, String searchText, boolean order)
	{
    	synchronized (lock)
    	{
			try
			{
		    	SQLiteDatabase db = getHelper().getWritableDatabase();
		    	ViewInfo view = getView(db, viewName);
		    	if (view.id != -1)
		    	{
		    		return getViewData(db, view, fields, searchText, order);
		    	}
			}
			catch (SQLException e)
			{
				logException(e);
			}
	    	return null;
    	}
	}

	
	/**
	 * Number of rows of v<id>, which is the number of rows of the base table.
	 */
	public int getViewRowCount(String viewName)
	{
    	synchronized (lock)
    	{
			try
			{
		    	SQLiteDatabase db = getHelper().getWritableDatabase();
		    	int viewId = getViewId(db, viewName);
		    	if (viewId == -1)
		    	{
		    		return 0;
		    	}
		    	else
		    	{
		    		return getViewRowCount(db, viewId);
		    	}
			}
			catch (SQLException e)
			{
				logException(e);
				return 0;
			}
    	}
	}

	
	/**
	 * Display mode stored for a view, TABLE by default.
	 */
	public ViewType getViewViewType(String viewName)
	{
    	synchronized (lock)
    	{
			try
			{
		    	SQLiteDatabase db = getHelper().getWritableDatabase();
		    	int viewId = getViewId(db, viewName);
		    	if (viewId != -1)
		    	{
		    		return getViewViewType(db, viewId);
		    	}
			}
			catch (SQLException e)
			{
				logException(e);
			}
    		return ViewType.TABLE;
    	}
	}

	
	/**
	 * Imports a comma-separated file into a table and returns the number of rows applied, or -1 on
	 * failure. With create set the header row makes a new table of text columns. Everything runs
	 * in one transaction.
	 */
	public int importRows(String tableName, File dataFile, String password, boolean create)
	{
    	synchronized (lock)
    	{
			try
			{
		    	// Reads through the public getTable, which takes the same lock again; Java
		    	// monitors allow that on the same thread.
		    	TableInfo table = getTable(tableName, password);
		    	// With create set, the import goes ahead even though the table lookup found no
		    	// table.
		    	if (table.id == -1 && !create)
		    	{
		    		return -1;
		    	}
		    	BufferedReader reader;
		    	try
		    	{
					reader = new BufferedReader(new InputStreamReader(new FileInputStream(dataFile), StandardCharsets.UTF_8));
		    	}
		    	catch (Exception e)
		    	{
		    		return -1;
		    	}
		    	try
		    	{
			    	SQLiteDatabase db = getHelper().getWritableDatabase();
					db.beginTransaction();
					try
					{
						// The Importer walks the whole file. State.invalid means the table could
						// not be used or created.
						Importer importer = parse(reader, db, table, password, create);
						if (importer.state == State.invalid)
						{
							return -1;
						}
						else if (importer.needSecondPass())
						{
						    	// A second pass is asked for when a relationship within the same
						    	// table pointed at a row not yet imported. The file is read again
						    	// with create off, so the rows now exist, addRow updates them by
						    	// id, and the links can be set.
						    	reader.close();
						    	reader = new BufferedReader(new InputStreamReader(new FileInputStream(dataFile), StandardCharsets.UTF_8));
							importer = parse(reader, db, table, password, false);
							if (importer.state == State.invalid)
							{
								return -1;
							}
						}
						int count = importer.getCount();
						// Commits only when at least one row was applied; a file with only a
						// header rolls back, including any table it created.
						if (count > 0)
						{
							db.setTransactionSuccessful();
						}
						return count;
					}
					finally
					{
						db.endTransaction();
					}
		    	}
		    	finally
		    	{
		    		reader.close();
		    	}
			}
			catch (Exception e)
			{
				return -1;
			}
    	}
	}

	
	/**
	 * Opening the writable database runs onCreate or onUpgrade when needed; returns false when the
	 * database is read-only or could not be opened.
	 */
	public boolean initialize()
	{
		synchronized (lock)
		{
			try
			{
				boolean readOnly = getHelper().getWritableDatabase().isReadOnly();
		    	return !readOnly;
			}
			catch (SQLException e)
			{
				logException(e);
		    	return false;
			}
		}
	}


	/**
	 * Copies one row into another table, and with move set deletes the source row. Both tables
	 * must exist and share the same digest or both have none, and a move needs two different
	 * tables. Columns are matched by name and type, and with createMissingColumns set, source
	 * columns that the target lacks by name are added first.
	 */
	public boolean moveOrCopyRow(String sourceTableName, int rowId, String targetTableName, boolean createMissingColumns, boolean move)
	{
    	synchronized (lock)
    	{
    		try
    		{
    			SQLiteDatabase db = getHelper().getWritableDatabase();
    			db.beginTransaction();
    			try
    			{
    	    		TableInfo sourceTable = getTable(db, sourceTableName, null);
    	    		if (sourceTable.id == -1)
    	    		{
    	    			// Source table does not exist
    	    			return false;
    	    		}
    	    		TableInfo targetTable = getTable(db, targetTableName, null);
    	    		if (targetTable.id == -1)
    	    		{
    	    			// Target table does not exist
    	    			return false;
    	    		}
    	    		// These two checks together allow only two equal digests or two nulls.
    	    		if ((sourceTable.digest != null) && !sourceTable.digest.equals(targetTable.digest))
    	    		{
    	    			// Source and target passwords must match
    	    			return false;
    	    		}
    	    		if ((targetTable.digest != null) && !targetTable.digest.equals(sourceTable.digest))
    	    		{
    	    			// Source and target passwords must match
    	    			return false;
    	    		}
    	    		if (move && (targetTable.id == sourceTable.id))
    	    		{
    	    			// Cannot move rows to the same table
    	    			return false;
    	    		}
    	    		if (createMissingColumns)
    	    		{
    	    			if (!createMissingColumns(db, sourceTable, targetTable))
    	    			{
    	    				return false;
    	    			}
        	    		// Reads the target again so the mapping in copyRow sees the columns just
        	    		// added.
        	    		targetTable = getTable(db, targetTableName, null);
    	    		}
    	    		if (!copyRow(db, sourceTable, rowId, targetTable))
    	    		{
    	    			return false;
    	    		}
    	    		if (move)
    	    		{
        	    		// The private deleteRow reports success every time; the source row goes
        	    		// only after the copy succeeded inside the same transaction.
        	    		if (!deleteRow(db, sourceTable.id, rowId))
        	    		{
        	    			return false;
        	    		}
    	    		}
    				db.setTransactionSuccessful();
    	    		return true;
    			}
    			finally
    			{
    				db.endTransaction();
    			}
    		}
    		catch (SQLException e)
    		{
    			logException(e);
    		}
    		return false;
    	}
	}

	
	/**
	 * Moves or copies many rows, chosen by filterText or by the ids in extraRows, under the same
	 * checks as moveOrCopyRow.
	 */
	public boolean moveOrCopyRows(String sourceTableName, String filterText, Collection<Integer> extraRows, String targetTableName, boolean createMissingColumns, boolean move)
	{
    	synchronized (lock)
    	{
    		try
    		{
    			SQLiteDatabase db = getHelper().getWritableDatabase();
    			db.beginTransaction();
    			try
    			{
    	    		TableInfo sourceTable = getTable(db, sourceTableName, null);
    	    		if (sourceTable.id == -1)
    	    		{
    	    			// Source table does not exist
    	    			return false;
    	    		}
    	    		TableInfo targetTable = getTable(db, targetTableName, null);
    	    		if (targetTable.id == -1)
    	    		{
    	    			// Target table does not exist
    	    			return false;
    	    		}
    	    		if ((sourceTable.digest != null) && !sourceTable.digest.equals(targetTable.digest))
    	    		{
    	    			// Source and target passwords must match
    	    			return false;
    	    		}
    	    		if ((targetTable.digest != null) && !targetTable.digest.equals(sourceTable.digest))
    	    		{
    	    			// Source and target passwords must match
    	    			return false;
    	    		}
    	    		// Refusing a move within one table matters here: the delete below runs the
    	    		// filter again, and in the same table it would also match the copies just
    	    		// made.
    	    		if (move && (targetTable.id == sourceTable.id))
    	    		{
    	    			// Cannot move rows to the same table
    	    			return false;
    	    		}
    	    		if (createMissingColumns)
    	    		{
    	    			if (!createMissingColumns(db, sourceTable, targetTable))
    	    			{
    	    				return false;
    	    			}
        	    		targetTable = getTable(db, targetTableName, null);
    	    		}
    	    		// 1 when rows were inserted, 0 when nothing could be searched or no listed row
    	    		// was copied, -1 when no column maps.
    	    		int rowCount = copyRows(db, sourceTable, filterText, extraRows, targetTable);
    	    		if (rowCount == 0)
    	    		{
    	    			// Nothing to copy, but not an error
    	    			return true;
    	    		}
    	    		else if (rowCount == -1)
    	    		{
    	    			// Errors in copying rows
    	    			return false;
    	    		}
    	    		if (move)
    	    		{
        	    		// Deletes the same selection again, evaluated on the source table after
        	    		// the copy.
        	    		rowCount = deleteRows(db, sourceTable, filterText, extraRows);
        	    		if (rowCount == 0)
        	    		{
        	    			// Nothing to move, but not an error
        	    			return true;
        	    		}
        	    		else if (rowCount == -1)
        	    		{
        	    			// Errors in deleting rows
        	    			return false;
        	    		}
    	    		}
    				db.setTransactionSuccessful();
    	    		return true;
    			}
    			finally
    			{
    				db.endTransaction();
    			}
    		}
    		catch (SQLException e)
    		{
    			logException(e);
    		}
    		return false;
    	}
	}


	/**
	 * Renames a column when no column of the table already has newName; with a password the name
	 * is stored encrypted and compared in that form. Returns false otherwise.
	 */
	public boolean renameColumn(String targetName, int columnId, String newName, String password)
	{
		synchronized (lock)
		{
			try
			{
				SQLiteDatabase db = getHelper().getWritableDatabase();
				db.beginTransaction();
				try
				{
					int tableId = getTableId(db, targetName);
					if (tableId != -1)
					{
						if (getColumnId(db, tableId, newName, password) == -1)
						{
							ContentValues values = new ContentValues();
							values.put("name", ((password != null) ? EncryptionUtil.encrypt(newName, password) : newName));
							db.update("columns_metadata", values, "column_id = ?", new String[] { Integer .toString(columnId) });
							db.setTransactionSuccessful();
							return true;
						}
					}
				}
				finally
				{
					db.endTransaction();
				}
			}
			catch (SQLException e)
			{
				logException(e);
			}
			return false;
		}
	}


	/**
	 * Renames a field when the view has no other field of that name.
	 */
	public boolean renameField(String targetName, int fieldId, String newName)
	{
    	synchronized (lock)
    	{
    		try
    		{
    	    	SQLiteDatabase db = getHelper().getWritableDatabase();
    			db.beginTransaction();
    	    	try
    	    	{
					int viewId = getViewId(db, targetName);
					if (viewId != -1)
					{
						if (getFieldId(db, viewId, newName) == -1)
						{
				    		ContentValues values = new ContentValues();
				    		values.put("name", newName);
				    		db.update("fields_metadata", values, "field_id = ?", new String[] {Integer.toString(fieldId)});
		    	    		db.setTransactionSuccessful();
		    	    		return true;
						}
					}
    	    	}
    	    	finally
    	    	{
    	    		db.endTransaction();
    	    	}
    		}
    		catch (SQLException e)
    		{
    			logException(e);
    		}
    		return false;
    	}
	}

	
	/**
	 * Renames a table when no table or view already has the new name; the physical table keeps its
	 * t<id> name.
	 */
	public boolean renameTable(String tableName, String newName)
	{
		synchronized (lock)
		{
			try
			{
		    	SQLiteDatabase db = getHelper().getWritableDatabase();
		    	db.beginTransaction();
		    	try
		    	{
		    		int tableId = getTableId(db, tableName);
		    		if (tableId != -1)
		    		{
		    			if (getTableId(db, newName) == -1)
		    			{
		    				if (getViewId(db, newName) == -1)
		    				{
		    		    		ContentValues values = new ContentValues();
		    		    		values.put("name", newName);
		    		    		db.update("tables_metadata", values, "table_id = ?", new String[] { Integer.toString(tableId) });
		    		    		db.setTransactionSuccessful();
		    		    		return true;
		    				}
		    			}
		    		}
		    	}
		    	finally
		    	{
		    		db.endTransaction();
		    	}
			}
			catch (SQLException e)
			{
				logException(e);
			}
			return false;
		}
	}

	
	/**
	 * Renames a view under the same rule: the new name must be free among tables and views.
	 */
	public boolean renameView(String viewName, String newName)
	{
		synchronized (lock)
		{
			try
			{
				SQLiteDatabase db = getHelper().getWritableDatabase();
				db.beginTransaction();
				try
				{
					int viewId = getViewId(db, viewName);
					if (viewId != -1)
					{
						if (getViewId(db, newName) == -1)
						{
							if (getTableId(db, newName) == -1)
							{
								ContentValues values = new ContentValues();
								values.put("name", newName);
								db.update("views_metadata", values, "view_id = ?", new String[] {Integer.toString(viewId)});
					    		db.setTransactionSuccessful();
					    		return true;
							}
						}
					}
				}
				finally
				{
					db.endTransaction();
				}
			}
			catch (SQLException e)
			{
				logException(e);
			}
			return false;
		}
	}


	/**
	 * Writes each given column's pos to metadata as it stands; the caller sets the new positions.
	 */
	public boolean reorderColumns(String targetName, Collection<ColumnInfo> columns)
	{
    	synchronized (lock)
    	{
    		try
    		{
        		SQLiteDatabase db = getHelper().getWritableDatabase();
        		db.beginTransaction();
        		try
        		{
					int tableId = getTableId(db, targetName);
					if (tableId != -1)
					{
						reorderColumns(db, tableId, columns);
						db.setTransactionSuccessful();
						return true;
					}
        		}
        		finally
        		{
        			db.endTransaction();
        		}
    		}
			catch (SQLException e)
			{
				logException(e);
			}
			return false;
    	}
	}


	/**
	 * Writes each given field's pos, as reorderColumns does.
	 */
	public boolean reorderFields(String viewName, Collection<FieldInfo> fields)
	{
    	synchronized (lock)
    	{
    		try
    		{
    	    	SQLiteDatabase db = getHelper().getWritableDatabase();
    			db.beginTransaction();
    	    	try
    	    	{
					int viewId = getViewId(db, viewName);
					if (viewId != -1)
					{
						reorderFields(db, viewId, fields);
						db.setTransactionSuccessful();
						return true;
					}
    	    	}
    	    	finally
    	    	{
    	    		db.endTransaction();
    	    	}
    		}
    		catch (SQLException e)
    		{
    			logException(e);
    		}
    		return false;
    	}
	}

	
	/**
	 * Returns null on success, the invalid-table message for an unknown table, or the
	 * SQLException's message.
	 */
	public String setBoolean(String tableName, int rowId, int columnId, boolean value, String password)
	{
    	synchronized (lock)
    	{
    		try
    		{
        		SQLiteDatabase db = getHelper().getWritableDatabase();
        		db.beginTransaction();
        		try
        		{
					int tableId = getTableId(db, tableName);
					if (tableId == -1)
					{
						return getString(R.string.invalid_table_name);
					}
					setBoolean(db, tableId, rowId, columnId, value, password);
					db.setTransactionSuccessful();
					return null;
        		}
        		finally
        		{
        			db.endTransaction();
        		}
    		}
			catch (SQLException e)
			{
				logException(e);
				return e.getMessage();
			}
    	}
	}

	
	/**
	 * Changes only the type stored in metadata. SQLite columns take values of any type, so
	 * existing values stay as they are and are read back under the new type.
	 */
	public boolean setColumnType(String tableName, int columnId, DataType type)
	{
    	synchronized (lock)
    	{
    		try
    		{
    	    	SQLiteDatabase db = getHelper().getWritableDatabase();
    			db.beginTransaction();
    	    	try
    	    	{
    	    		int tableId = getTableId(db, tableName);
    	    		if (tableId != -1)
    	    		{
    			    	ContentValues values = new ContentValues();
    			    	values.put("type", type.name());
    			    	db.update("columns_metadata", values, "column_id = ?", new String[] {Integer.toString(columnId)});
    			    	db.setTransactionSuccessful();
    			    	return true;
    	    		}
    	    	}
    	    	finally
    	    	{
    	    		db.endTransaction();
    	    	}
    		}
    		catch (SQLException e)
    		{
    			logException(e);
    		}
    		return false;
    	}
	}

	
	/**
	 * Stores the date text as given, encrypted when password is set; returns null on success or a
	 * message.
	 */
	public String setDate(String tableName, int rowId, int columnId, String value, String password)
	{
    	synchronized (lock)
    	{
    		try
    		{
        		SQLiteDatabase db = getHelper().getWritableDatabase();
        		db.beginTransaction();
        		try
        		{
					int tableId = getTableId(db, tableName);
					if (tableId == -1)
					{
						return getString(R.string.invalid_table_name);
					}
					setDate(db, tableId, rowId, columnId, value, password);
					db.setTransactionSuccessful();
					return null;
        		}
        		finally
        		{
        			db.endTransaction();
        		}
    		}
			catch (SQLException e)
			{
				logException(e);
				return e.getMessage();
			}
    	}
	}


	/**
	 * Importer states: columnToken and columnQuoted while reading the header row, rowToken and
	 * rowQuoted for data rows, invalid to stop the import.
	 */
	private static enum State { columnToken, columnQuoted, rowToken, rowQuoted, invalid };


    /**
     * Same pattern as setDate, for a date-time cell.
     */
    public String setDateTime(String tableName, int rowId, int columnId, String dateTime, String password) {
        synchronized (lock) {
            try {
                SQLiteDatabase db = getHelper().getWritableDatabase();
                db.beginTransaction();
                try {
                    int tableId = getTableId(db, tableName);
                    if (tableId != -1) {
                        setDateTime(db, tableId, rowId, columnId, dateTime, password);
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
     * Changes a field's stored type; the SQL view is not rebuilt, since its fields are all NULL
     * placeholders.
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
     * Stores image bytes, or with a password their encrypted ImageUtil encoding; returns null on
     * success or a message.
     */
    public String setImage(String tableName, int rowId, int columnId, byte[] image, String password) {
        synchronized (lock) {
            try {
                SQLiteDatabase db = getHelper().getWritableDatabase();
                db.beginTransaction();
                try {
                    int tableId = getTableId(db, tableName);
                    if (tableId != -1) {
                        setImage(db, tableId, rowId, columnId, image, password);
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
     * Stores a long, or its decimal text encrypted when password is set.
     */
    public String setInteger(String tableName, int rowId, int columnId, long value, String password) {
        synchronized (lock) {
            try {
                SQLiteDatabase db = getHelper().getWritableDatabase();
                db.beginTransaction();
                try {
                    int tableId = getTableId(db, tableName);
                    if (tableId != -1) {
                        setInteger(db, tableId, rowId, columnId, value, password);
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
     * Clears one cell; works for any column type and needs no password.
     */
    public String setNull(String tableName, int rowId, int columnId) {
        synchronized (lock) {
            try {
                SQLiteDatabase db = getHelper().getWritableDatabase();
                db.beginTransaction();
                try {
                    int tableId = getTableId(db, tableName);
                    if (tableId != -1) {
                        setNull(db, tableId, rowId, columnId);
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
     * Changes or removes a table's password and re-encodes everything stored with the old one. The
     * table is read with oldPassword so names come back decrypted, the digest is replaced, every
     * column name is stored again, and every non-null cell of every row is rewritten. Relationship
     * values are row ids and stay untouched.
     */
    public boolean setPassword(String tableName, String oldPassword, String newPassword) {
        synchronized (lock) {
            try {
                SQLiteDatabase db = getHelper().getWritableDatabase();
                db.beginTransaction();
                try {
                    // A wrong oldPassword is not detected here; it only decides how names and
                    // values are decrypted below.
                    TableInfo table = getTable(db, tableName, oldPassword);
                    if (table.id == -1) {
                        return false;
                    }
                    setTableDigest(db, table, newPassword);
                    for (ColumnInfo column : table.columns.values()) {
                        ContentValues values = new ContentValues();
                        // Names are stored in plain text when the new password is null, and
                        // encrypted with it otherwise.
                        values.put("name", newPassword == null ? column.name : EncryptionUtil.encrypt(column.name, newPassword));
                        db.update("columns_metadata", values, "column_id = ?", new String[]{Integer.toString(column.id)});
                    }
                    if (!table.columns.isEmpty()) {
                        // Layout from getTableData: row id at 0, then one position per column and
                        // two per relationship.
                        Cursor cursor = getTableData(db, table, table.columns.values(), null, null, false);
                        try {
                            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                                int rowId = cursor.getInt(0);
                                ContentValues values = new ContentValues();
                                int dataColumn = 1;
                                for (ColumnInfo column : table.columns.values()) {
                                    if (column.type == DataType.RELATIONSHIP) {
                                        // Skips both relationship positions: the stored related
                                        // row id and the joined related value.
                                        dataColumn += 2;
                                    } else {
                                        if (!cursor.isNull(dataColumn)) {
                                            String value;
                                            // Without an old password the cells hold typed values;
                                            // each is turned into text first and then encrypted
                                            // with the new password.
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
                                                        // Images turn into their ImageUtil text encoding,
                                                        // the same form setImage encrypts.
                                                        value = ImageUtil.encode(cursor.getBlob(dataColumn));
                                                        break;
                                                    default:
                                                        throw new IllegalStateException();
                                                }
                                                values.put("c" + column.id, EncryptionUtil.encrypt(value, newPassword));
                                            } else {
                                                // With an old password every cell holds encrypted
                                                // text; once decrypted it is either turned back into
                                                // its native type or encrypted again with the new
                                                // password.
                                                value = EncryptionUtil.decrypt(cursor.getString(dataColumn), oldPassword);
                                                if (newPassword == null) {
                                                    try {
                                                        switch (column.type) {
                                                            case TEXT:
                                                                values.put("c" + column.id, value);
                                                                break;
                                                            case INTEGER:
                                                                // Text that does not parse as a number leaves that
                                                                // cell as it was, through the NumberFormatException
                                                                // handler below.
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
                                        // Advances one position for each non-relationship column,
                                        // whether its cell was null or not.
                                        dataColumn++;
                                    }
                                }
                                // Only rows with something to change are written back.
                                if (values.size() > 0) {
                                    db.update("t" + table.id, values, "id = ?", new String[]{Integer.toString(rowId)});
                                }
                            }
                        } finally {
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
     * Stores a double, or its text encrypted when password is set.
     */
    public String setReal(String tableName, int rowId, int columnId, double value, String password) {
        synchronized (lock) {
            try {
                SQLiteDatabase db = getHelper().getWritableDatabase();
                db.beginTransaction();
                try {
                    int tableId = getTableId(db, tableName);
                    if (tableId != -1) {
                        setReal(db, tableId, rowId, columnId, value, password);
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
     * Links row rowId to relatedRowId through relationship column columnId. The column must belong
     * to the named table and be a relationship, and the related table is taken from the column's
     * "rel" metadata.
     */
    public String setRelated(String tableName, int columnId, int rowId, int relatedRowId) {
        synchronized (lock) {
            try {
                SQLiteDatabase db = getHelper().getWritableDatabase();
                db.beginTransaction();
                try {
                    int tableId = getTableId(db, tableName);
                    if (tableId != -1) {
                        int relatedColumnId = getRelatedColumnId(db, columnId);
                        ColumnInfo info = getColumn(db, columnId, null);
                        // getColumn leaves relationship details out of its ColumnInfo, but type
                        // and table are set, which is all this check reads.
                        if (info == null || info.table != tableId || info.type != DataType.RELATIONSHIP) {
                            return getString(R.string.invalid_column_name);
                        }
                        setRelated(db, tableId, columnId, rowId, getTableId(db, relatedColumnId), relatedColumnId, relatedRowId);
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
     * Links a column to a column of another table by storing the related column id in "rel". The
     * column name is looked up with the table's password, the related one with none. Any name
     * that does not resolve returns false without writing anything.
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
                    int columnId = getColumnId(db, tableId, columnName, password);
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
     * Sets or clears the lock bit in a table's options and keeps the other bits.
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
                        // With options 5, locking gives 5 | 2 = 7 and unlocking gives 7 & ~2 = 5.
                        values.put("options", table.options | 2);
                    } else {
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
     * Sets a table's page sizes: -1 leaves a size unchanged, and any other value below 1 is stored
     * as PAGE_SIZE. For example (0, -1) stores table_page 50 and leaves form_page alone. When both
     * are -1 nothing is written, yet true is returned.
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
                        values.put("table_page", tablePageSize < 1 ? PAGE_SIZE : tablePageSize);
                    }
                    if (formPageSize != -1) {
                        values.put("form_page", formPageSize < 1 ? PAGE_SIZE : formPageSize);
                    }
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
     * Stores the display mode by its enum name.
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


    /**
     * Stores text, encrypted when password is set; also used for the other text-based types.
     */
    public String setText(String tableName, int rowId, int columnId, String text, String password) {
        synchronized (lock) {
            try {
                SQLiteDatabase db = getHelper().getWritableDatabase();
                db.beginTransaction();
                try {
                    int tableId = getTableId(db, tableName);
                    if (tableId != -1) {
                        setText(db, tableId, rowId, columnId, text, password);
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
     * Stores time text, encrypted when password is set.
     */
    public String setTime(String tableName, int rowId, int columnId, String time, String password) {
        synchronized (lock) {
            try {
                SQLiteDatabase db = getHelper().getWritableDatabase();
                db.beginTransaction();
                try {
                    int tableId = getTableId(db, tableName);
                    if (tableId != -1) {
                        setTime(db, tableId, rowId, columnId, time, password);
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
     * Same lock-bit toggle as setTableLocked, on views_metadata.
     */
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
     * Same page-size rules as setTablePageSizes, for a view.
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
                        values.put("table_page", tablePageSize < 1 ? PAGE_SIZE : tablePageSize);
                    }
                    if (formPageSize != -1) {
                        values.put("form_page", formPageSize < 1 ? PAGE_SIZE : formPageSize);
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
     * Stores a view's display mode by its enum name.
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
     * Saves the sort order of a table. The map's iteration order gives the priority, key -1 means
     * the row id and is stored as a NULL sortN, and the slots not used are cleared. For {-1: DESC,
     * 7: ASC}: sort1 NULL with dir1 = DESC's ordinal, sort2 7 with dir2 = ASC's ordinal, sort3 to
     * sort5 and dir3 to dir5 NULL.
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
                    for (int columnId: sortOrder.keySet()) {
                        if (columnId == -1) {
                            values.putNull("sort" + i);
                        } else {
                            values.put("sort" + i, columnId);
                        }
                        values.put("dir" + i, sortOrder.get(columnId).ordinal());
                        i++;
                    }
                    // Clearing the rest removes sort keys left from an earlier, longer order.
                    for (; i <= MAX_SORT; i++) {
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
     * Saves a view's sort order the same way, but keys are written as given; getView drops any -1
     * entry when reading.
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
                    for (; i <= MAX_SORT; i++) {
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
     * True when exactly one table has this name.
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


	/**
	 * Brings one table's stored data up to the current version. The version comes from the table's
	 * ver in metadata, not from the TableInfo. Tables below 18 get their date and time values
	 * converted, and any table below DB_VERSION has ver raised. Returns false only on an
	 * SQLException.
	 */
	public boolean upgradeTable(TableInfo table, String password) {
		synchronized (lock) {
			try {
				SQLiteDatabase db = getHelper().getWritableDatabase();
				db.beginTransaction();
				try {
					int ver = getTableVersion(db, table.id);

					if (ver < 18) {
						// The password is needed because protected date and time values are stored
						// encrypted and must be decrypted to convert them.
						upgradeTableToVersion18(db, table, password);
					}

					if (ver < DB_VERSION) {
						// The TableInfo is updated as well, so the caller's copy shows the new
						// version.
						table.ver = DB_VERSION;
						ContentValues values = new ContentValues();
						values.put("ver", DB_VERSION);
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


	/**
	 * Repairs and compacts the database in three transactions and then runs VACUUM, which SQLite
	 * cannot do inside a transaction.
	 */
	public boolean vacuum() {
		synchronized (lock) {
			try {
				SQLiteDatabase db = getHelper().getWritableDatabase();
				db.beginTransaction();
				try {
					// fixTables tries to add every metadata column that might be missing; the work
					// is kept only when something was added or the version changed.
					if (fixTables(db)) {
						db.setTransactionSuccessful();
					}
				} finally {
					db.endTransaction();
				}
				db.beginTransaction();
				try {
					// Rebuilds the metadata tables with the current schema, keeping their ids, and
					// drops column metadata of tables that no longer exist.
					recreateMetaDataTables(db);

					Collection<Integer> tableIds = getTableIds(db);

					// Leftover "n" tables from an earlier interrupted run are dropped before new
					// ones are made.
					dropNewTables(db, tableIds);
					createNewTables(db, tableIds);
					// Plain columns go in first, then relationship columns that reference the new
					// "n" tables; then the rows are copied with their ids kept.
					createNewColumns(db, tableIds);
					copyDataToNewTables(db, tableIds);

					// Each t<id> is dropped and n<id> takes its name, so the rebuilt tables
					// replace the originals.
					restoreTables(db, tableIds);

					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
				db.beginTransaction();
				try {
					// Drops the tables that deleteTable renamed to "o<id>" and empties old_tables.
					deleteOldTables(db);
					db.setTransactionSuccessful();
				} finally {
					db.endTransaction();
				}
				db.execSQL("VACUUM");
			} catch (SQLException e) {
				logException(e);
				return false;
			}

			return true;
		}
	}


	/**
	 * Tells which source columns, or view fields, have a matching column in the destination, as a
	 * map from name to true or false in source order. Returns null when the move or copy could not
	 * be done: a missing table, unequal digests, no column matching at all, or with strict set,
	 * the same table.
	 */
	public Map<String, Boolean> validateRowMoveOrCopy(String sourceName, String destinationName, String password, boolean strict) {
		synchronized (lock) {
			try {
				SQLiteDatabase db = getHelper().getWritableDatabase();
				TableInfo source = getTable(db, sourceName, password);
				if (source.id == -1) {
					// A view is copied, field by field, into a table without a password only.
					ViewInfo view = getView(db, sourceName);
					TableInfo table = getTable(db, destinationName, null);
					// A view source only goes into a table without a password, as in the public
					// copyRows.
					Map<Integer, Integer> fieldMapping = (view.id == -1 || table.id == -1 || table.digest != null) ? null : getColumnMapping(view, table);
					if (fieldMapping == null) {
						return null;
					}
					Map<String, Boolean> result = new LinkedHashMap<String, Boolean>();
					for (FieldInfo field : view.fields.values()) {
						result.put(field.name, fieldMapping.get(field.id) != null);
					}
					return result;
				}
				// Both tables are read with the same password, so encrypted column names come back
				// as plain names and can be compared.
				TableInfo dest = getTable(db, destinationName, password);
				if (dest.id == -1) {
					return null;
				}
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


	/**
	 * Adds sortN, referencing a column id with ON DELETE SET NULL so deleting a column clears that
	 * sort slot, and dirN to hold the SortDirection ordinal.
	 */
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


	/**
	 * Same as addSortColumn, with sortN referencing a field id.
	 */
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


	/**
	 * Copies every row of t<id> into n<id>, keeping ids so relationship values and references stay
	 * valid. The column list comes from metadata, and each column must already exist in n<id>.
	 */
	private void copyDataToNewTables(SQLiteDatabase db, Collection<Integer> tableIds) {
		for (Integer tableId : tableIds) {
			StringBuilder query = new StringBuilder("INSERT INTO n");
			StringBuilder select = new StringBuilder("SELECT id");
			query.append(tableId);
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


	/**
	 * Inserts a copy of one row into dest, taking only the source columns that map to a dest
	 * column. The copy gets a new id from dest, and relationship values are copied as row ids,
	 * which stay meaningful because a relationship only maps to one with the same related table.
	 * Returns false when no column maps.
	 */
	private boolean copyRow(SQLiteDatabase db, TableInfo source, int rowId, TableInfo dest) {
		Map<Integer, Integer> columnMapping = getColumnMapping(source, dest);
		if (columnMapping == null) {
			return false;
		}
		StringBuilder insert = new StringBuilder("INSERT INTO t");
		insert.append(dest.id);
		insert.append(" (");
		boolean first = true;
		// The insert list and the select list are built by two loops over the same columns with
		// the same skips, so their entries pair up one to one.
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


	/**
	 * Copies rows from one table to another. With rows given, each listed row is copied by
	 * copyRow, and the result is 1 if any was copied, else 0. Otherwise the rows matching filter
	 * are copied in one INSERT ... SELECT, and a null filter copies every row. Returns 1 after
	 * that insert, 0 when nothing could be searched, and -1 when no column maps.
	 */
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
			return (count > 0) ? 1 : 0;
		}
		// The filter becomes a LIKE pattern plus an optional set of column names to search in.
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
			// Related tables are joined only when there is a search, so related values can be
			// matched in the WHERE clause.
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
		// Aliases j1, j2, ... follow the relationship columns in table order; the WHERE loop below
		// counts the same way.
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
			List<ColumnInfo> all = getSearcheableColumns(source.columns.values());
			if (all.isEmpty()) {
				return 0;
			}
			insert.append(" WHERE ");
			first = true;
			rel = 1;
			for (ColumnInfo column : all) {
				// A relationship column left out by the column list still uses up its alias
				// number. With relationships A and B and only B named, A is skipped, the count
				// moves to 2, and B is matched through j2.
				if (columns != null && !columns.contains(column.name)) {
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
					// A relationship is searched through the related table's value, as it is
					// shown, not through the stored row id.
					insert.append("j");
					insert.append(rel);
					insert.append(".c");
					insert.append(column.relId);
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
			// no searchable column is named, so no row is copied
			if (first) {
				return 0;
			}
		}
		db.execSQL(insert.toString(), args.toArray(new String[args.size()]));
		return 1;
	}


	/**
	 * Copies view rows into a table: each mapped field f<id> of v<id> is inserted into its
	 * matching c<id>. The return values follow the table version: 1 after the insert, 0 when
	 * nothing could be searched, -1 when no field maps.
	 */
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
			List<FieldInfo> all = getSearcheableFields(source.fields.values());
			if (all.isEmpty()) {
				return 0;
			}
			insert.append(" WHERE ");
			first = true;
			for (FieldInfo field : all) {
				// Fields not named in the filter's column list are left out of the search.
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
			if (first) {
				return 0;
			}
		}
		db.execSQL(insert.toString(), args.toArray(new String[args.size()]));
		return 1;
	}


	/**
	 * Adds a relationship column: a metadata row with "rel" set to the related column id, and a
	 * physical INTEGER column holding related row ids. ON DELETE SET NULL clears a link when its
	 * related row is deleted. Returns the new column id, or -1 when a column of that name exists.
	 */
	private int createColumn(SQLiteDatabase db, int tableId, String name, int relTableId, int relId, String password) {
		int columnId = getColumnId(db, tableId, name, null);
		if (columnId != -1) {
			return -1;
		}
		ContentValues values = new ContentValues();
		values.put("table_id", tableId);
		values.put("name", (password != null) ? EncryptionUtil.encrypt(name, password) : name);
		values.put("type", DataType.RELATIONSHIP.name());
		// A new column gets the largest position, so it sorts after the others until positions are
		// rewritten.
		values.put("pos", Integer.MAX_VALUE);
		values.put("rel", relId);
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
		buf.append("(id) ON DELETE SET NULL DEFERRABLE INITIALLY DEFERRED");
		db.execSQL(buf.toString());
		return columnId;
	}


	/**
	 * Adds a typed column with getDBType's SQL type; returns -1 when the name exists, compared in
	 * its stored form when a password is given.
	 */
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


	/**
	 * Adds a field and rebuilds v<id>; returns -1 when the view has a field of that name.
	 */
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
		// A view cannot be altered in place, so it is dropped and created again from the current
		// field list.
		deleteView(db, viewId);
		createView(db, viewId);
		return fieldId;
	}


	/**
	 * Creates the five metadata tables under the names given, so vacuum can build "n"-prefixed
	 * copies with the same schema. The CASCADE references delete a table's columns and views with
	 * it, a view's fields with it, and columns whose "rel" points at a deleted column; the sort
	 * references only set the slot to NULL.
	 */
	private void createMetaDataTables(SQLiteDatabase db, String tablesTable, String columnsTable, String viewsTable, String fieldsTable, String tableNamesTable) {
		db.execSQL("CREATE TABLE " + tablesTable + " (table_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, pass TEXT, table_page INTEGER, form_page INTEGER, options INTEGER, ver INTEGER, view TEXT)");
		db.execSQL("CREATE TABLE " + columnsTable + " (column_id INTEGER PRIMARY KEY AUTOINCREMENT, table_id INTEGER REFERENCES " + tablesTable + "(table_id) ON DELETE CASCADE DEFERRABLE INITIALLY DEFERRED, name TEXT, type TEXT, pos UNSIGNED INTEGER, rel INTEGER REFERENCES " + columnsTable + "(column_id) ON DELETE CASCADE DEFERRABLE INITIALLY DEFERRED)");
		db.execSQL("CREATE TABLE " + viewsTable + " (view_id INTEGER PRIMARY KEY AUTOINCREMENT, table_id INTEGER REFERENCES " + tablesTable + "(table_id) ON DELETE CASCADE DEFERRABLE INITIALLY DEFERRED, name TEXT,  table_page INTEGER, form_page INTEGER, options INTEGER, ver INTEGER, view TEXT)");
		db.execSQL("CREATE TABLE " + fieldsTable + " (field_id INTEGER PRIMARY KEY AUTOINCREMENT, view_id INTEGER REFERENCES " + viewsTable + "(view_id) ON DELETE CASCADE DEFERRABLE INITIALLY DEFERRED, name TEXT, type TEXT, formula TEXT, pos UNSIGNED INTEGER)");
		for (int i = 1; i <= MAX_SORT; ++i) {
			addSortColumn(db, tablesTable, columnsTable, i);
		}
		for (int i = 1; i <= MAX_SORT; ++i) {
			addSortField(db, viewsTable, fieldsTable, i);
		}
		db.execSQL("CREATE TABLE " + tableNamesTable + " (table_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT)");
	}


	/**
	 * Adds to dest each source column that dest lacks by name, with the same type, or the same
	 * relationship target. Names are created without a password: they come from a table read with
	 * none, so they are already in stored form. Returns false as soon as one cannot be created.
	 */
	private boolean createMissingColumns(SQLiteDatabase db, TableInfo source, TableInfo dest) {
		Collection<ColumnInfo> missingColumns = getMissingColumns(source, dest);
		if (missingColumns.isEmpty()) {
			return true;
		}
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


	/**
	 * Adds to dest each view field that dest lacks by name, with the field's type.
	 */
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


	/**
	 * Adds every column of each t<id> to its n<id> copy, keeping column ids.
	 */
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
				// A relationship without a resolved related table gets no column in the copy.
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


	/**
	 * Each rebuilt table starts with only its id column; createNewColumns adds the rest.
	 */
	private void createNewTables(SQLiteDatabase db, Collection<Integer> tableIds) {
		for (Integer tableId : tableIds) {
			db.execSQL("CREATE TABLE n" + tableId + " (id INTEGER PRIMARY KEY AUTOINCREMENT)");
		}
	}


	/**
	 * Inserts an empty row through the nullColumnHack c<columnId>, since SQLite needs at least one
	 * named column in an INSERT. With rowId -1 the id comes from AUTOINCREMENT, otherwise the
	 * given id is used. Returns the new row id, or -1 when columnId is -1 or the insert fails.
	 */
	private int createRow(SQLiteDatabase db, int tableId, int columnId, int rowId) {
		if (columnId == -1) {
			return -1;
		}
		ContentValues cv = new ContentValues();
		if (rowId != -1) {
			cv.put("id", rowId);
		}
		return (int) db.insert("t" + tableId, "c" + columnId, cv);
	}


	/**
	 * Inserts a row in which each date, time and date-time column holds initialDate in raw form,
	 * encrypted with the password if one is given. With a null initialDate the row stays empty.
	 * The first column serves as the nullColumnHack; -1 is returned when the table has no columns.
	 */
	private int createRow(SQLiteDatabase db, TableInfo table, Date initialDate, String password) {
		ContentValues cv = new ContentValues();
		DateTimeHelper helper = getDateTimeHelper();
		int firstColumn = -1;
		for (ColumnInfo column : table.columns.values()) {
			if (firstColumn == -1) {
				firstColumn = column.id;
			}
			if (initialDate == null) {
				continue;
			}
			if (column.type == DataType.DATE) {
				String rawDate = helper.getDateRaw(helper.getDateInfo(initialDate));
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
		return (int) db.insert("t" + table.id, "c" + firstColumn, cv);
	}


	/**
	 * Creates the metadata row and an empty t<id>. The name must be unused by any table or view,
	 * "pass" holds the password's digest, and ver is set to DB_VERSION so upgradeTable leaves the
	 * new table alone.
	 */
	private boolean createTable(SQLiteDatabase db, String name, String password) {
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
			values.put("pass", EncryptionUtil.getDigest(password));
		}
		values.put("ver", DB_VERSION);
		tableId = (int) db.insert("tables_metadata", null, values);
		db.execSQL("CREATE TABLE t" + tableId + " (id INTEGER PRIMARY KEY AUTOINCREMENT)");
		return true;
	}


	/**
	 * Creates v<viewId> selecting one NULL per field from the base table, so the view has one row
	 * per base-table row and no stored values. Fields 3 and 4 over table 2 give "CREATE VIEW v9 AS
	 * SELECT NULL AS f3, NULL AS f4 FROM t2".
	 */
	private boolean createView(SQLiteDatabase db, int viewId) {
		ViewInfo view = getView(db, viewId);
		final StringBuilder buf = new StringBuilder("CREATE VIEW v" + viewId + " AS SELECT ");
		// With no fields the view still needs one result column; LIMIT 0 makes it return no rows.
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
				buf.append("NULL AS f" + field.id);
			}
			buf.append(" FROM t" + view.tableId);
		}
		db.execSQL(buf.toString());
		return true;
	}


	/**
	 * Adds the metadata row for a new view over the named table, then builds its SQL view.
	 */
	private boolean createView(SQLiteDatabase database, String view, String table) {
		if (getViewId(database, view) != -1)
			return false;
		if (getTableId(database, view) != -1)
			return false;
		int tableId = getTableId(database, table);
		if (tableId == -1)
			return false;
		ContentValues values = new ContentValues();
		values.put("name", view);
		values.put("table_id", tableId);
		values.put("ver", DB_VERSION);
		tableId = (int) database.insert("views_metadata", null, values);
		return createView(database, tableId);
	}


	/**
	 * Deletes a column's metadata after deleting, one level at a time, every column of any table
	 * whose "rel" points at it. The physical column stays, and with clearValues its values are set
	 * to NULL first. The map from getRelatedColumns gives column id as key and table id as value.
	 */
	private void deleteColumn(SQLiteDatabase database, int tableId, int columnId,
			boolean clearValues, boolean reorder) {
		if (clearValues) {
			ContentValues values = new ContentValues();
			values.putNull("c" + columnId);
			database.update("t" + tableId, values, null, null);
		}
		for (Map.Entry<Integer, Integer> entry : getRelatedColumns(database, columnId).entrySet())
			deleteColumn(database, entry.getValue(), entry.getKey(), true, true);
		database.delete("columns_metadata", "column_id = ?", new String[] { Integer
				.toString(columnId) });
		// Rewrites the positions of the remaining columns from a fresh getColumns call.
		if (reorder)
			reorderColumns(database, tableId, getColumns(database, tableId, null));
	}


	/**
	 * Removes a field's metadata, optionally rewrites positions, and rebuilds the view without it.
	 */
	private void deleteField(SQLiteDatabase database, int viewId, int fieldId, boolean reorder) {
		database.delete("fields_metadata", "field_id = ?", new String[] { Integer
				.toString(fieldId) });
		if (reorder)
			reorderFields(database, viewId, getFields(database, viewId));
		deleteView(database, viewId);
		createView(database, viewId);
	}


	/**
	 * Drops every "o<id>" table listed in old_tables and then clears the list, so each is dropped
	 * only once.
	 */
	private void deleteOldTables(SQLiteDatabase database) {
		Cursor cursor = database.rawQuery("SELECT table_id FROM old_tables", null);
		try {
			if (cursor.getCount() > 0) {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					database.execSQL("DROP TABLE o" + cursor.getInt(0));
					cursor.moveToNext();
				}
			}
		} finally {
			cursor.close();
		}
		database.delete("old_tables", null, null);
	}


	/**
	 * Deletes one row by id; reports success even when no row had that id.
	 */
	private boolean deleteRow(SQLiteDatabase database, int table, int id) {
		database.delete("t" + table, "id = ?", new String[] { Integer
				.toString(id) });
		return true;
	}


	/**
	 * Returns 1 or 0 as a flag, not a row count. With neither filter nor ids, every row is
	 * deleted and 1 is returned even if the table was empty.
	 */
	private int deleteRows(SQLiteDatabase database, TableInfo table,
			String filter, Collection<Integer> rows) {
		if (filter == null) {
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
		// Only the row ids are selected, since columns is null; the filter is applied as
		// getTableData applies it.
		Cursor cursor = getTableData(database, table, null, filter, null, false);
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


	/**
	 * Drops the SQL view only; the metadata rows are handled by the caller.
	 */
	private void deleteView(SQLiteDatabase database, int viewId) {
		database.execSQL("DROP VIEW v" + viewId);
	}


	/**
	 * IF EXISTS covers tables that an interrupted earlier run did or did not leave behind.
	 */
	private void dropNewTables(SQLiteDatabase database, Collection<Integer> tables) {
		for (int table : tables)
			database.execSQL("DROP TABLE IF EXISTS n" + table);
	}


	/**
	 * Runs one statement and reports success, without logging, so statements expected to fail on a
	 * current schema stay quiet.
	 */
	private boolean execSQL(SQLiteDatabase database, String sql) {
		try {
			database.execSQL(sql);
			return true;
		} catch (SQLException exc) {
			return false;
		}
	}


	/**
	 * Tries to add each metadata column and the old_tables table; on a current schema each
	 * statement fails and is ignored. Returns true when anything was added or the stored version
	 * differed from DB_VERSION, telling vacuum to commit.
	 */
	private boolean fixTables(SQLiteDatabase database) {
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
			for (int sort = 1; sort <= MAX_SORT; ++sort)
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
			for (int sort = 1; sort <= MAX_SORT; ++sort)
				addSortField(database, "views_metadata", "fields_metadata", sort);
			update = true;
		} catch (SQLException exc) {
		}
		if (execSQL(database,
				"CREATE TABLE old_tables (table_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT)"))
			update = true;
		try {
			// Sets the SQLite user version so the helper does not run onUpgrade on top of this
			// repair.
			if (database.getVersion() != DB_VERSION) {
				database.setVersion(DB_VERSION);
				update = true;
			}
		} catch (SQLException exc) {
		}
		return update;
	}


	/**
	 * Finds the column's table, then walks that table's columns in display order to work out the
	 * column's 1-based position; returns null when the column or its table is not found. The
	 * ColumnInfo it returns carries no relationship details.
	 */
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
				int position = 1;
				while (!cursor.isAfterLast()) {
					if (columnId == cursor.getInt(0)) {
						// With a password the stored name is decrypted; without one it is returned
						// in stored form.
						String name = (password == null) ? cursor.getString(1) : EncryptionUtil
								.decrypt(cursor.getString(1), password);
						DataType type = DataType.getValueOf(cursor.getString(2));
						if (type == null) {
							cursor.moveToNext();
							continue;
						}
						return new ColumnInfo(tableId, columnId, name, type, position, count);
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


	/**
	 * Number of column metadata rows for the table.
	 */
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


	/**
	 * Compares the name in stored form, encrypted first when a password is given, so a protected
	 * table's columns can only be found with its password. Returns -1 when none or more than one
	 * column matches.
	 */
	private int getColumnId(SQLiteDatabase database, int tableId, String name, String password) {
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


	/**
	 * Maps each source column id to the id of the first target column with the same name, the same
	 * type and, for a relationship, the same related table; a null value means no match. Returns
	 * null when no column matched at all, which callers treat as failure.
	 */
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


	/**
	 * Maps view field ids to columns of the same name and type; null when no field matched.
	 */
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
				map.put(field.id, null);
			}
		}
		return noMatch ? null : map;
	}


	/**
	 * Reads a table's columns in display order, names decrypted with password. A row whose type
	 * text is not a known DataType is skipped, and so is a relationship whose related column
	 * cannot be found. A relationship carries its related table, column, type and that table's
	 * digest, which getColumnValue uses to hide protected values.
	 */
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
				DataType type = DataType.getValueOf(cursor.getString(2));
				if (type == null) {
					cursor.moveToNext();
					continue;
				}
				if (cursor.isNull(3))
					columns.add(new ColumnInfo(tableId, columnId, name, type, position,
						count));
				else {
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


	/**
	 * Date and time conversions go through the application's shared helper.
	 */
	private DateTimeHelper getDateTimeHelper() {
		return app.getDateTimeHelper();
	}


	/**
	 * SQL type used when adding a column. Every non-image type that holds text maps to TEXT, and
	 * images to BLOB. A relationship has its own REFERENCES definition in createColumn and must
	 * not come here.
	 */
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
		case RELATIONSHIP:
			throw new IllegalStateException();
		}
		throw new IllegalStateException();
	}


	/**
	 * Field id by exact name within the view, or -1 when none or more than one matches.
	 */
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


	/**
	 * Reads a view's fields in display order; a formula that is blank after trimming becomes null,
	 * and unknown type texts are skipped.
	 */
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


	/**
	 * Lowest column id of the table, used as the nullColumnHack when an empty row is inserted.
	 */
	private int getFirstColumnId(SQLiteDatabase database, int tableId) {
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
	 * Builds the helper on first use; a null path throws an SQLException with a resource message,
	 * which the public callers log. Opening the database through it runs onCreate, onUpgrade and
	 * onOpen.
	 */
	private SQLiteOpenHelper getHelper() {
		synchronized (lock) {
			if (helper == null) {
				if (databaseFilePath == null)
					throw new SQLException(getString(R.string.database_error));
				helper = new SQLiteOpenHelper(app, databaseFilePath, null, DB_VERSION) {
					@Override
					public void onCreate(SQLiteDatabase database) {
						synchronized (lock) {
							try {
								database.beginTransaction();
								try {
									// A new database gets all metadata tables in one transaction,
									// so a half-built schema is never committed.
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
									// SQLite leaves foreign keys off on each new connection, and
									// the CASCADE and SET NULL rules of the metadata and
									// relationship columns only act with them on.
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
									// Each step runs for every version newer than the stored one,
									// in ascending order. Each step logs and skips its own
									// SQLException, so the later steps still run.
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
									// rolls back every step together and is logged and rethrown,
									// so the database does not open with the old schema.
									if (oldVersion < DB_VERSION) {
										database.setVersion(DB_VERSION);
										database.setTransactionSuccessful();
									}
								} finally {
									database.endTransaction();
								}
							} catch (SQLException exc) {
								logException(exc);
								throw exc;
							}
						}
					}
				};
			}
			return helper;
		}
	}


	/**
	 * Reads one image cell: raw bytes without a password; with one, the stored encrypted text is
	 * decrypted and decoded back to bytes. Returns null when the row is missing.
	 */
	private byte[] getImage(SQLiteDatabase database, int tableId, int id, int columnId, String password) {
		Cursor cursor = database.rawQuery("SELECT c" + columnId
				+ " FROM t" + tableId + " WHERE id = ?",
				new String[] { Integer.toString(id) });
		try {
			cursor.moveToFirst();
			if (cursor.isAfterLast())
				return null;
			return (password == null) ? cursor.getBlob(0) : ImageUtil.decode(EncryptionUtil
					.decrypt(cursor.getString(0), password));
		} finally {
			cursor.close();
		}
	}


    /**
     * Counts rows that match query in any searchable column, searching related values through LEFT
     * OUTER JOINs. Column names in the query's further lines are not used here. A table with a
     * password gives 0, since its values are stored encrypted and LIKE cannot match them.
     */
    private int getMatchingTableRowCount(SQLiteDatabase db, TableInfo table, String query) {
        if (query == null) {
            return getTableRowCount(db, table.id);
        }
        if (table.digest == null) {
            boolean first = true;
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
            int j = 1;
            // Aliases j1, j2, ... are given in the order of the relationship columns, and the
            // WHERE loop numbers them the same way.
            for (Map.Entry<Integer, Integer> entry : rel.entrySet()) {
                sql.append(" LEFT OUTER JOIN t");
                sql.append(entry.getValue());
                sql.append(" j");
                sql.append(j);
                sql.append(" ON t");
                sql.append(table.id);
                sql.append(".c");
                sql.append(entry.getKey());
                sql.append(" = j");
                sql.append(j);
                sql.append(".id");
                j++;
            }
            Collection<String> args = new ArrayList<String>(table.columns.size());
            List<ColumnInfo> columns = getSearcheableColumns(table.columns.values());
            if (columns.isEmpty()) {
                return 0;
            }
            sql.append(" WHERE ");
            j = 1;
            for (ColumnInfo column : columns) {
                if (column.type == DataType.RELATIONSHIP) {
                    if (first) {
                        first = false;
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
                    if (first) {
                        first = false;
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
     * Counts matching rows of v<id> over all searchable fields; a null query counts all rows.
     */
    private int getMatchingViewRowCount(SQLiteDatabase db, ViewInfo view, String query) {
        if (query == null) {
            return getViewRowCount(db, view.id);
        }
        boolean first = true;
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
            if (first) {
                first = false;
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
     * Columns of table that superSet has no column for by name. Type is not compared, so a
     * same-named column of another type counts as present and is then left unmapped by
     * getColumnMapping.
     */
    private Collection<ColumnInfo> getMissingColumns(TableInfo table, TableInfo superSet) {
        Collection<ColumnInfo> result = new ArrayList<ColumnInfo>(table.columns.size());
        for (ColumnInfo column : table.columns.values()) {
            boolean found = false;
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
     * View fields that the table has no column for, by name only.
     */
    private Collection<FieldInfo> getMissingColumns(ViewInfo view, TableInfo table) {
        Collection<FieldInfo> result = new ArrayList<FieldInfo>(view.fields.size());
        for (FieldInfo field : view.fields.values()) {
            boolean found = false;
            for (ColumnInfo column : table.columns.values()) {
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
     * Returns a typed value: String for text-like types, Long, Double, Boolean from a stored
     * non-zero value, byte[] for images. With tablePass the stored text is decrypted and then
     * parsed; a value that does not parse gives null.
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
                return ((tablePass == null) ? cursor.getInt(column) : Integer
                        .parseInt(EncryptionUtil.decrypt(cursor.getString(column), tablePass))) != 0;
            case IMAGE:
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
     * Column id stored in "rel" for a column, or -1 when there is none.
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
     * Columns whose "rel" points at relId, as column id to table id, in query order.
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
     * Selects one row: id, then one position per given column. Unlike getTableData, a relationship
     * gives only the related value through its join, not the stored row id.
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
        for (Map.Entry<Integer, Integer> entry : rel.entrySet()) {
            sql.append(" LEFT OUTER JOIN t");
            sql.append(entry.getValue());
            sql.append(" j");
            sql.append(j);
            sql.append(" ON t");
            sql.append(table.id);
            sql.append(".c");
            sql.append(entry.getKey());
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
     * Image columns are left out of LIKE searches.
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


    /**
     * Image fields are left out of LIKE searches.
     */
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
     * Reads a table's metadata by id and its columns with password. A NULL sortN becomes -1 (row
     * id), a missing or out-of-range dirN becomes ASC, and a repeated sort key keeps its first
     * entry. For a table with a password only the row-id sort is kept, since its column values are
     * stored encrypted. An unknown id gives a name of null.
     */
    private TableInfo getTable(SQLiteDatabase db, int id, String password) {
        Map<Integer, SortDirection> sort = new LinkedHashMap<Integer, SortDirection>();
        int tablePage = PAGE_SIZE;
        int formPage = PAGE_SIZE;
        int options = 0;
        int ver = -1;
        ViewType view = ViewType.TABLE;
        String pass = null;
        String name;
        StringBuilder sql = new StringBuilder();
        for (int i = 1; i <= MAX_SORT; i++) {
            sql.append("sort").append(i).append(", ");
            sql.append("dir").append(i).append(", ");
        }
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
                for (int i = 1; i <= MAX_SORT; i++) {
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
            } else {
                name = null;
            }
        } finally {
            data.close();
        }
        // Stored page sizes below 1 fall back to PAGE_SIZE.
        tablePage = (tablePage < 1) ? PAGE_SIZE : tablePage;
        formPage = (formPage < 1) ? PAGE_SIZE : formPage;
        return new TableInfo(id, name, pass, sort, tablePage, formPage, options, ver, view, getColumns(db, id, password));
    }


    /**
     * Same as the id version but looked up by name; id stays -1 when no single table has the name,
     * which every caller checks.
     */
    private TableInfo getTable(SQLiteDatabase db, String name, String password) {
        Map<Integer, SortDirection> sort = new LinkedHashMap<Integer, SortDirection>();
        int tablePage = PAGE_SIZE;
        int formPage = PAGE_SIZE;
        int id = -1;
        int options = 0;
        int ver = -1;
        ViewType view = ViewType.TABLE;
        String pass = null;
        StringBuilder sql = new StringBuilder();
        for (int i = 1; i <= MAX_SORT; i++) {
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
                for (int i = 1; i <= MAX_SORT; i++) {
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
        tablePage = (tablePage < 1) ? PAGE_SIZE : tablePage;
        formPage = (formPage < 1) ? PAGE_SIZE : formPage;
        return new TableInfo(id, name, pass, sort, tablePage, formPage, options, ver, view, getColumns(db, id, password));
    }


    /**
     * Builds the main row query: id, then per requested column t<id>.c<col>, plus j<n>.c<rel>
     * after each requested relationship. Table 3 with text column 5 and column 6 related to column
     * 9 of table 4 gives "SELECT t3.id, t3.c5, t3.c6, j1.c9 FROM t3 LEFT OUTER JOIN t4 j1 ON t3.c6
     * = j1.id". A search adds an OR of LIKE tests, otherwise rowIds may limit the rows, and
     * includeOrder adds ORDER BY. Null columns selects the id alone.
     */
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
        // Every relationship column gets a join and an alias number whether selected or not, so
        // the numbers match the JOIN list built below.
        int j = 1;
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
                            // A relationship sort key orders by the related value as it is shown,
                            // through that column's join alias.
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
        for (Map.Entry<Integer, Integer> entry : rel.entrySet()) {
            sql.append(" LEFT OUTER JOIN t");
            sql.append(entry.getValue());
            sql.append(" j");
            sql.append(j);
            sql.append(" ON t");
            sql.append(table.id);
            sql.append(".c");
            sql.append(entry.getKey());
            sql.append(" = j");
            sql.append(j);
            sql.append(".id");
            j++;
        }
        j = 1;
        Collection<String> args;
        if (query != null) {
            args = new ArrayList<String>(table.columns.size());
            List<ColumnInfo> columnList = getSearcheableColumns(table.columns.values());
            if (columnList.isEmpty()) {
                return null;
            }
            sql.append(" WHERE ");
            boolean first = true;
            for (ColumnInfo column : columnList) {
                // A relationship column left out by the column list still moves the alias count
                // on, keeping later relationship columns on their own joins.
                if (queryColumns != null && !queryColumns.contains(column.name)) {
                    if (column.type == DataType.RELATIONSHIP) {
                        j++;
                    }
                    continue;
                }
                if (column.type == DataType.RELATIONSHIP) {
                    if (first) {
                        first = false;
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
                    if (first) {
                        first = false;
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
            // no searchable column is named, so no row matches
            if (first) {
                sql.append("0");
            }
        } else if (rowIds != null && !rowIds.isEmpty()) {
            args = new ArrayList<String>(rowIds.size());
            sql.append(" WHERE t");
            sql.append(table.id);
            sql.append(".id IN (");
            boolean first = true;
            for (int id : rowIds) {
                if (first) {
                    first = false;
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
                boolean first = true;
                boolean id = true;
                for (int sortColumn : table.sort.keySet()) {
                    if (first) {
                        first = false;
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
                // When the row id was not among the sort keys it is added last as a tie-breaker,
                // so the order is stable from one query to the next.
                if (id) {
                    if (!first) {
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
     * Digest stored for a table, or null when the table is missing or unprotected.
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


    /**
     * Table owning a column, or -1.
     */
    private int getTableId(SQLiteDatabase db, int columnId) {
    	Cursor cursor = db.rawQuery("SELECT table_id FROM columns_metadata WHERE column_id = ?",
    			new String[] { Integer.toString(columnId) });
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


    /**
     * Table id by exact name; -1 for a null name, an unknown name or a name held by more than one
     * table.
     */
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


    /**
     * Every table id, in query order; used by vacuum.
     */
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
    			return Collections.emptyList();
    		}
    	}
    	finally { cursor.close(); }
    }


    /**
     * Row count of t<id>.
     */
    private int getTableRowCount(SQLiteDatabase db, int tableId) {
    	Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM t" + tableId, null);
    	try {
    		cursor.moveToFirst();
    		return cursor.isAfterLast() ? 0 : cursor.getInt(0);
    	}
    	finally { cursor.close(); }
    }


    /**
     * Stored ver of a table; -1 when it is missing or NULL, so upgradeTable converts such tables.
     */
    private int getTableVersion(SQLiteDatabase db, int tableId) {
    	Cursor cursor = db.rawQuery("SELECT ver FROM tables_metadata WHERE table_id = ?",
    			new String[] { Integer.toString(tableId) });
    	try {
	    	if (cursor.getCount() == 1) {
	    		cursor.moveToFirst();
	    		return cursor.isNull(0) ? -1 : cursor.getInt(0);
	    	}
	    	else {
	    		return -1;
	    	}
    	}
    	finally { cursor.close(); }
    }


    /**
     * Display mode stored for a table; TABLE when it is NULL or the table is unknown.
     */
    private ViewType getTableViewType(SQLiteDatabase db, int tableId) {
    	Cursor cursor = db.rawQuery("SELECT view FROM tables_metadata WHERE table_id = ?",
    			new String[] { Integer.toString(tableId) });
		try {
			if (cursor.getCount() == 1) {
				cursor.moveToFirst();
				return cursor.isNull(0) ? ViewType.TABLE : ViewType.getValueOf(cursor.getString(0));
			}
		}
		finally { cursor.close(); }
    	return ViewType.TABLE;
    }


    /**
     * Turns a cell into display text. Booleans give "X" or null, dates and times are formatted by
     * DateTimeHelper, and images give their ImageUtil encoding. With a password the stored text is
     * decrypted, and numbers are returned as the decrypted text. A boolean that does not parse
     * gives null.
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
            	return pass == null ? ImageUtil.encode(cursor.getBlob(colIndex)) : 
        			EncryptionUtil.decrypt(cursor.getString(colIndex), pass);
            default : throw new IllegalStateException();
            }
		}
		catch (NumberFormatException e) {
			return null;
		}
    }


    /**
     * Reads a view's metadata and fields by id. NULL sort keys are dropped, as are repeated ones,
     * out-of-range directions become ASC, and page sizes below 1 become PAGE_SIZE.
     */
    private ViewInfo getView(SQLiteDatabase db, int viewId) {
        int tableId = -1;
        String name = null;
        int tablePage = PAGE_SIZE; Map<Integer,SortDirection> sort = new LinkedHashMap<Integer,SortDirection>();
        int formPage = PAGE_SIZE;
        int options = 0;
        int ver = -1;
        ViewType viewType = ViewType.TABLE;
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i <= MAX_SORT; i++) {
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
	        	int index = 2;
	        	for (int i = 1; i <= MAX_SORT; i++) {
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
	        	tablePage = cursor.isNull(index) ? PAGE_SIZE : cursor.getInt(index);
	        	index++;
	        	formPage = cursor.isNull(index) ? PAGE_SIZE : cursor.getInt(index);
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
        return new ViewInfo(viewId, tableId, name, sort, tablePage < 1 ? PAGE_SIZE : tablePage, 
        		formPage < 1 ? PAGE_SIZE : formPage, options, ver, viewType,
        		getFields(db, viewId));
    }


    /**
     * Same as the id version but looked up by name; viewId stays -1 when no single view has the
     * name.
     */
    private ViewInfo getView(SQLiteDatabase db, String name) {
        int viewId = -1;
        int tableId = -1;
        int tablePage = PAGE_SIZE; Map<Integer,SortDirection> sort = new LinkedHashMap<Integer,SortDirection>();
        int formPage = PAGE_SIZE;
        int options = 0;
        int ver = -1;
        ViewType viewType = ViewType.TABLE;
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i <= MAX_SORT; i++) {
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
	        	for (int i = 1; i <= MAX_SORT; i++) {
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
	        	tablePage = cursor.isNull(index) ? PAGE_SIZE : cursor.getInt(index);
	        	index++;
	        	formPage = cursor.isNull(index) ? PAGE_SIZE : cursor.getInt(index);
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
        return new ViewInfo(viewId, tableId, name, sort, tablePage < 1 ? PAGE_SIZE : tablePage, 
        		formPage < 1 ? PAGE_SIZE : formPage, options, ver, viewType,
        		getFields(db, viewId));
    }


    /**
     * Selects the requested fields of v<id> in the view's field order, not in the order asked;
     * null when no field is requested or a search finds no searchable field. A search uses LIKE on
     * the searchable fields, limited to the column names given in the query's further lines, and
     * order adds the view's field sort.
     */
    private Cursor getViewData(SQLiteDatabase db, ViewInfo viewInfo, Collection<FieldInfo> fields,
    		String q, boolean order) {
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
		        sql.append("v"); sql.append(viewField.view); sql.append(".f"); sql.append(viewField.id); sql.append(" LIKE ? ESCAPE '.'");
		        args.add(q);
	        }
	        // no searchable field is named, so no row matches
	        if (first) sql.append("0");
        } else args = Collections.emptyList();
        // -1 entries are skipped, so with only a row-id entry no ORDER BY is written.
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


    /**
     * View id by exact name; -1 for null, unknown or repeated names.
     */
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


    /**
     * Row count of v<id>, the base table's row count, as the view selects placeholders from it.
     */
    private int getViewRowCount(SQLiteDatabase db, int viewId) {
    	Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM v" + viewId, null);
    	try {
    		cursor.moveToFirst();
    		return cursor.isAfterLast() ? 0 : cursor.getInt(0);
    	}
    	finally { cursor.close(); }
    }


    /**
     * Display mode stored for a view; TABLE when it is NULL or the view is unknown.
     */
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


    /**
     * Sends SQL errors to the shared logger under this class.
     */
    private void logException(SQLException exe) {
		Log.logException(getClass(), exe);
	}


    /**
     * Splits the file into tokens: each comma and each double quote is a token of its own, the
     * text between them is another, carriage returns are dropped, and "\n" ends each line. Blank
     * lines are skipped. The line a,"b""c" gives a, ",", "\"", b, "\"", "\"", c, "\"", "\n". A
     * rejected token stops the line, and the next "\n" then stops the file.
     */
    private Importer parse(BufferedReader reader, SQLiteDatabase sqlDb, TableInfo tableInfo, String pass, boolean create) throws IOException {
    	Importer importer = new Importer(sqlDb, tableInfo, pass, create);
    	if (importer.state == State.invalid) return importer;
		StringBuilder sb = new StringBuilder();
		for(;;) {
			final String line = reader.readLine();
			if (line == null) break;
			if (line.trim().length() == 0) continue;
			// The label lets a rejected token stop the character loop from inside the switch.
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
			if (!importer.process("\n")) break;
		}
		// The Importer always holds back its last token, so one more "\n" is needed for the final
		// row to be processed.
		importer.process("\n");
		return importer;
	}


    /**
     * Rebuilds the metadata tables: column rows of missing tables are removed, new "n" copies are
     * made with the current schema, every row is copied with its id, and the old tables are
     * dropped and the copies renamed. Dependent tables are dropped before the tables they
     * reference.
     */
    private void recreateMetaDataTables(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS nfields_metadata");
        db.execSQL("DROP TABLE IF EXISTS nviews_metadata");
        db.execSQL("DROP TABLE IF EXISTS ncolumns_metadata");
        db.execSQL("DROP TABLE IF EXISTS ntables_metadata");
        db.execSQL("DROP TABLE IF EXISTS nold_tables");
        db.execSQL("DELETE FROM columns_metadata WHERE table_id NOT IN (SELECT table_id FROM tables_metadata)");
        createMetaDataTables(db, "ntables_metadata", "ncolumns_metadata", "nviews_metadata",
        	    "nfields_metadata", "nold_tables");
    	StringBuilder sb = new StringBuilder();
        for (int i = 1; i <= MAX_SORT; i++) {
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


    /**
     * Saves each column's pos as given.
     */
    private void reorderColumns(SQLiteDatabase db, int tableId, Collection<ColumnInfo> columns) {
		for (ColumnInfo col : columns) {
			ContentValues values = new ContentValues();
			values.put("pos", col.pos);
			db.update("columns_metadata", values, "column_id = ?", 
					new String[] { Integer.toString(col.id) });
		}
	}


    /**
     * Saves each field's pos as given.
     */
    private void reorderFields(SQLiteDatabase db, int viewId, Collection<FieldInfo> fields) {
		for (FieldInfo field : fields) {
			ContentValues values = new ContentValues();
			values.put("pos", field.pos);
			db.update("fields_metadata", values, "field_id = ?", 
					new String[] { Integer.toString(field.id) });
		}
	}


    /**
     * Replaces each data table with its rebuilt copy; the ids, and so the names, stay the same.
     */
    private void restoreTables(SQLiteDatabase db, Collection<Integer> tableIds) {
		for (int tableId : tableIds) {
			db.execSQL("DROP TABLE t" + tableId);
			db.execSQL("ALTER TABLE n" + tableId + " RENAME TO t" + tableId);
		}
	}


	/**
	 * True when the table has a row with this id.
	 */
	private boolean rowExists(SQLiteDatabase db, int tableId, int rowId) {
		Cursor cursor = db.rawQuery("SELECT id FROM t" + tableId + " WHERE id = ?",
				new String[] { Integer.toString(rowId) });
		try {
			return cursor.getCount() == 1;
		}
		finally { cursor.close(); }
	}


	/**
	 * Stores 1 or 0, or the text "1" or "0" encrypted, which getValue and getRaw read back as a
	 * boolean.
	 */
	private void setBoolean(SQLiteDatabase db, int tableId, int rowId, int colId, boolean checked, 
			String pass) {
		ContentValues values = new ContentValues();
		if (pass == null) {
			values.put("c" + colId, checked ? 1 : 0);
		}
		else {
			values.put("c" + colId, EncryptionUtil.encrypt(Integer.toString(checked ? 1 : 0), pass));
		}
		db.update("t" + tableId, values, "id = ?", 
    			new String[] { Integer.toString(rowId) });
	}


	/**
	 * Stores the date text as given, encrypted when a password is set.
	 */
	private void setDate(SQLiteDatabase db, int tableId, int rowId, int colId, String dateStr, 
			String pass) {
		ContentValues values = new ContentValues();
		if (pass == null) {
			values.put("c" + colId, dateStr);
		}
		else {
			values.put("c" + colId, EncryptionUtil.encrypt(dateStr, pass));
		}
		db.update("t" + tableId, values, "id = ?", 
    			new String[] { Integer.toString(rowId) });
	}


	/**
	 * Stores date-time text as given, encrypted when a password is set.
	 */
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

    
    /**
     * Number of sort slots that the metadata tables hold.
     */
    public static int getMaxSort() {
        return MAX_SORT;
    }

    
    /**
     * Writes a related row id into a relationship cell only when that row exists in the related
     * table; returns false and writes nothing otherwise.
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
     * A null password removes the digest, leaving the table unprotected.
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

    
    /**
     * Stores text, encrypted when a password is set.
     */
    private void setText(final SQLiteDatabase database, final int tableId, final int rowId,
            final int columnId, final String value, final String pass) {
        final ContentValues values = new ContentValues();
        values.put("c" + columnId, pass == null ? value : EncryptionUtil.encrypt(value, pass));
        database.update(T + tableId, values, "id = ?",
                new String[] { Integer.toString(rowId) });
    }

    
    /**
     * Stores a long, or its decimal text encrypted.
     */
    private void setInteger(final SQLiteDatabase database, final int tableId, final int rowId,
            final int columnId, final long value, final String pass) {
        ContentValues values = new ContentValues();
        if (pass == null) {
            values.put("c" + columnId, value);
        } else {
            values.put("c" + columnId, EncryptionUtil.encrypt(Long.toString(value), pass));
        }
        database.update(T + tableId, values, "id = ?",
                new String[] { Integer.toString(rowId) });
    }

    
    /**
     * Stores a double, or its text encrypted.
     */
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

    
    /**
     * Stores time text, encrypted when a password is set.
     */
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

    
    /**
     * Stores raw bytes, or with a password the encrypted ImageUtil encoding, which getImage
     * reverses.
     */
    private void setImage(final SQLiteDatabase database, final int tableId, final int rowId,
            final int columnId, final byte[] image, final String pass) {
        ContentValues values = new ContentValues();
        if (pass == null) {
            values.put("c" + columnId, image);
        } else {
            values.put("c" + columnId, EncryptionUtil.encrypt(ImageUtil.encode(image), pass));
        }
        database.update(T + tableId, values, "id = ?",
                new String[] { Integer.toString(rowId) });
    }

    
    /**
     * Sets one cell to NULL regardless of type or password.
     */
    private void setNull(final SQLiteDatabase database, final int tableId, final int rowId,
            final int columnId) {
        ContentValues values = new ContentValues();
        values.putNull("c" + columnId);
        database.update(T + tableId, values, "id = ?",
                new String[] { Integer.toString(rowId) });
    }

    
    /**
     * Each upgrade step adds what its version introduced, and logs and skips its own failure, so
     * one failed step does not stop the next.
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

    
    /**
     * Adds the single sort and dir columns that version 19 copies into sort1 and dir1.
     */
    private void upgradeDatabaseToVersion6(final SQLiteDatabase database) {
        try {
            database.execSQL("ALTER TABLE tables_metadata ADD COLUMN sort INTEGER REFERENCES "
                    + "columns_metadata(column_id) ON DELETE SET NULL DEFERRABLE INITIALLY DEFERRED");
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
     * Converts the DATE and TIME cells of one table from the integer form used before version 18
     * into DateTimeHelper's raw text. Protected cells are decrypted, parsed, converted and
     * encrypted again. Cursor position j starts at 1 and gives one position to each selected
     * column, since none of them is a relationship.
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
                        // Rows whose date and time cells are all null are not written.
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

    
    /**
     * Adds all sort slots and moves the single sort key and direction into slot 1.
     */
    private void upgradeDatabaseToVersion19(final SQLiteDatabase database) {
        try {
            for (int i = 1; i <= MAX_SORT; ++i) {
                addSortColumn(database, "tables_metadata", "columns_metadata", i);
            }
            database.execSQL("UPDATE tables_metadata SET sort1 = sort, dir1 = dir");
        } catch (SQLException e) {
            logException(e);
        }
    }

    
    /**
     * Splits the single page size into table and form page sizes, both starting from the old
     * value.
     */
    private void upgradeDatabaseToVersion20(final SQLiteDatabase database) {
        try {
            database.execSQL("ALTER TABLE tables_metadata ADD COLUMN table_page INTEGER");
            database.execSQL("ALTER TABLE tables_metadata ADD COLUMN form_page INTEGER");
            database.execSQL("UPDATE tables_metadata SET table_page = page, form_page = page");
        } catch (SQLException e) {
            logException(e);
        }
    }

    
    /**
     * Page sizes above 50 are set down to 50.
     */
    private void upgradeDatabaseToVersion21(final SQLiteDatabase database) {
        try {
            ContentValues values = new ContentValues();
            values.put("table_page", 50);
            database.update("tables_metadata", values, "table_page > ?",
                    new String[] { Integer.toString(50) });
            values.clear();
            values.put("form_page", 50);
            database.update("tables_metadata", values, "form_page > ?",
                    new String[] { Integer.toString(50) });
        } catch (SQLException e) {
            logException(e);
        }
    }

    
    /**
     * Creates the view tables; table_id and options arrive in later steps.
     */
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
            for (int i = 1; i <= MAX_SORT; ++i) {
                addSortField(database, "views_metadata", "fields_metadata", i);
            }
        } catch (SQLException e) {
            logException(e);
        }
    }

    
    /**
     * Ties each view to its base table, with CASCADE so deleting the table deletes its views.
     */
    private void upgradeDatabaseToVersion25(final SQLiteDatabase database) {
        try {
            database.execSQL("ALTER TABLE views_metadata ADD COLUMN table_id "
                    + "INTEGER REFERENCES tables_metadata(table_id) "
                    + "ON DELETE CASCADE DEFERRABLE INITIALLY DEFERRED");
        } catch (SQLException e) {
            logException(e);
        }
    }

    
    /**
     * Adds the option bits that the lock toggles use.
     */
    private void upgradeDatabaseToVersion26(final SQLiteDatabase database) {
        try {
            database.execSQL("ALTER TABLE tables_metadata ADD COLUMN options INTEGER");
            database.execSQL("ALTER TABLE views_metadata ADD COLUMN options INTEGER");
        } catch (SQLException e) {
            logException(e);
        }
    }

    
    /**
     * Quotes a value containing a comma, line break or quote, doubling inner quotes, so say "hi",
     * ok becomes "say ""hi"", ok". The Importer reverses this.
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
     * Turns the token stream from parse into rows of the target table. The first line gives column
     * names, and each later line is matched to columns by those names. It holds the previous token
     * and handles it when the next one arrives, so a quote followed by a quote can be read as an
     * escaped quote. With create set, the header line makes a new table first.
     */
    private class Importer {
        
        private final SQLiteDatabase db;
        
        private final String pass;
        
        private final boolean create;
        
        private TableInfo table;
        
        private int firstColumnId;
        
        /**
         * Column name to column of the current table; init fills it.
         */
        private final Map<String, ColumnInfo> columnsMap = new HashMap<String, ColumnInfo>();
        
        /**
         * Header names in file order, matched by position with the cells of each row.
         */
        private final Collection<String> columns = new LinkedList<String>();
        
        /**
         * Cells of the row being read; cleared after each row.
         */
        private final Collection<String> values = new LinkedList<String>();
        
        private State state = State.columnToken;
        
        private StringBuilder value = new StringBuilder();
        
        /**
         * Previous token, handled when the next one arrives.
         */
        private String token = null;
        
        /**
         * Set after an escaped quote so that the quote's second half is not read as a closing
         * quote.
         */
        private boolean skip = false;
        
        /**
         * Number of rows applied, which importRows returns.
         */
        private int count = 0;
        
        /**
         * Set when a relationship within the same table pointed at a row not yet present.
         */
        private boolean needSecondPass = false;
        
        /**
         * A table that is not found makes the importer invalid unless create is set, in which case
         * addTable makes one when the header ends.
         */
        public Importer(final SQLiteDatabase db, final TableInfo table, final String pass,
                final boolean create) {
            this.db = db;
            this.table = table;
            this.pass = pass;
            this.create = create;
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
         * Handles the held token with the new token as lookahead, then holds the new one; the
         * first call only stores it. Outside quotes a comma or a "\n" ends a cell, and a quote
         * opening an empty cell starts quoted mode. Inside quotes, commas and line breaks are
         * kept, a quote followed by a quote adds one quote, and any other quote closes. Returns
         * false only when creating the table failed.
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
                        // The header is complete, so the table can be created before the first
                        // data row.
                        if (create) {
                            addTable();
                            if (state == State.invalid) {
                                return false;
                            }
                        }
                        state = State.rowToken;
                    } else if (this.token.equals("\"")) {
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
         * Pairs each header name with its cell and applies the row. The cell under an empty header
         * name is the row id, an empty cell means NULL, and unknown names are ignored. A row whose
         * id exists is updated, anything else is inserted with that id or a new one. A value that
         * does not parse leaves its cell unset.
         */
        private void addRow() {
            if (values.isEmpty()) {
                return;
            }
            final Map<ColumnInfo, String> map = new HashMap<ColumnInfo, String>();
            int id = -1;
            Iterator<String> columns = this.columns.iterator();
            Iterator<String> values = this.values.iterator();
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
                if (value == null || value.length() == 0) {
                    map.put(ci, null);
                } else {
                    map.put(ci, value);
                }
            }
            if (map.isEmpty()) {
                return;
            }
            // Uses the id from the file when free so ids, and the relationship values that point
            // at them, survive a round trip through export and import.
            if (id == -1 || !rowExists(db, table.id, id)) {
                id = createRow(db, table.id, firstColumnId, id);
            }
            if (id == -1) {
                return;
            }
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
                            // Date-time values are stored through setTime, which writes the text
                            // unchanged, as setDateTime does.
                            setTime(db, table.id, id, column.id, value, pass);
                            break;
                        case TEXT:
                            setText(db, table.id, id, column.id, value, pass);
                            break;
                        case IMAGE:
                            setImage(db, table.id, id, column.id, ImageUtil.decode(value), pass);
                            break;
                        case RELATIONSHIP:
                            // A link is written only when the related row exists. If it does not
                            // and the relationship is within the same table, the row may come
                            // later in the file, so a second pass is asked for.
                            if (!setRelated(db, table.id, column.id, id, column.relTable, column.relId,
                                    Integer.parseInt(value))) {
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
         * Creates the import table under the requested name, or the first of "name 1", "name 2",
         * ... that no table uses. It adds a TEXT column for each named header cell, keeps an empty
         * entry for each unnamed one so positions still line up with the cells, then re-reads the
         * table and maps the names again. Any failure makes the importer invalid.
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
                    // Read with the password so the names in columns match the plain names of the
                    // header.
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
         * Maps column names to columns and takes the first column id for empty-row inserts; false
         * when the table does not exist. With two columns of the same name the later one wins.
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
