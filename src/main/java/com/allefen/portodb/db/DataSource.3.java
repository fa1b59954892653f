package com.allefen.portodb.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.allefen.lib.util.EncryptionUtil;
import com.allefen.portodb.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

public class DataSource
{
	/**
	 * Every public method that touches the database holds this lock, so a lookup and the write
	 * that depends on it are never interleaved with another call.
	 */
	private final Object lock = new Object();
	
	public Collection<String> getPublicViews()
	{
    	synchronized (lock)
    	{
			try
			{
		    	SQLiteDatabase db = getHelper().getWritableDatabase();
				// Lists only views whose underlying table has no password.
				String sql = "SELECT V.name FROM views_metadata V JOIN tables_metadata T ON V.table_id = T.table_id WHERE T.pass IS NULL ORDER BY V.name ASC";
				Cursor cursor = db.rawQuery(sql, null);
		    	try
		    	{
		    		int n = cursor.getCount();
		    		// An empty result and a SQLException both come back as an empty list, never
		    		// null.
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
	 * Reads only the cursor it is given, so it does not take the lock. Returns -1 for a NULL cell
	 * or for a column that is not a relationship.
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
					// Table and column names are built from numeric ids, so no user text reaches
					// the SQL; for example table 7, column 3 gives "SELECT c3 FROM t7 WHERE id =
					// ?".
					String sql = "SELECT c" + columnId + " FROM t" + targetTableId + " WHERE id = ?";
					Cursor cursor = db.rawQuery(sql, new String[] { Integer.toString(rowId) });
					try
					{
						// Only the first matching row is read; -1 means no such table or no such
						// row.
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
		    		// The caller receives an open cursor and must close it; null means the table
		    		// is missing or the query failed.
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
	 * On error this overload returns null, while the name overload below returns a TableInfo built
	 * from the name alone.
	 */
	public TableInfo getTable(int tableId, String xcryptPassword)
	{
    	synchronized (lock)
    	{
	    	try
	    	{
		    	SQLiteDatabase db = getHelper().getWritableDatabase();
		    	return getTable(db, tableId, xcryptPassword);
	    	}
	    	catch (SQLException e)
	    	{
	    		logException(e);
	    		return null;
	    	}
    	}
	}

	public TableInfo getTable(String tableName, String xcryptPassword)
	{
    	synchronized (lock)
    	{
	    	try
	    	{
		    	SQLiteDatabase db = getHelper().getWritableDatabase();
		    	return getTable(db, tableName, xcryptPassword);
	    	}
	    	catch (SQLException e)
	    	{
	    		logException(e);
	    		return new TableInfo(tableName);
	    	}
    	}
	}
	
	public Cursor getTableData(String tableName, Collection<ColumnInfo> columns, String filterText, Collection<Integer> sortFilter, boolean asc)
	{
    	synchronized (lock)
    	{
	    	try
	    	{
	        	SQLiteDatabase db = getHelper().getWritableDatabase();
	        	TableInfo tableInfo = getTable(db, tableName, null);
		    	if (tableInfo.id != -1)
		    	{
		    		return getTableData(db, tableInfo, columns, filterText, sortFilter, asc);
		    	}
	    	}
	    	catch (SQLException e)
	    	{
	    		logException(e);
	    	}
	    	return null;
    	}
	}
	
	public int getTableRowCount(String tableName)
	{
    	synchronized (lock)
    	{
	    	try
	    	{
		    	SQLiteDatabase db = getHelper().getWritableDatabase();
		    	// A missing table and an empty one both report 0.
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

	public TableType getTableType(String targetName)
	{
		synchronized (lock)
		{
			try
			{
				SQLiteDatabase db = getHelper().getWritableDatabase();
				// Tables are checked before views; null means the name matches neither, or the
				// lookup failed.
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
    		// ViewType.TABLE is the fallback when the table is missing or the lookup fails.
    		return ViewType.TABLE;
    	}
	}
	
	public Collection<String> getTargetTables(String selfTableName, boolean onlySelfPass)
	{
    	synchronized (lock)
    	{
			try
			{
		    	SQLiteDatabase db = getHelper().getWritableDatabase();
		    	TableInfo tableInfo = getTable(db, selfTableName, null);
		    	if (tableInfo.id == -1)
		    	{
		    		return Collections.emptyList();
		    	}
		    	
		    	String sql;
		    	String[] args;
		    	// Only tables under the same password as this table are listed: pass = NULL never
		    	// matches in SQL, so the unprotected case needs IS NULL.
		    	if (onlySelfPass)
		    	{
		    		// With onlySelfPass set, the table's own name is left out of the list.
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

	public Cursor getViewData(String viewName, Collection<FieldInfo> fields, String searchText, boolean exclusive)
	{
    	synchronized (lock)
    	{
			try
			{
		    	SQLiteDatabase db = getHelper().getWritableDatabase();
		    	ViewInfo view = getView(db, viewName);
		    	if (view.id != -1)
		    	{
		    		return getViewData(db, view, fields, searchText, exclusive);
		    	}
			}
			catch (SQLException e)
			{
				logException(e);
			}
	    	return null;
    	}
	}
	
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
	
	public int importRows(String tableName, File dataFile, String xcryptedPassword, boolean force)
	{
    	synchronized (lock)
    	{
			try
			{
		    	// This calls the public overload, which takes the same lock again; Java monitors
		    	// are reentrant, so this does not deadlock.
		    	TableInfo table = getTable(tableName, xcryptedPassword);
		    	// With force set, the import goes ahead even though the table lookup found no
		    	// table.
		    	if (table.id == -1 && !force)
		    	{
		    		return -1;
		    	}
		    	BufferedReader reader;
		    	try
		    	{
					// The file is opened before the transaction begins, so a missing or unreadable
					// file returns -1 without touching the database.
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
						// The whole import runs in one transaction, so rows are kept only when
						// setTransactionSuccessful is reached.
						Importer importer = parse(reader, db, table, xcryptedPassword, force);
						if (importer.state == State.invalid)
						{
							return -1;
						}
						else if (importer.needSecondPass())
						{
						    	reader.close();
						    	reader = new BufferedReader(new InputStreamReader(new FileInputStream(dataFile), StandardCharsets.UTF_8));
							importer = parse(reader, db, table, xcryptedPassword, false);
							if (importer.state == State.invalid)
							{
								return -1;
							}
						}
						int count = importer.getCount();
						// A count of zero leaves the transaction unmarked, so endTransaction rolls
						// back whatever the parse did; the method still returns 0.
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
	
	public boolean initialize()
	{
		synchronized (lock)
		{
			try
			{
				// Returns true only when the database could be opened for writing.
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
    	    		// Copying a row into its own table duplicates it, but a move there would copy
    	    		// the row and then delete it, so a move is refused.
    	    		if (move && (targetTable.id == sourceTable.id))
    	    		{
    	    			// Cannot move rows to the same table
    	    			return false;
    	    		}
    	    		if (createMissingColumns)
    	    		{
    	    			// Any columns created here are undone with the transaction if a later step
    	    			// fails.
    	    			if (!createMissingColumns(db, sourceTable, targetTable))
    	    			{
    	    				return false;
    	    			}
        	    		targetTable = getTable(db, targetTableName, null);
    	    		}
    	    		if (!copyRow(db, sourceTable, rowId, targetTable))
    	    		{
    	    			return false;
    	    		}
    	    		if (move)
    	    		{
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
	
	public boolean moveOrCopyRows(String sourceTableName, String filterText, Collection<Integer> extraRows, String targetTableName, boolean createMissingColumns, boolean move)
	{
    	synchronized (lock)
    	{
    		try
    		{
    			SQLiteDatabase db = getHelper().getWritableDatabase();
    			// Copy and delete share one transaction, so a move never leaves rows in both
    			// tables or in neither.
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
    	    		if (move && (targetTable.id == sourceTable.id))
    	    		{
    	    			// Cannot move rows to the same table
    	    			return false;
    	    		}
    	    		// The target is read again after columns are added so the copy sees its new
    	    		// column list.
    	    		if (createMissingColumns)
    	    		{
    	    			if (!createMissingColumns(db, sourceTable, targetTable))
    	    			{
    	    				return false;
    	    			}
        	    		targetTable = getTable(db, targetTableName, null);
    	    		}
    	    		// Returns the number of rows copied, 0 when nothing matched, or -1 on failure.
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

	public boolean renameColumn(String targetName, int columnId, String newName, String xcryptPassword)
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
						if (getColumnId(db, tableId, newName, xcryptPassword) == -1)
						{
							ContentValues values = new ContentValues();
							// When a password is given the new name is stored encrypted, and the
							// duplicate check above uses the same password so that it compares
							// like with like.
							values.put("name", ((xcryptPassword != null) ? EncryptionUtil.encrypt(newName, xcryptPassword) : newName));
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
		    			// Tables and views share one namespace, because getTableType looks a name
		    			// up in both, so the new name must be free in each.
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
						// The new name must not already belong to a view or to a table.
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
						// The reorder runs inside the transaction, so an exception partway through
						// leaves the old order in place.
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
	 * Returns null on success, otherwise a message that can be shown to the user: a localized text
	 * for an unknown table, or the SQLException message.
	 */
	public String setBoolean(String targetName, int columnId, int rowId, boolean value, String xcryptPassword)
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
					if (tableId == -1)
					{
						return getString(R.string.invalid_table_name);
					}
					setBoolean(db, tableId, columnId, rowId, value, xcryptPassword);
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
    			    	// The enum constant name is stored as text, so renaming a DataType
    			    	// constant leaves existing rows holding a name that no longer matches.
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
	 * Uses the same convention as setBoolean: null means success, any other value is an error
	 * message.
	 */
	public String setDate(String tableName, int columnId, int rowId, String value, String xcryptPassword)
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
					setDate(db, tableId, columnId, rowId, value, xcryptPassword);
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
	 * Parser states for the import; invalid tells importRows to return -1 and roll back.
	 */
	private static enum State { columnToken, columnQuoted, rowToken, rowQuoted, invalid };
}
