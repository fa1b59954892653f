/*
 * Shows one table of a database as editable rows and turns user actions into database changes.
 * Cell clicks, context-menu items, options-menu items and results from child activities each
 * create a small Task whose run method calls DataSource and whose finish method hands the result
 * to a finishX method here or in a subclass. That method either updates a single cell in place or
 * calls display(false) to reload. Loading runs DisplayTask1 for the table info, then an optional
 * pass dialog when the table has a digest, then DisplayTask2 for the rows cursor given to
 * finishDisplay2. The shared fields pass, query, selected, locked and state decide which menu
 * items show and whether a click edits, selects, searches or does nothing.
 */
package com.allefen.portodb.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.allefen.lib.util.ImageUtil;
import com.allefen.portodb.PortoDbApplication;
import com.allefen.portodb.R;
import com.allefen.portodb.db.BaseTableInfo;
import com.allefen.portodb.db.ColumnInfo;
import com.allefen.portodb.db.DataSource;
import com.allefen.portodb.db.DataType;
import com.allefen.portodb.db.SortDirection;
import com.allefen.portodb.db.TableInfo;
import com.allefen.portodb.db.ViewType;
import com.allefen.portodb.util.DateTimeHelper;
import com.allefen.portodb.util.FileUtil;
import com.allefen.portodb.util.Task;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

/**
 * Subclasses supply the layout-specific parts through the abstract methods near the end: selection
 * highlighting, footer text, the finish callbacks for column and row creation, display, export,
 * import, type change and sorting, and the handlers for delete, rename and switching views.
 */
public abstract class BaseEditableDataActivity extends BaseDataActivity
{
  /**
   * Name of the table shown, read from the launching intent in initialize and passed to nearly
   * every task. A result from a child activity is rejected with a message when its table name
   * differs from this one.
   */
  protected String tableName = null;

  /**
   * Bar showing how many rows are selected; updateSelectView shows it whenever selected is
   * non-null, even when no row is picked yet.
   */
  protected LinearLayout selectView = null;
  protected TextView selectText = null;
  /**
   * Tapping this button leaves selection mode; the listener is set in initialize.
   */
  protected ImageView selectCloseButton = null;

  /**
   * The menu item fields are compared against the tapped item in onOptionsItemSelected and shown
   * or hidden in onPrepareOptionsMenu, which calls setVisible on each without a null check, so all
   * of them must be assigned before the menu is prepared.
   */
  protected MenuItem newColumnMenuItem = null;
  protected MenuItem newRowMenuItem = null;
  protected MenuItem refreshMenuItem = null;

  /**
   * Exactly one of lock and unlock is visible at a time, chosen by locked alone.
   */
  protected MenuItem lockMenuItem = null;
  protected MenuItem unlockMenuItem = null;

  protected MenuItem viewMenuItem = null;

  /**
   * For delete, copy, move and export, at most one of the three row-scope variants is visible:
   * selected rows, search results, or all rows.
   */
  protected MenuItem deleteAllRowsMenuItem = null;
  protected MenuItem deleteSelectedRowsMenuItem = null;
  protected MenuItem deleteSearchedRowsMenuItem = null;

  protected MenuItem copyAllRowsMenuItem = null;
  protected MenuItem copySelectedRowsMenuItem = null;
  protected MenuItem copySearchedRowsMenuItem = null;

  protected MenuItem moveAllRowsMenuItem = null;
  protected MenuItem moveSelectedRowsMenuItem = null;
  protected MenuItem moveSearchedRowsMenuItem = null;

  protected MenuItem exportAllRowsMenuItem = null;
  protected MenuItem exportSelectedRowsMenuItem = null;
  protected MenuItem exportSearchedRowsMenuItem = null;

  /**
   * Import and sort need columns and an unlocked table; see onPrepareOptionsMenu.
   */
  protected MenuItem importRowsMenuItem = null;

  protected MenuItem sortRowsMenuItem = null;

  protected MenuItem settingsMenuItem = null;

  /**
   * Text from the pass dialog whose DataSource.getDigest matched table.digest, or null when none
   * was given. Most tasks receive it. While it is non-null, search is disabled and query is set to
   * null in initialize, restoreInstanceState and after a non-empty pass is accepted.
   */
  protected String pass = null;

  /**
   * Ids of the rows picked in selection mode, kept in a TreeSet so each id appears once and in
   * ascending order. Null means taps edit cells; non-null, even empty, means taps toggle rows. It
   * goes back to null after a successful delete, move or copy, when the close button is tapped,
   * and when a non-search intent arrives.
   */
  protected Collection<Integer> selected = null;

  /**
   * Cell named by the launching intent, or -1 for none. start uses rowId to open the page that
   * holds that row; onNewIntent resets both for non-search intents.
   */
  protected int columnId = -1;
  protected int rowId = -1;

  /**
   * INVALID until updateState sees a table whose id is not -1. While INVALID,
   * onOptionsItemSelected and onSearchRequested do nothing, and most menu items are hidden.
   */
  protected State state = State.INVALID;

  /**
   * Mirrors table.locked. While true, cell edits, selection taps and header renames are ignored,
   * and the editing menu items are hidden.
   */
  protected boolean locked = false;

  // Header cells (row 0) search or rename; data cells edit or toggle selection.
  protected final View.OnClickListener clickListener = new View.OnClickListener()
    {
      // The clicked view is a wrapper layout. The real cell is its first child, which carries the
      // row id and column info read through getRowId and getColumnInfo.
      @Override public void onClick(View view)
      {
        View childView = ((LinearLayout) view).getChildAt(0);
        int rowId = getRowId(childView);
        ColumnInfo column = getColumnInfo(childView);

        // Cells with no column info attached are ignored without any message.
        if (column == null)
        {
          return;
        }

        // Row id 0 is the header row. With no pass, a header tap starts a search on that column.
        // With a pass, search is off, so the tap renames the column unless the table is locked.
        if (rowId == 0)
        {
          if (pass == null)
          {
            handleSearch((TextView) childView);
          }
          else
          {
            if (locked)
            {
              return;
            }

            handleRename((TextView) childView, column);
          }
        }
        else
        {
          // A locked table ignores data-cell taps in both edit and selection mode.
          if (locked)
          {
            return;
          }

          // With selected null, the tap opens the editor for the column's type. Otherwise it adds
          // the row to the selection or removes it.
          if (selected == null)
          {
            handleEdit(childView, rowId, column);
          }
          else
          {
            handleSelectRow(childView, rowId);
          }
        }
      }
    };

  /**
   * Each request code first checks that the result names this activity's database, and usually its
   * table, before acting. A mismatch only shows a message, so a result about another table never
   * changes this one. A cancelled result, like the browse and settings results, re-reads settings
   * and reloads when readSettings returns true.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if (resultCode == Activity.RESULT_OK)
    {
      // Result of RelatedTableSelectionActivity, started by requestColumn. It needs non-empty
      // column, related table and related column names, then creates a relationship column through
      // CreateColumnTask2, whose result goes to finishCreateColumn2.
      if (requestCode == R.id.related_table_request)
      {
        String databaseName = data.getStringExtra(ActivityAttribute.DATABASE_NAME.value());

        if (!this.databaseName.equals(databaseName))
        {
          message(databaseName, R.string.invalid_database_name);
          return;
        }

        String tableName = data.getStringExtra(ActivityAttribute.TABLE_NAME.value());

        if (!this.tableName.equals(tableName))
        {
          message(tableName, R.string.invalid_table_name);
          return;
        }

        String columnName = data.getStringExtra(ActivityAttribute.COLUMN_NAME.value());

        if (columnName == null || columnName.length() == 0)
        {
          message(R.string.invalid_column_name);
          return;
        }

        String relatedTableName = data.getStringExtra(ActivityAttribute.RELATED_TABLE_NAME.value());

        if (relatedTableName == null || relatedTableName.length() == 0)
        {
          message(R.string.invalid_table_name);
          return;
        }

        String relatedColumnName = data.getStringExtra(ActivityAttribute.RELATED_COLUMN_NAME.value());

        if (relatedColumnName == null || relatedColumnName.length() == 0)
        {
          message(R.string.invalid_column_name);
          return;
        }

        createColumn(tableName, columnName, relatedTableName, relatedColumnName, pass);
      }
      else if (requestCode == R.id.target_table_request)
      {
        String databaseName = data.getStringExtra(ActivityAttribute.DATABASE_NAME.value());

        if (!this.databaseName.equals(databaseName))
        {
          message(databaseName, R.string.invalid_database_name);
          return;
        }

        String tableName = data.getStringExtra(ActivityAttribute.TABLE_NAME.value());
        boolean move = data.getBooleanExtra(ActivityAttribute.MOVE.value(), false);

        // Moving rows into the table they come from is refused with invalid_table_name. Copying
        // into the same table is allowed and duplicates the rows.
        if (move && this.tableName.equals(tableName))
        {
          message(tableName, R.string.invalid_table_name);
          return;
        }

        int rowId = data.getIntExtra(ActivityAttribute.ROW_ID.value(), -1);
        String query = cleanString(data.getStringExtra(ActivityAttribute.QUERY.value()));
        ArrayList<Integer> selected = data.getIntegerArrayListExtra(ActivityAttribute.SELECTED.value());
        boolean create = data.getBooleanExtra(ActivityAttribute.CREATE.value(), false);

        // rowId -1 marks a bulk operation. query non-null means search results, selected non-null
        // means picked rows, and both null means all rows, matching the arguments set by the
        // handleMove and handleCopy methods.
        if (rowId == -1)
        {
          if (move)
          {
            moveRows(query, selected, tableName, create);
          }
          else
          {
            copyRows(query, selected, tableName, create);
          }
        }
        else
        {
          if (move)
          {
            moveRow(rowId, tableName, create);
          }
          else
          {
            copyRow(rowId, tableName, create);
          }
        }
      }
      else if (requestCode == R.id.import_request)
      {
        String databaseName = data.getStringExtra(ActivityAttribute.DATABASE_NAME.value());

        if (!this.databaseName.equals(databaseName))
        {
          message(databaseName, R.string.invalid_database_name);
          return;
        }

        String tableName = data.getStringExtra(ActivityAttribute.TABLE_NAME.value());

        if (!this.tableName.equals(tableName))
        {
          message(tableName, R.string.invalid_table_name);
          return;
        }

        String fileName = data.getStringExtra(ActivityAttribute.EXPORT_NAME.value());

        if (fileName == null || fileName.length() == 0)
        {
          message(fileName, R.string.invalid_file);
          return;
        }

        confirmImportFromExport(fileName);
      }
      else if (requestCode == R.id.table_row_request)
      {
        String databaseName = data.getStringExtra(ActivityAttribute.DATABASE_NAME.value());

        if (!this.databaseName.equals(databaseName))
        {
          message(databaseName, R.string.invalid_database_name);
          return;
        }

        String tableName = data.getStringExtra(ActivityAttribute.TABLE_NAME.value());

        if (!this.tableName.equals(tableName))
        {
          message(tableName, R.string.invalid_table_name);
          return;
        }

        int columnId = data.getIntExtra(ActivityAttribute.COLUMN_ID.value(), -1);

        if (columnId == -1)
        {
          message(R.string.invalid_column_name);
          return;
        }

        int rowId = data.getIntExtra(ActivityAttribute.ROW_ID.value(), -1);

        if (rowId == -1)
        {
          message(R.string.invalid_row_id);
          return;
        }

        int viewId = data.getIntExtra(ActivityAttribute.VIEW_ID.value(), -1);

        if (viewId == -1)
        {
          message(R.string.invalid_row_id);
          return;
        }

        int relatedRowId = data.getIntExtra(ActivityAttribute.RELATED_ROW_ID.value(), -1);

        if (relatedRowId == -1)
        {
          message(R.string.invalid_row_id);
          return;
        }

        // The display text is not checked; it is only used by finishSetRelated to redraw the cell
        // without a reload.
        CharSequence relatedValue = data.getCharSequenceExtra(ActivityAttribute.RELATED_VALUE.value());

        setRelated(columnId, rowId, viewId, relatedRowId, relatedValue);
      }
      else if (requestCode == R.id.change_related_column_request)
      {
        String databaseName = data.getStringExtra(ActivityAttribute.DATABASE_NAME.value());

        if (!this.databaseName.equals(databaseName))
        {
          message(databaseName, R.string.invalid_database_name);
          return;
        }

        String tableName = data.getStringExtra(ActivityAttribute.TABLE_NAME.value());

        if (!this.tableName.equals(tableName))
        {
          message(tableName, R.string.invalid_table_name);
          return;
        }

        String columnName = data.getStringExtra(ActivityAttribute.COLUMN_NAME.value());

        if (columnName == null || columnName.length() == 0)
        {
          message(R.string.invalid_column_name);
          return;
        }

        String relatedTableName = data.getStringExtra(ActivityAttribute.RELATED_TABLE_NAME.value());

        if (relatedTableName == null || relatedTableName.length() == 0)
        {
          message(R.string.invalid_table_name);
          return;
        }

        String relatedColumnName = data.getStringExtra(ActivityAttribute.RELATED_COLUMN_NAME.value());

        if (relatedColumnName == null || relatedColumnName.length() == 0)
        {
          message(R.string.invalid_column_name);
          return;
        }

        setRelatedColumn(tableName, columnName, relatedTableName, relatedColumnName, pass);
      }
      else if (requestCode == R.id.browse_request)
      {
        String databaseName = data.getStringExtra(ActivityAttribute.DATABASE_NAME.value());

        if (!this.databaseName.equals(databaseName))
        {
          message(databaseName, R.string.invalid_database_name);
          return;
        }

        String tableName = data.getStringExtra(ActivityAttribute.TABLE_NAME.value());

        if (!this.tableName.equals(tableName))
        {
          message(tableName, R.string.invalid_table_name);
          return;
        }

        int columnId = data.getIntExtra(ActivityAttribute.COLUMN_ID.value(), -1);

        if (columnId == -1)
        {
          message(R.string.invalid_column_name);
          return;
        }

        int rowId = data.getIntExtra(ActivityAttribute.ROW_ID.value(), -1);

        if (rowId == -1)
        {
          message(R.string.invalid_row_id);
          return;
        }

        int viewId = data.getIntExtra(ActivityAttribute.VIEW_ID.value(), -1);

        if (viewId == -1)
        {
          message(R.string.invalid_row_id);
          return;
        }

        if (settings.readSettings())
        {
          refresh();
        }
        else
        {
          displayImage(columnId, rowId, viewId);
        }
      }
      else if (requestCode == R.id.file_request)
      {
        if (data != null)
        {
          Uri uri = data.getData();

          if (uri != null)
          {
            confirmImportFromOther(uri);
          }
        }
      }
      else if (requestCode == R.id.settings_request)
      {
        if (settings.readSettings())
        {
          refresh();
        }
      }
    }
    else if (resultCode == Activity.RESULT_CANCELED)
    {
      if (settings.readSettings())
      {
        refresh();
      }
    }
  }

  /**
   * super runs first for every item, so items handled by the base class still work. This class
   * then dispatches by comparing against its stored menu items. It returns false on every path,
   * including the INVALID case.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
    super.onOptionsItemSelected(item);

    if (state == State.INVALID)
    {
      return false;
    }

    if (item.equals(newColumnMenuItem))
    {
      handleNewColumn();
    }
    else if (item.equals(newRowMenuItem))
    {
      handleNewRow();
    }
    else if (item.equals(viewMenuItem))
    {
      handleView();
    }
    else if (item.equals(refreshMenuItem))
    {
      handleRefresh();
    }
    else if (item.equals(lockMenuItem))
    {
      handleLock();
    }
    else if (item.equals(unlockMenuItem))
    {
      handleUnlock();
    }
    else if (item.equals(deleteSearchedRowsMenuItem))
    {
      handleDeleteSearchResults();
    }
    else if (item.equals(deleteSelectedRowsMenuItem))
    {
      handleDeleteSelectedRows();
    }
    else if (item.equals(deleteAllRowsMenuItem))
    {
      handleDeleteAllRows();
    }
    else if (item.equals(moveSearchedRowsMenuItem))
    {
      handleMoveSearchResults();
    }
    else if (item.equals(moveSelectedRowsMenuItem))
    {
      handleMoveSelectedRows();
    }
    else if (item.equals(moveAllRowsMenuItem))
    {
      handleMoveAllRows();
    }
    else if (item.equals(copySearchedRowsMenuItem))
    {
      handleCopySearchResults();
    }
    else if (item.equals(copySelectedRowsMenuItem))
    {
      handleCopySelectedRows();
    }
    else if (item.equals(copyAllRowsMenuItem))
    {
      handleCopyAllRows();
    }
    else if (item.equals(exportSearchedRowsMenuItem))
    {
      handleExportSearchResults();
    }
    else if (item.equals(exportSelectedRowsMenuItem))
    {
      handleExportSelectedRows();
    }
    else if (item.equals(exportAllRowsMenuItem))
    {
      handleExportAllRows();
    }
    else if (item.equals(importRowsMenuItem))
    {
      handleImportRows();
    }
    else if (item.equals(sortRowsMenuItem))
    {
      handleSortRows();
    }
    else if (item.equals(settingsMenuItem))
    {
      handleSettings();
    }

    return false;
  }

  /**
   * A false result from super hides the whole menu. Otherwise hasData means state is not INVALID,
   * and row actions need columns and an unlocked table.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    if (!super.onPrepareOptionsMenu(menu))
    {
      return false;
    }

    boolean hasData = !state.equals(State.INVALID);
    boolean hasColumns = state.equals(State.HAS_COLUMNS);
    boolean hasColumnsAndEditable = hasColumns && !locked;

    newColumnMenuItem.setVisible(hasData && !locked);
    newRowMenuItem.setVisible(hasColumnsAndEditable);
    viewMenuItem.setVisible(hasData);
    refreshMenuItem.setVisible(hasData);

    // Lock and unlock depend only on locked, so one of them shows even while state is INVALID.
    lockMenuItem.setVisible(!locked);
    unlockMenuItem.setVisible(locked);

    // Search is offered only with no pass and at least one column, matching onSearchRequested and
    // the header-click rule.
    searchMenuItem.setVisible(pass == null && hasColumns);

    // Row-scope items are chosen in priority order: a non-empty selection, then an active query,
    // then all rows. For example, with selected {4, 7} and a query set, only the selected-rows
    // delete, copy, move and export items can show. An empty set counts as no selection here,
    // although updateSelectView still shows the bar.
    if (selected != null && !selected.isEmpty())
    {
      deleteAllRowsMenuItem.setVisible(false);
      deleteSelectedRowsMenuItem.setVisible(hasColumnsAndEditable);
      deleteSearchedRowsMenuItem.setVisible(false);

      copyAllRowsMenuItem.setVisible(false);
      copySelectedRowsMenuItem.setVisible(hasColumnsAndEditable);
      copySearchedRowsMenuItem.setVisible(false);

      moveAllRowsMenuItem.setVisible(false);
      moveSelectedRowsMenuItem.setVisible(hasColumnsAndEditable);
      moveSearchedRowsMenuItem.setVisible(false);

      exportAllRowsMenuItem.setVisible(false);
      exportSelectedRowsMenuItem.setVisible(hasColumnsAndEditable);
      exportSearchedRowsMenuItem.setVisible(false);
    }
    else if (query != null)
    {
      deleteAllRowsMenuItem.setVisible(false);
      deleteSelectedRowsMenuItem.setVisible(false);
      deleteSearchedRowsMenuItem.setVisible(hasColumnsAndEditable);

      copyAllRowsMenuItem.setVisible(false);
      copySelectedRowsMenuItem.setVisible(false);
      copySearchedRowsMenuItem.setVisible(hasColumnsAndEditable);

      moveAllRowsMenuItem.setVisible(false);
      moveSelectedRowsMenuItem.setVisible(false);
      moveSearchedRowsMenuItem.setVisible(hasColumnsAndEditable);

      exportAllRowsMenuItem.setVisible(false);
      exportSelectedRowsMenuItem.setVisible(false);
      exportSearchedRowsMenuItem.setVisible(hasColumnsAndEditable);
    }
    else
    {
      deleteAllRowsMenuItem.setVisible(hasColumnsAndEditable);
      deleteSelectedRowsMenuItem.setVisible(false);
      deleteSearchedRowsMenuItem.setVisible(false);

      copyAllRowsMenuItem.setVisible(hasColumnsAndEditable);
      copySelectedRowsMenuItem.setVisible(false);
      copySearchedRowsMenuItem.setVisible(false);

      moveAllRowsMenuItem.setVisible(hasColumnsAndEditable);
      moveSelectedRowsMenuItem.setVisible(false);
      moveSearchedRowsMenuItem.setVisible(false);

      exportAllRowsMenuItem.setVisible(hasColumnsAndEditable);
      exportSelectedRowsMenuItem.setVisible(false);
      exportSearchedRowsMenuItem.setVisible(false);
    }

    // Import and sort ignore the selection and query, so their visibility depends only on columns
    // and lock.
    importRowsMenuItem.setVisible(hasColumnsAndEditable);

    sortRowsMenuItem.setVisible(hasColumnsAndEditable);
    settingsMenuItem.setVisible(hasData);

    return true;
  }

  /**
   * Refuses search while the table is INVALID or a pass is set, matching the hidden search menu
   * item.
   */
  @Override
  public boolean onSearchRequested()
  {
    if (state == State.INVALID)
    {
      return false;
    }

    if (pass == null)
    {
      return super.onSearchRequested();
    }

    return false;
  }

  /**
   * Creates a plain column of the given type. CreateColumnTask1 reloads the table with pass and
   * hands it to finishCreateColumn1, or hands null if creation failed.
   */
  protected void createColumn(String name, DataType type)
  {
    new CreateColumnTask1(getApp(), this, databaseName, tableName, name, type, pass).execute();
  }

  /**
   * finishDeleteColumn reloads on success or shows database_error.
   */
  protected void deleteColumn(int columnId)
  {
    new DeleteColumnTask(getApp(), this, databaseName, tableName, columnId).execute();
  }

  protected void deleteRow(int rowId)
  {
    new DeleteRowTask(getApp(), this, databaseName, tableName, rowId).execute();
  }

  /**
   * Both filters are passed through unchanged to DataSource.deleteRows; finishDeleteRows leaves
   * selection mode and reloads on success.
   */
  protected void deleteRows(String query, Collection<Integer> selected)
  {
    new DeleteRowsTask(getApp(), this, databaseName, tableName, query, selected).execute();
  }

  /**
   * Starts the load chain: DisplayTask1, then either the pass dialog or DisplayTask2. initial is
   * forwarded so that only the first load can trigger the dialog and the table upgrade.
   */
  @Override
  protected void display(boolean initial)
  {
    if (databaseName != null && tableName != null)
    {
      new DisplayTask1(getApp(), this, databaseName, tableName, pass, query, initial).execute();
    }
    else
    {
      // Without both a database and a table name, nothing is read and the subclass gets
      // finishDisplay2 with nulls and initial false.
      finishDisplay2(null, null, null, false);
    }
  }

  /**
   * Reloads only when RefreshTask reports that getApp().close returned true; otherwise nothing
   * changes and no message is shown.
   */
  protected void finishRefresh(boolean closed)
  {
    if (closed)
    {
      display(false);
    }
  }

  /**
   * The base class stores column info as a base type; every cell here holds a ColumnInfo, so the
   * cast narrows it back.
   */
  protected ColumnInfo getColumnInfo(View view)
  {
    return (ColumnInfo) getBaseColumnInfo(view);
  }

  /**
   * Identifiers come straight from the launching intent: index 0 is the database name and index 1
   * the table name. Either is null when its extra is missing.
   */
  @Override
  protected String[] getIds()
  {
    String[] ids = new String[2];

    Intent intent = getIntent();

    ids[0] = intent.getStringExtra(ActivityAttribute.DATABASE_NAME.value());
    ids[1] = intent.getStringExtra(ActivityAttribute.TABLE_NAME.value());

    return ids;
  }

  @Override
  protected String getTitleText()
  {
    return tableName;
  }

  /**
   * The file path goes to ImportRowsFromExportTask together with the current pass; the row count
   * returned is handed to finishImport.
   */
  protected void importFileFromExport(String fileName)
  {
    new ImportRowsFromExportTask(getApp(), this, databaseName, tableName, fileName, pass).execute();
  }

  /**
   * The Uri is read through the content resolver into the export file before importing; see
   * ImportRowsFromOtherTask.
   */
  protected void importFileFromOther(Uri uri)
  {
    new ImportRowsFromOtherTask(getApp(), this, databaseName, tableName, uri, pass).execute();
  }

  /**
   * Runs after the base setup, wires the selection bar and reads the launch extras. query is read
   * before pass so that a non-null pass can then clear it.
   */
  @Override
  protected void initialize()
  {
    super.initialize();

    selectView = findViewById(R.id.data_select);
    selectText = findViewById(R.id.data_select_text);

    selectCloseButton = findViewById(R.id.data_select_close);
    // Leaves selection mode entirely: selected becomes null rather than empty, the subclass
    // removes the highlights, and the bar hides.
    selectCloseButton.setOnClickListener(new View.OnClickListener()
    {
      @Override public void onClick(View view)
      {
        selected = null;
        deselectAll();
        updateSelectView();
      }
    });

    state = State.INVALID;

    Intent intent = getIntent();

    databaseName = intent.getStringExtra(ActivityAttribute.DATABASE_NAME.value());
    tableName = intent.getStringExtra(ActivityAttribute.TABLE_NAME.value());

    query = cleanString(intent.getStringExtra(ActivityAttribute.QUERY.value()));

    pass = intent.getStringExtra(ActivityAttribute.PASS.value());

    if (pass != null)
    {
      query = null;
    }

    // A missing page extra means page 0; start later clamps out-of-range pages.
    page = intent.getIntExtra(ActivityAttribute.PAGE.value(), 0);

    columnId = intent.getIntExtra(ActivityAttribute.COLUMN_ID.value(), -1);
    rowId = intent.getIntExtra(ActivityAttribute.ROW_ID.value(), -1);
  }

  /**
   * A search intent is applied only when no pass is set, and it drops the current selection. With
   * a pass it is dropped entirely, so super never sees it. Any other intent clears pass, selection
   * and the target cell before the base class handles it, so the new table starts unlocked by any
   * earlier pass. A null intent goes straight to super.
   */
  @Override
  protected void onNewIntent(Intent intent)
  {
    if (intent != null)
    {
      if (Intent.ACTION_SEARCH.equals(intent.getAction()))
      {
        if (pass == null)
        {
          selected = null;
          super.onNewIntent(intent);
        }
      }
      else
      {
        pass = null;
        selected = null;
        columnId = -1;
        rowId = -1;
        super.onNewIntent(intent);
      }
    }
    else
    {
      super.onNewIntent(intent);
    }
  }

  /**
   * The whole column is captured, not just its id, so finishColumnRename gets the old info along
   * with the new name.
   */
  protected void renameColumn(TextView view, ColumnInfo column, String name)
  {
    new RenameColumnTask(getApp(), this, databaseName, tableName, column, name, pass).execute();
  }

  /**
   * First step of creating a relationship column. RelatedTableSelectionActivity picks the related
   * table and column and replies through related_table_request.
   */
  protected void requestColumn(String name)
  {
    Intent intent = new Intent(this, RelatedTableSelectionActivity.class);

    intent.putExtra(ActivityAttribute.DATABASE_NAME.value(), databaseName);
    intent.putExtra(ActivityAttribute.TABLE_NAME.value(), tableName);
    intent.putExtra(ActivityAttribute.COLUMN_NAME.value(), name);
    intent.putExtra(ActivityAttribute.VIEW_TYPE.value(), ViewType.TABLE);

    startActivityForResult(intent, R.id.related_table_request);
  }

  /**
   * Restores pass and the selection, applies again the rule that a pass clears query, and rebuilds
   * the TreeSet from the saved list so ids stay sorted and unique.
   */
  @Override
  protected void restoreInstanceState(Bundle savedInstanceState)
  {
    super.restoreInstanceState(savedInstanceState);

    pass = savedInstanceState.getString(ActivityAttribute.PASS.value());

    if (pass != null)
    {
      query = null;
    }

    ArrayList<Integer> selected = savedInstanceState.getIntegerArrayList(ActivityAttribute.SELECTED.value());

    this.selected = selected != null ? new TreeSet<>(selected) : null;

    // query, pass and page are written back into the launching intent, so later reads of its
    // extras see the restored values instead of those from the original launch.
    Intent intent = getIntent();

    if (intent != null)
    {
      intent.putExtra(ActivityAttribute.QUERY.value(), query);
      intent.putExtra(ActivityAttribute.PASS.value(), pass);
      intent.putExtra(ActivityAttribute.PAGE.value(), page);
    }
  }

  /**
   * The set is saved as an ArrayList, the list type a Bundle stores. null is saved as null, so
   * "selection mode off" survives recreation and stays different from an empty selection.
   */
  @Override
  protected void saveInstanceState(Bundle outState)
  {
    super.saveInstanceState(outState);

    outState.putString(ActivityAttribute.PASS.value(), pass);
    outState.putIntegerArrayList(ActivityAttribute.SELECTED.value(), selected == null ? null : new ArrayList<>(selected));
  }

  protected void setColumnInfo(TextView view, ColumnInfo column)
  {
    super.setBaseColumnInfo(view, column);
  }

  /**
   * Only the column id and the new type reach SetColumnTypeTask, with no pass; the subclass's
   * finishSetColumnType handles the result.
   */
  protected void setColumnType(TextView view, ColumnInfo column, DataType type)
  {
    new SetColumnTypeTask(getApp(), this, databaseName, tableName, column, type).execute();
  }

  /**
   * SetViewTypeTask reads the table's tablePage and formPage before switching, so
   * finishSetViewType receives them along with the target cell.
   */
  protected void setViewType(ViewType viewType, int columnId, int rowId)
  {
    new SetViewTypeTask(getApp(), this, databaseName, tableName, viewType, columnId, rowId).execute();
  }

  /**
   * Second half of sorting. The map pairs column ids with a direction, and finishSortRows2 reloads
   * on success.
   */
  protected void sortRows(Map<Integer, SortDirection> sort)
  {
    new SortRowsTask2(getApp(), this, databaseName, tableName, sort).execute();
  }

  /**
   * Clamps page, optionally jumps to the page holding rowId, updates the paging controls, and
   * leaves the cursor on the first row of the chosen page for the subclass. table.page is the
   * number of rows per page.
   */
  protected void start(BaseTableInfo table, Cursor data, boolean moveToCurrent)
  {
    int count = data.getCount();

    if (page < 0)
    {
      page = 0;
    }

    // max is the last page index. For example, 25 rows at 10 per page gives (25 - 1) / 10 = 2, so
    // pages run 0 to 2. 0 rows gives -1 / 10 = 0, because Java integer division truncates toward
    // zero.
    max = (count - 1) / table.page;

    if (page > max)
    {
      page = max;
    }

    // The scan starts at the first row of the current page and walks forward until column 0 equals
    // rowId, so only rows on or after this page can be found. For example, page 0, 10 per page and
    // the row at position 23 give index 23, and page becomes 0 + 23 / 10 = 2.
    if (moveToCurrent && rowId != -1 && data.moveToPosition(page * table.page))
    {
      int index = 0;

      while (!data.isAfterLast() && data.getInt(0) != rowId)
      {
        index++;
        data.moveToNext();
      }

      // When rowId is not found, the page stays as clamped above.
      if (!data.isAfterLast())
      {
        page += index / table.page;
      }
    }

    // With count at most table.page there is one page, and the paging controls are left as they
    // are.
    if (count > table.page)
    {
      pagingView.setVisibility(View.VISIBLE);

      progressBar.setMax(max);
      progressBar.setProgress(page);

      // On page 0 the first and previous buttons are hidden and disabled. Because count >
      // table.page here, max is at least 1, so the last-page test below cannot also hit page 0.
      if (page == 0)
      {
        firstButton.setVisibility(View.INVISIBLE);
        prevButton.setVisibility(View.INVISIBLE);

        firstButton.setEnabled(false);
        prevButton.setEnabled(false);
      }
      else
      {
        firstButton.setVisibility(View.VISIBLE);
        prevButton.setVisibility(View.VISIBLE);

        firstButton.setEnabled(true);
        prevButton.setEnabled(true);
      }

      // On the last page the next and last buttons are hidden and disabled, for the same reason.
      if (page == max)
      {
        nextButton.setVisibility(View.INVISIBLE);
        lastButton.setVisibility(View.INVISIBLE);

        nextButton.setEnabled(false);
        lastButton.setEnabled(false);
      }
      else
      {
        nextButton.setVisibility(View.VISIBLE);
        lastButton.setVisibility(View.VISIBLE);

        nextButton.setEnabled(true);
        lastButton.setEnabled(true);
      }

      // The goto button shows the page number counting from 1, so page index 2 shows "3".
      gotoButton.setText(Integer.toString(page + 1));
    }

    // Positions the cursor at the page's first row. On an empty cursor, position 0 does not exist
    // and the move fails.
    data.moveToPosition(page * table.page);
  }

  /**
   * The count shown is the size of the set; an empty but non-null set still shows the bar with 0.
   */
  protected void updateSelectView()
  {
    if (selected == null)
    {
      selectView.setVisibility(View.GONE);
      selectText.setText("0");
    }
    else
    {
      selectView.setVisibility(View.VISIBLE);
      selectText.setText(Integer.toString(selected.size()));
    }
  }

  protected void updateState(TableInfo table)
  {
    // A null table, or an id of -1, gives INVALID; no columns gives NO_COLUMNS; anything else
    // gives HAS_COLUMNS. locked is false for a null table.
    state = table == null || table.id == -1 ? State.INVALID : (table.columns.isEmpty() ? State.NO_COLUMNS : State.HAS_COLUMNS);
    locked = table != null && table.locked;
  }

  /**
   * this.tableName is the source and the parameter is the target; the last argument false means
   * copy, and true in moveRow means move.
   */
  private void copyRow(int rowId, String tableName, boolean create)
  {
    new MoveOrCopyRowTask(getApp(), this, databaseName, this.tableName, rowId, tableName, create, false).execute();
  }

  private void copyRows(String query, Collection<Integer> selected, String tableName, boolean create)
  {
    new MoveOrCopyRowsTask(getApp(), this, databaseName, this.tableName, query, selected, tableName, create, false).execute();
  }

  /**
   * Overload for relationship columns. table is the table named in the child activity's result,
   * already checked against tableName.
   */
  private void createColumn(String table, String name, String relatedTable, String relatedColumn, String pass)
  {
    new CreateColumnTask2(getApp(), this, databaseName, table, name, relatedTable, relatedColumn, pass).execute();
  }

  /**
   * The current date is passed only when prefillDatesAndTimes is set, otherwise null;
   * finishCreateRow receives the same value.
   */
  private void createRow(TableInfo table)
  {
    Task<Integer, BaseEditableDataActivity> task = new CreateRowTask(getApp(), this, databaseName, table, settings.prefillDatesAndTimes ? new Date() : null, pass);

    task.execute();
  }

  /**
   * Redraws one image cell after the picker returns.
   */
  private void displayImage(final int columnId, final int rowId, final int viewId)
  {
    // The visitor reloads the whole display for a header whose column has relId equal to columnId
    // but is a different column, and returns true for it. Only when visitColumns returns false is
    // just this cell's image fetched, with relatedRowId -1.
    boolean none = !visitColumns(new ColumnVisitor()
      {
        @Override public boolean visit(TextView view)
        {
          ColumnInfo column = getColumnInfo(view);

          if (column != null && column.id != columnId && column.relId == columnId)
          {
            display(false);
            return true;
          }

          return false;
        }
      });

    if (none)
    {
      new DisplayImageTask(getApp(), this, databaseName, pass, columnId, rowId, viewId, -1).execute();
    }
  }

  /**
   * ExportRowsTask writes the rows to a file and returns its Uri; finishExportRows offers it for
   * sharing.
   */
  private void exportRows(String query, Collection<Integer> selected)
  {
    new ExportRowsTask(getApp(), this, databaseName, tableName, pass, query, selected).execute();
  }

  /**
   * On success the rows reload; on failure database_error is shown and the display is left as it
   * was.
   */
  private void finishDeleteColumn(boolean done)
  {
    if (done)
    {
      display(false);
    }
    else
    {
      message(R.string.database_error);
    }
  }

  /**
   * The deleted row may be in the selection, so selection mode is left before reloading.
   */
  private void finishDeleteRow(boolean done)
  {
    if (done)
    {
      selected = null;
      display(false);
    }
    else
    {
      message(R.string.database_error);
    }
  }

  private void finishDeleteRows(boolean done)
  {
    if (done)
    {
      selected = null;
      display(false);
    }
    else
    {
      message(R.string.database_error);
    }
  }

  /**
   * Shown when the first load finds a digest and no pass. state is updated first, so the menu
   * reflects the table while the dialog is open. Cancel, the back key and any other cancel finish
   * the activity, so rows are never loaded without a matching pass.
   */
  private void finishDisplay1(final TableInfo table)
  {
    updateState(table);

    LayoutInflater inflater = getLayoutInflater();
    final View inputBox = inflater.inflate(R.layout.pass1, null);

    AlertDialog.Builder builder = new AlertDialog.Builder(this);

    builder.setView(inputBox);

    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override public void onClick(DialogInterface dialog, int which)
        {
          EditText editView = inputBox.findViewById(R.id.pass_pass);
          CharSequence sequence = editView.getText();

          String currentPass = null;

          // Empty input is treated as no pass (null), and getDigest is still asked for the digest
          // of null.
          if (sequence != null && sequence.length() != 0)
          {
            currentPass = sequence.toString();
          }

          String digest = DataSource.getDigest(table, currentPass);

          // On a match the pass is stored and DisplayTask2 runs with initial true, which upgrades
          // the table and reloads it with the pass. A non-empty pass clears query, keeping search
          // and pass apart; a mismatch shows invalid_password and leaves the dialog's outcome to
          // show.
          if (digest != null && digest.equals(table.digest))
          {
            if (currentPass != null)
            {
              query = null;
            }

            pass = currentPass;

            new DisplayTask2(getApp(), BaseEditableDataActivity.this, databaseName, tableName, table, currentPass, query, true).execute();
          }
          else
          {
            message(R.string.invalid_password, true);
          }
        }
      });

    builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
      {
        @Override public void onClick(DialogInterface dialog, int which)
        {
          finish();
        }
      });

    builder.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override public void onCancel(DialogInterface dialogInterface)
        {
          finish();
        }
      });

    show(builder);
  }

  /**
   * The image view is found by id within rowsView. If a reload has removed that id, the bitmap is
   * dropped without a message.
   */
  private void finishDisplayImage(Bitmap image, int viewId, int relatedRowId)
  {
    ImageView view = rowsView.findViewById(viewId);

    if (view != null)
    {
      setImage(view, image, relatedRowId);
    }
  }

  /**
   * A null Uri means the export failed. Otherwise the file is offered to other apps through a
   * chooser, with a generic binary MIME type.
   */
  private void finishExportRows(Uri uri)
  {
    if (uri == null)
    {
      message(databaseName, R.string.invalid_file);
    }
    else
    {
      Intent intent = new Intent();

      intent.setAction(Intent.ACTION_SEND);
      intent.putExtra(Intent.EXTRA_STREAM, uri);
      intent.setType("application/octet-stream");

      startActivity(Intent.createChooser(intent, null));
    }
  }

  /**
   * Shared by lock and unlock. A null table means the change or the reload failed, and the screen
   * stays as it was without a message.
   */
  private void finishLock(TableInfo table)
  {
    if (table != null)
    {
      updateState(table);
      invalidateOptionsMenuAndUpdateProgress();
    }
  }

  /**
   * Finds the column by id in the freshly loaded collection and swaps its pos with the element
   * just before it in iteration order, then saves every column. For example, with A, B, C at pos
   * 0, 1, 2, moving C left gives C pos 1 and B pos 2. The first column, or an id not in the list,
   * changes nothing and shows no message.
   */
  private void finishMoveLeft(Collection<ColumnInfo> columns, ColumnInfo column)
  {
    if (!columns.isEmpty())
    {
      ColumnInfo matchColumn = null;
      ColumnInfo previousColumn = null;

      for (ColumnInfo c : columns)
      {
        if (c.id == column.id)
        {
          matchColumn = c;
          break;
        }

        previousColumn = c;
      }

      if (matchColumn != null && previousColumn != null)
      {
        int pos = matchColumn.pos;

        matchColumn.pos = previousColumn.pos;
        previousColumn.pos = pos;

        reorderColumns(columns);
      }
    }
    else
    {
      // Only an empty column list is reported.
      message(tableName, R.string.no_columns);
    }
  }

  private void finishMoveOrCopyRow(boolean done)
  {
    if (done)
    {
      selected = null;
      display(false);
    }
    else
    {
      message(R.string.database_error);
    }
  }

  private void finishMoveOrCopyRows(boolean done)
  {
    if (done)
    {
      selected = null;
      display(false);
    }
    else
    {
      message(R.string.database_error);
    }
  }

  /**
   * Mirror of finishMoveLeft: the partner is the element right after the match, so the last
   * column, or an id not found, changes nothing.
   */
  private void finishMoveRight(Collection<ColumnInfo> columns, ColumnInfo column)
  {
    if (!columns.isEmpty())
    {
      ColumnInfo matchColumn = null;
      ColumnInfo nextColumn = null;

      // Once the match is found, the next element that is a different column becomes the partner
      // and the loop stops.
      for (ColumnInfo c : columns)
      {
        if (c.id == column.id)
        {
          matchColumn = c;
        }
        else if (matchColumn != null)
        {
          nextColumn = c;
          break;
        }
      }

      if (matchColumn != null && nextColumn != null)
      {
        int pos = matchColumn.pos;

        matchColumn.pos = nextColumn.pos;
        nextColumn.pos = pos;

        reorderColumns(columns);
      }
    }
    else
    {
      message(tableName, R.string.no_columns);
    }
  }

  /**
   * Checks the columns again on the freshly loaded table, so a table with no columns shows
   * no_columns instead of getting a new row.
   */
  private void finishNewRow(TableInfo table)
  {
    updateState(table);

    if (table.columns.isEmpty())
    {
      message(tableName, R.string.no_columns);
    }
    else
    {
      createRow(table);
    }
  }

  /**
   * pair.o1 is the related table's name and pair.o2 the row this cell currently links to. Both go
   * to DataSelectionActivity together with the cell's view id, which comes back through
   * table_row_request.
   */
  private void finishRelationshipEdit(Couple<String, Integer> pair, int rowId, int viewId, ColumnInfo column)
  {
    Intent intent = new Intent(this, DataSelectionActivity.class);

    intent.putExtra(ActivityAttribute.DATABASE_NAME.value(), databaseName);
    intent.putExtra(ActivityAttribute.TABLE_NAME.value(), tableName);
    intent.putExtra(ActivityAttribute.COLUMN_ID.value(), column.id);
    intent.putExtra(ActivityAttribute.ROW_ID.value(), rowId);
    intent.putExtra(ActivityAttribute.VIEW_ID.value(), viewId);
    intent.putExtra(ActivityAttribute.RELATED_TABLE_NAME.value(), pair.o1);
    intent.putExtra(ActivityAttribute.RELATED_COLUMN_ID.value(), column.relId);
    intent.putExtra(ActivityAttribute.RELATED_ROW_ID.value(), pair.o2);

    startActivityForResult(intent, R.id.table_row_request);
  }

  /**
   * The columns argument is not used here; on success the whole table reloads, so the headers
   * follow the new pos values.
   */
  private void finishReorderColumns(boolean update, Collection<ColumnInfo> columns)
  {
    if (update)
    {
      display(false);
    }
    else
    {
      message(R.string.database_error);
    }
  }

  /**
   * A null error means success. The cell then shows the stored value through getBooleanText,
   * without a reload.
   */
  private void finishSetBoolean(String error, int rowId, ColumnInfo column, boolean value)
  {
    if (error == null)
    {
      setText(rowId, column, DataSource.getBooleanText(value), -1);
    }
    else
    {
      message(error, R.string.database_error);
    }
  }

  /**
   * The stored value is in raw form, so it is converted to the display form before being shown;
   * finishSetDateTime and finishSetTime do the same with their own converters.
   */
  private void finishSetDate(String error, int rowId, ColumnInfo column, String value)
  {
    if (error == null)
    {
      setText(rowId, column, getDateTimeHelper().getDateStr(value), -1);
    }
    else
    {
      message(error, R.string.database_error);
    }
  }

  private void finishSetDateTime(String error, int rowId, ColumnInfo column, String value)
  {
    if (error == null)
    {
      setText(rowId, column, getDateTimeHelper().getDateTimeStr(value), -1);
    }
    else
    {
      message(error, R.string.database_error);
    }
  }

  /**
   * The cell shows the parsed number, not the typed text, so input such as "007" is redrawn as
   * "7".
   */
  private void finishSetInteger(String error, int rowId, ColumnInfo column, long value)
  {
    if (error == null)
    {
      setText(rowId, column, Long.toString(value), -1);
    }
    else
    {
      message(error, R.string.database_error);
    }
  }

  /**
   * Image columns, including relationships whose related column is an image, clear their bitmap;
   * all other columns clear their text.
   */
  private void finishSetNull(String error, int rowId, ColumnInfo column)
  {
    if (error == null)
    {
      if (column.type == DataType.IMAGE || column.relType == DataType.IMAGE)
      {
        setImage(rowId, column, null, -1);
      }
      else
      {
        setText(rowId, column, null, -1);
      }
    }
    else
    {
      message(error, R.string.database_error);
    }
  }

  /**
   * Double.toString formats the stored value, so "1e3" typed in is shown as "1000.0".
   */
  private void finishSetReal(String error, int rowId, ColumnInfo column, double value)
  {
    if (error == null)
    {
      setText(rowId, column, Double.toString(value), -1);
    }
    else
    {
      message(error, R.string.database_error);
    }
  }

  /**
   * After the link is stored, the cell is found through viewId. For an image relationship with no
   * relDigest, the related image is loaded by related row id with a null pass; when relDigest is
   * set, nothing is redrawn. Other types reload entirely if settings changed, otherwise the
   * returned display text is shown with the related row id.
   */
  private void finishSetRelated(String error, int columnId, int rowId, int viewId, int relatedRowId, CharSequence relatedValue)
  {
    if (error == null)
    {
      View view = rowsView.findViewById(viewId);

      if (view != null)
      {
        ColumnInfo column = getColumnInfo(view);

        if (column == null)
        {
          message(error, R.string.database_error);
        }
        else if (column.relType == DataType.IMAGE)
        {
          if (column.relDigest == null)
          {
            new DisplayImageTask(getApp(), this, databaseName, null, column.relId, relatedRowId, viewId, relatedRowId).execute();
          }
        }
        else
        {
          if (settings.readSettings())
          {
            refresh();
          }
          else
          {
            setText(rowId, column, relatedValue, relatedRowId);
          }
        }
      }
    }
    else
    {
      message(error, R.string.database_error);
    }
  }

  /**
   * Needs the related table that SetRelatedColumnTask1 loaded; with null nothing happens.
   * RelatedColumnSelectionActivity then picks a column of that table and replies through
   * change_related_column_request.
   */
  private void finishSetRelatedColumn1(ColumnInfo column, TableInfo table)
  {
    if (table != null)
    {
      Intent intent = new Intent(this, RelatedColumnSelectionActivity.class);

      intent.putExtra(ActivityAttribute.DATABASE_NAME.value(), databaseName);
      intent.putExtra(ActivityAttribute.TABLE_NAME.value(), tableName);
      intent.putExtra(ActivityAttribute.COLUMN_NAME.value(), column.name);
      intent.putExtra(ActivityAttribute.RELATED_TABLE_NAME.value(), table.name);
      intent.putExtra(ActivityAttribute.VIEW_TYPE.value(), getViewType());

      startActivityForResult(intent, R.id.change_related_column_request);
    }
  }

  private void finishSetText(String error, int rowId, ColumnInfo column, String value)
  {
    if (error == null)
    {
      setText(rowId, column, value, -1);
    }
    else
    {
      message(error, R.string.database_error);
    }
  }

  private void finishSetTime(String error, int rowId, ColumnInfo column, String value)
  {
    if (error == null)
    {
      setText(rowId, column, getDateTimeHelper().getTimeStr(value), -1);
    }
    else
    {
      message(error, R.string.database_error);
    }
  }

  /**
   * The last step of sorting: a successful sort reloads rows in their new order.
   */
  private void finishSortRows2(boolean done)
  {
    if (done)
    {
      display(false);
    }
    else
    {
      message(R.string.database_error);
    }
  }

  /**
   * Single entry point for move and copy. rowId names one row (-1 otherwise), query or selected
   * choose rows for bulk work, and move picks the kind. Everything returns through
   * target_table_request. The selection is copied into an ArrayList, the list type intents carry;
   * null stays null.
   */
  private void getTargetTable(int rowId, String query, Collection<Integer> selected, boolean move)
  {
    Intent intent = new Intent(this, TargetTableSelectionActivity.class);

    intent.putExtra(ActivityAttribute.DATABASE_NAME.value(), databaseName);
    intent.putExtra(ActivityAttribute.TABLE_NAME.value(), tableName);
    intent.putExtra(ActivityAttribute.ROW_ID.value(), rowId);
    intent.putExtra(ActivityAttribute.PASS.value(), pass);
    intent.putExtra(ActivityAttribute.QUERY.value(), query);
    intent.putIntegerArrayListExtra(ActivityAttribute.SELECTED.value(), selected == null ? null : new ArrayList<>(selected));
    intent.putExtra(ActivityAttribute.MOVE.value(), move);
    intent.putExtra(ActivityAttribute.VIEW_TYPE.value(), getViewType());

    startActivityForResult(intent, R.id.target_table_request);
  }

  /**
   * Same flow as handleTextEdit, using the address layout.
   */
  private void handleAddressEdit(final TextView view, final int rowId, final ColumnInfo column)
  {
    LayoutInflater inflater = getLayoutInflater();
    View addressView = inflater.inflate(R.layout.cell_address, null);

    TextView addressColumnName = addressView.findViewById(R.id.cell_address_column_name);
    final EditText addressContents = addressView.findViewById(R.id.cell_address_contents);

    addressColumnName.setText(column.name);

    CharSequence value = view.getText();

    if (value != null && value.length() > 0)
    {
      addressContents.setText(value);
    }

    AlertDialog.Builder builder = new AlertDialog.Builder(this);

    builder.setView(addressView);

    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override public void onClick(DialogInterface dialog, int which)
        {
          CharSequence value = addressContents.getText();

          if (value == null || value.length() == 0)
          {
            setNull(view, rowId, column);
          }
          else
          {
            setText(view, rowId, column, value.toString());
          }
        }
      });

    builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
      {
        @Override public void onClick(DialogInterface dialog, int which)
        {
        }
      });

    show(builder);
  }

  /**
   * A cell showing no text is set to true, and one showing any text is set to false. The write
   * goes straight to SetBooleanTask with no dialog.
   */
  private void handleBooleanEdit(TextView view, int rowId, ColumnInfo column)
  {
    CharSequence value = view.getText();
    boolean booleanValue = value == null || value.length() == 0;

    setBoolean(view, rowId, column, booleanValue);
  }

  /**
   * Loads the table the column currently relates to (column.relTable), with the current pass, so
   * finishSetRelatedColumn1 can offer its columns.
   */
  private void handleChangeRelatedColumn(TextView view, ColumnInfo column)
  {
    new SetRelatedColumnTask1(getApp(), this, databaseName, column, pass).execute();
  }

  /**
   * The confirmation text depends on whether the cell is an image. The clear only happens after
   * confirmation, through SetNullTask.
   */
  private void handleClear(final View view, final int rowId, final ColumnInfo column)
  {
    confirm(view instanceof ImageView ? R.string.confirm_clear_image : R.string.confirm_clear_value, new Runnable()
      {
        @Override public void run()
        {
          setNull(view, rowId, column);
        }
      });
  }

  /**
   * Only non-empty text cells are copied to the clipboard; image cells and empty cells are
   * ignored.
   */
  private void handleCopy(View view, int rowId, ColumnInfo column)
  {
    if (view instanceof TextView)
    {
      CharSequence value = ((TextView) view).getText();

      if (value != null && value.length() > 0)
      {
        copyToClipboard(value);
      }
    }
  }

  /**
   * Each copy and move handler only sets the getTargetTable arguments: all rows pass neither
   * filter, search results pass query, selected rows pass the set, and a single row passes its id.
   */
  private void handleCopyAllRows()
  {
    getTargetTable(-1, null, null, false);
  }

  private void handleCopyRow(View view, int rowId)
  {
    getTargetTable(rowId, null, null, false);
  }

  private void handleCopySearchResults()
  {
    getTargetTable(-1, query, null, false);
  }

  private void handleCopySelectedRows()
  {
    getTargetTable(-1, null, selected, false);
  }

  /**
   * The picker starts at the cell's date, or at today when the cell is empty, and the week-day
   * label follows picker changes. If parsing throws or gives null, the picker keeps its own
   * starting date and no week day is set.
   */
  private void handleDateEdit(final TextView view, final int rowId, final ColumnInfo column)
  {
    LayoutInflater inflater = getLayoutInflater();
    View dateView = inflater.inflate(R.layout.cell_date, null);

    TextView dateColumnName = dateView.findViewById(R.id.cell_date_column_name);
    final DatePicker dateContents = dateView.findViewById(R.id.cell_date_contents);
    final TextView dateWeekDay = dateView.findViewById(R.id.cell_date_week_day);

    dateColumnName.setText(column.name);

    final DateTimeHelper dateTimeHelper = getDateTimeHelper();

    try
    {
      DateTimeHelper.DateInfo info;
      CharSequence value = view.getText();

      if (value == null || value.length() == 0)
      {
        info = dateTimeHelper.getCurrentDateInfo();
      }
      else
      {
        info = dateTimeHelper.getDateInfo(value.toString());
      }

      if (info != null)
      {
        if (dateWeekDay != null)
        {
          dateWeekDay.setText(dateTimeHelper.getWeekDay(info));
        }

        dateContents.init(info.year, info.month, info.day, new DatePicker.OnDateChangedListener()
          {
            @Override public void onDateChanged(DatePicker datePicker, int year, int month, int day)
            {
              if (dateWeekDay != null)
              {
                dateWeekDay.setText(dateTimeHelper.getWeekDay(year, month, day));
              }
            }
          });
      }

    } catch (Exception e)
    {
    }

    AlertDialog.Builder builder = new AlertDialog.Builder(this);

    builder.setView(dateView);

    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override public void onClick(DialogInterface dialog, int which)
        {
          // Clearing focus first commits a value still being typed into the picker's fields, so
          // the read below sees it.
          dateContents.clearFocus();

          // The picker parts are turned into the raw stored form; finishSetDate converts it back
          // for display.
          String value = dateTimeHelper.getDateRaw(dateContents.getYear(), dateContents.getMonth(), dateContents.getDayOfMonth());

          setDate(view, rowId, column, value);
        }
      });

    builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
      {
        @Override public void onClick(DialogInterface dialog, int which)
        {
        }
      });

    // The dialog is shown without the soft keyboard, since all input is through the picker.
    showNoKeyboard(builder);
  }

  /**
   * Edits a date and time through two dialogs that share one DatePicker and one TimePicker. The
   * pick-time label swaps the date dialog for the time dialog, and the pick-date label swaps back.
   * OK on either dialog stores both parts together.
   */
  private void handleDateTimeEdit(final TextView view, final int rowId, final ColumnInfo column)
  {
    LayoutInflater inflater = getLayoutInflater();
    View dateView = inflater.inflate(R.layout.cell_date, null);
    View timeView = inflater.inflate(R.layout.cell_time, null);

    TextView dateColumnName = dateView.findViewById(R.id.cell_date_column_name);
    TextView dateTimeWithTime = dateView.findViewById(R.id.cell_date_pick_time);
    TextView dateTimeWithDate = dateView.findViewById(R.id.cell_date_pick_date);

    TextView timeColumnName = timeView.findViewById(R.id.cell_time_column_name);

    final DatePicker dateContents = dateView.findViewById(R.id.cell_date_contents);
    final TextView dateWeekDay = dateView.findViewById(R.id.cell_date_week_day);

    TextView timeWithDate = timeView.findViewById(R.id.cell_time_pick_date);
    TextView timeWithTime = timeView.findViewById(R.id.cell_time_pick_time);

    final TimePicker timeContents = timeView.findViewById(R.id.cell_time_contents);

    dateColumnName.setText(column.name);
    timeColumnName.setText(column.name);

    // The swap labels are made visible only here; in handleDateEdit and handleTimeEdit they keep
    // their layout state.
    dateTimeWithTime.setVisibility(View.VISIBLE);
    dateTimeWithDate.setVisibility(View.VISIBLE);

    timeWithDate.setVisibility(View.VISIBLE);
    timeWithTime.setVisibility(View.VISIBLE);

    final DateTimeHelper dateTimeHelper = getDateTimeHelper();

    timeContents.setIs24HourView(dateTimeHelper.is24HourFormat());

    try
    {
      DateTimeHelper.DateTimeInfo info;
      CharSequence value = view.getText();

      if (value == null || value.length() == 0)
      {
        info = dateTimeHelper.getCurrentDateTimeInfo();
      }
      else
      {
        info = dateTimeHelper.getDateTimeInfo(value.toString());
      }

      if (info != null)
      {
        if (dateWeekDay != null)
        {
          dateWeekDay.setText(dateTimeHelper.getWeekDay(info));
        }

        dateContents.init(info.year, info.month, info.day, new DatePicker.OnDateChangedListener()
          {
            @Override public void onDateChanged(DatePicker datePicker, int year, int month, int day)
            {
              if (dateWeekDay != null)
              {
                dateWeekDay.setText(dateTimeHelper.getWeekDay(year, month, day));
              }
            }
          });

        // Hours and minutes go through the base class's setTime helper.
        setTime(timeContents, info.hour, info.minute);
      }

    } catch (Exception e)
    {
    }

    // A one-element array lets the listeners see which dialog is currently hidden, since anonymous
    // classes can only capture effectively final locals. It always names the dialog not on screen,
    // so OK or Cancel on the visible one also dismisses the hidden one.
    final AlertDialog[] otherDialog = { null };
    AlertDialog.Builder builder = new AlertDialog.Builder(this);

    builder.setView(dateView);

    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
    {
      @Override public void onClick(DialogInterface dialog, int which)
      {
        // Both OK buttons read both pickers, so the stored value combines date and time whichever
        // dialog is showing.
        String value = dateTimeHelper.getDateTimeRaw(dateContents.getYear(), dateContents.getMonth(), dateContents.getDayOfMonth(),
          getHour(timeContents), getMinute(timeContents));

        setDateTime(view, rowId, column, value);

        if (otherDialog[0] != null)
        {
          dismissDialog(otherDialog[0]);
        }
      }
    });

    builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
    {
      @Override public void onClick(DialogInterface dialog, int which)
      {
        if (otherDialog[0] != null)
        {
          dismissDialog(otherDialog[0]);
        }
      }
    });

    // Both dialogs are created before either is shown, so the swap listeners below can refer to
    // each other.
    final AlertDialog dateDialog = createDialogNoKeyboard(builder);

    builder = new AlertDialog.Builder(this);

    builder.setView(timeView);

    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
    {
      @Override public void onClick(DialogInterface dialog, int which)
      {
        String value = dateTimeHelper.getDateTimeRaw(dateContents.getYear(), dateContents.getMonth(), dateContents.getDayOfMonth(),
          getHour(timeContents), getMinute(timeContents));

        setDateTime(view, rowId, column, value);

        if (otherDialog[0] != null)
        {
          dismissDialog(otherDialog[0]);
        }
      }
    });

    builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
    {
      @Override public void onClick(DialogInterface dialog, int which)
      {
        if (otherDialog[0] != null)
        {
          dismissDialog(otherDialog[0]);
        }
      }
    });

    final AlertDialog timeDialog = createDialogNoKeyboard(builder);

    // Switching to the time dialog records the date dialog as the hidden one, then shows the time
    // dialog and hides the date one.
    dateTimeWithTime.setOnClickListener(new View.OnClickListener()
      {
        @Override public void onClick(View clickedView)
        {
          otherDialog[0] = dateDialog;
          timeDialog.show();
          dateDialog.hide();
        }
      });

    timeWithDate.setOnClickListener(new View.OnClickListener()
      {
        @Override public void onClick(View clickedView)
        {
          otherDialog[0] = timeDialog;
          dateDialog.show();
          timeDialog.hide();
        }
      });

    // The date dialog opens first, with the time dialog recorded as hidden.
    otherDialog[0] = timeDialog;

    dateDialog.show();
  }

  /**
   * Opens the dialer with the number filled in; ACTION_DIAL does not place the call. Only PHONE
   * columns with text react. A failure, such as no dialer app, shows the exception message.
   */
  private void handleDialNumber(View view, int rowId, ColumnInfo column)
  {
    if (view instanceof TextView && column != null && column.type == DataType.PHONE)
    {
      CharSequence value = ((TextView) view).getText();

      if (value != null && value.length() > 0)
      {
        try
        {
          Intent intent = new Intent(Intent.ACTION_DIAL);

          intent.setData(Uri.parse("tel:" + value));

          startActivity(intent);
        }
        catch (Exception e)
        {
          message(e.getMessage());
        }
      }
    }
  }

  /**
   * Dispatches on column.type. Text-based editors get the TextView, IMAGE gets the ImageView, and
   * RELATIONSHIP gets the raw view, since its cell may be either. A type not listed throws
   * IllegalStateException.
   */
  private void handleEdit(View view, int rowId, ColumnInfo column)
  {
    TextView textView = view instanceof TextView ? (TextView) view : null;
    ImageView imageView = view instanceof ImageView ? (ImageView) view : null;

    switch (column.type)
    {
      case TEXT:
        handleTextEdit(textView, rowId, column);
        break;

      case INTEGER:
        handleIntegerEdit(textView, rowId, column);
        break;

      case REAL:
        handleRealEdit(textView, rowId, column);
        break;

      case BOOLEAN:
        handleBooleanEdit(textView, rowId, column);
        break;

      case DATE:
        handleDateEdit(textView, rowId, column);
        break;

      case TIME:
        handleTimeEdit(textView, rowId, column);
        break;

      case DATE_TIME:
        handleDateTimeEdit(textView, rowId, column);
        break;

      case PHONE:
        handlePhoneEdit(textView, rowId, column);
        break;

      case ADDRESS:
        handleAddressEdit(textView, rowId, column);
        break;

      case URL:
        handleUrlEdit(textView, rowId, column);
        break;

      case EMAIL:
        handleEmailEdit(textView, rowId, column);
        break;

      case LOCATION:
        handleLocationEdit(textView, rowId, column);
        break;

      case IMAGE:
        handleImageEdit(imageView, rowId, column);
        break;

      case RELATIONSHIP:
        handleRelationshipEdit(view, rowId, column);
        break;

      default:
        throw new IllegalStateException();
    }
  }

  /**
   * Same flow as handleTextEdit, using the email layout.
   */
  private void handleEmailEdit(final TextView view, final int rowId, final ColumnInfo column)
  {
    LayoutInflater inflater = getLayoutInflater();
    View emailView = inflater.inflate(R.layout.cell_email, null);

    TextView emailColumnName = emailView.findViewById(R.id.cell_email_column_name);
    final EditText emailContents = emailView.findViewById(R.id.cell_email_contents);

    emailColumnName.setText(column.name);

    CharSequence value = view.getText();

    if (value != null && value.length() > 0)
    {
      emailContents.setText(value);
    }

    AlertDialog.Builder builder = new AlertDialog.Builder(this);

    builder.setView(emailView);

    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override public void onClick(DialogInterface dialog, int which)
        {
          CharSequence value = emailContents.getText();

          if (value == null || value.length() == 0)
          {
            setNull(view, rowId, column);
          }
          else
          {
            setText(view, rowId, column, value.toString());
          }
        }
      });

    builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
      {
        @Override public void onClick(DialogInterface dialog, int which)
        {
        }
      });

    show(builder);
  }

  /**
   * Opens a mail composer through ACTION_SEND with the rfc822 type and the cell text as its only
   * recipient. Only EMAIL columns with text react, and failures show the exception message.
   */
  private void handleEmailTo(View view, int rowId, ColumnInfo column)
  {
    if (view instanceof TextView && column != null && column.type == DataType.EMAIL)
    {
      CharSequence value = ((TextView) view).getText();

      if (value != null && value.length() > 0)
      {
        try
        {
          Intent intent = new Intent(Intent.ACTION_SEND);

          intent.setType("message/rfc822");
          intent.putExtra(Intent.EXTRA_EMAIL, new String[] { value.toString() });

          startActivity(intent);
        }
        catch (Exception e)
        {
          message(e.getMessage());
        }
      }
    }
  }

  /**
   * The three export handlers differ only in their filter: neither for all rows, query for search
   * results, the selection for picked rows.
   */
  private void handleExportAllRows()
  {
    exportRows(null, null);
  }

  private void handleExportSearchResults()
  {
    exportRows(query, null);
  }

  private void handleExportSelectedRows()
  {
    exportRows(null, selected);
  }

  /**
   * Picking and storing the image happen in ImageSelectionActivity, which gets the pass and the
   * cell's view id. The id comes back through browse_request, so only that cell is redrawn.
   */
  private void handleImageEdit(ImageView view, int rowId, ColumnInfo column)
  {
    Intent intent = new Intent(this, ImageSelectionActivity.class);

    intent.putExtra(ActivityAttribute.DATABASE_NAME.value(), databaseName);
    intent.putExtra(ActivityAttribute.TABLE_NAME.value(), tableName);
    intent.putExtra(ActivityAttribute.PASS.value(), pass);
    intent.putExtra(ActivityAttribute.COLUMN_ID.value(), column.id);
    intent.putExtra(ActivityAttribute.ROW_ID.value(), rowId);
    intent.putExtra(ActivityAttribute.VIEW_ID.value(), view.getId());

    startActivityForResult(intent, R.id.browse_request);
  }

  /**
   * Lets the user pick any openable text document. The Uri returns through file_request to
   * confirmImportFromOther.
   */
  private void handleImportRows()
  {
    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);

    intent.addCategory(Intent.CATEGORY_OPENABLE);
    intent.setType("text/*");

    startActivityForResult(Intent.createChooser(intent, getString(R.string.select_export_file)), R.id.file_request);
  }

  /**
   * Empty input stores null. Otherwise Long.parseLong must accept the text: "-42" stores -42,
   * while "4.2", "12a" or "9223372036854775808" (one past Long.MAX_VALUE) throw, show
   * invalid_value with the text and leave the cell unchanged.
   */
  private void handleIntegerEdit(final TextView view, final int rowId, final ColumnInfo column)
  {
    LayoutInflater inflater = getLayoutInflater();
    View integerView = inflater.inflate(R.layout.cell_integer, null);

    TextView integerColumnName = integerView.findViewById(R.id.cell_integer_column_name);
    final EditText integerContents = integerView.findViewById(R.id.cell_integer_contents);

    integerColumnName.setText(column.name);

    CharSequence value = view.getText();

    if (value != null && value.length() > 0)
    {
      integerContents.setText(value);
    }

    AlertDialog.Builder builder = new AlertDialog.Builder(this);

    builder.setView(integerView);

    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override public void onClick(DialogInterface dialog, int which)
        {
          CharSequence value = integerContents.getText();

          if (value == null || value.length() == 0)
          {
            setNull(view, rowId, column);
            return;
          }

          try
          {
            long longValue = Long.parseLong(value.toString());

            setInteger(view, rowId, column, longValue);
          }
          catch (NumberFormatException e)
          {
            message(value, R.string.invalid_value);
          }
        }
      });

    builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
      {
        @Override public void onClick(DialogInterface dialog, int which)
        {
        }
      });

    show(builder);
  }

  /**
   * LockTask stores the lock and reloads the table; finishLock then updates locked and the menu.
   */
  private void handleLock()
  {
    new LockTask(getApp(), this, databaseName, tableName).execute();
  }

  private void handleMoveAllRows()
  {
    getTargetTable(-1, null, null, true);
  }

  /**
   * Column order changes in two steps: MoveLeftTask loads all columns, then finishMoveLeft swaps
   * pos values and saves them through ReorderColumnsTask.
   */
  private void handleMoveLeft(TextView view, ColumnInfo column)
  {
    new MoveLeftTask(getApp(), this, databaseName, tableName, column).execute();
  }

  private void handleMoveRight(TextView view, ColumnInfo column)
  {
    new MoveRightTask(getApp(), this, databaseName, tableName, column).execute();
  }

  private void handleMoveRow(View view, int rowId)
  {
    getTargetTable(rowId, null, null, true);
  }

  private void handleMoveSearchResults()
  {
    getTargetTable(-1, query, null, true);
  }

  private void handleMoveSelectedRows()
  {
    getTargetTable(-1, null, selected, true);
  }

  private void handleNavigateTo(View view, int rowId, ColumnInfo column)
  {
    if (view instanceof TextView && column != null)
    {
      CharSequence value = ((TextView) view).getText();

      if (value != null && value.length() > 0)
      {
        try
        {
          if (column.type == DataType.ADDRESS)
          {
            Intent intent = new Intent(Intent.ACTION_VIEW);

            intent.setData(Uri.parse("http://maps.google.com/maps?daddr=" + URLEncoder.encode(value.toString().replace('\n', ' '), "UTF-8")));
            startActivity(intent);
          }
          else if (column.type == DataType.URL)
          {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            String url = value.toString().trim();
            String compare = url.toLowerCase(Locale.ENGLISH);

            if (!compare.startsWith("http://") && !compare.startsWith("https://"))
            {
              url = "http://" + url;
            }

            intent.setData(Uri.parse(url));
            startActivity(intent);
          }
        }
        catch (Exception e)
        {
          message(e.getMessage());
        }
      }
    }
  }

  /**
   * NewRowTask reloads the table with pass so finishNewRow can check that columns still exist
   * before creating the row.
   */
  private void handleNewRow()
  {
    new NewRowTask(getApp(), this, databaseName, tableName, pass).execute();
  }

  /**
   * Same flow as handleTextEdit, using the phone layout.
   */
  private void handlePhoneEdit(final TextView view, final int rowId, final ColumnInfo column)
  {
    LayoutInflater inflater = getLayoutInflater();
    View phoneView = inflater.inflate(R.layout.cell_phone, null);

    TextView phoneColumnName = phoneView.findViewById(R.id.cell_phone_column_name);
    final EditText phoneContents = phoneView.findViewById(R.id.cell_phone_contents);

    phoneColumnName.setText(column.name);

    CharSequence value = view.getText();

    if (value != null && value.length() > 0)
    {
      phoneContents.setText(value);
    }

    AlertDialog.Builder builder = new AlertDialog.Builder(this);

    builder.setView(phoneView);

    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override public void onClick(DialogInterface dialog, int which)
        {
          CharSequence value = phoneContents.getText();

          if (value == null || value.length() == 0)
          {
            setNull(view, rowId, column);
          }
          else
          {
            setText(view, rowId, column, value.toString());
          }
        }
      });

    builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
      {
        @Override public void onClick(DialogInterface dialog, int which)
        {
        }
      });

    show(builder);
  }

  /**
   * Same dialog flow as handleIntegerEdit. Double.parseDouble accepts forms such as "3.5", "-1e3"
   * and "NaN"; text it rejects, like "3,5", shows invalid_value and stores nothing.
   */
  private void handleRealEdit(final TextView view, final int rowId, final ColumnInfo column)
  {
    LayoutInflater inflater = getLayoutInflater();
    View realView = inflater.inflate(R.layout.cell_real, null);

    TextView realColumnName = realView.findViewById(R.id.cell_real_column_name);
    final EditText realContents = realView.findViewById(R.id.cell_real_contents);

    realColumnName.setText(column.name);

    CharSequence value = view.getText();

    if (value != null && value.length() > 0)
    {
      realContents.setText(value);
    }

    AlertDialog.Builder builder = new AlertDialog.Builder(this);

    builder.setView(realView);

    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override public void onClick(DialogInterface dialog, int which)
        {
          CharSequence value = realContents.getText();

          if (value == null || value.length() == 0)
          {
            setNull(view, rowId, column);
            return;
          }

          try
          {
            double doubleValue = Double.parseDouble(value.toString());

            setReal(view, rowId, column, doubleValue);
          }
          catch (NumberFormatException e)
          {
            message(value, R.string.invalid_value);
          }
        }
      });

    builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
      {
        @Override public void onClick(DialogInterface dialog, int which)
        {
        }
      });

    show(builder);
  }

  /**
   * Asks the application to close the database; finishRefresh reloads when it reports true.
   */
  private void handleRefresh()
  {
    new RefreshTask(getApp(), this, databaseName).execute();
  }

  /**
   * A relationship column with a relDigest does nothing. Otherwise RelationshipEditTask looks up
   * the related table's name and the row currently linked, and finishRelationshipEdit opens the
   * row picker.
   */
  private void handleRelationshipEdit(final View view, final int rowId, final ColumnInfo column)
  {
    if (column.relDigest == null)
    {
      new RelationshipEditTask(getApp(), this, databaseName, tableName, rowId, view.getId(), column).execute();
    }
  }

  /**
   * Toggles one row. The first pick creates the set and enters selection mode. Removing the last
   * id leaves an empty set, so selection mode lasts until the close button is tapped. The bar and
   * the menu are refreshed after every change.
   */
  private void handleSelectRow(View view, int rowId)
  {
    if (selected == null)
    {
      selected = new TreeSet<>();
      selected.add(rowId);
      select(view, rowId);
    }
    else if (selected.contains(rowId))
    {
      selected.remove(rowId);
      deselect(view, rowId);
    }
    else
    {
      selected.add(rowId);
      select(view, rowId);
    }

    updateSelectView();
    invalidateOptionsMenuAndUpdateProgress();
  }

  /**
   * First half of sorting: SortRowsTask1 loads the table with pass for the subclass's
   * finishSortRows1, and sortRows starts the second half.
   */
  private void handleSortRows()
  {
    new SortRowsTask1(getApp(), this, databaseName, tableName, pass).execute();
  }

  /**
   * The dialog starts with the cell's current text. OK with an empty field stores null through
   * setNull; any other text is stored as typed through SetTextTask. Cancel does nothing. The
   * address, email, phone and URL editors follow the same steps.
   */
  private void handleTextEdit(final TextView view, final int rowId, final ColumnInfo column)
  {
    LayoutInflater inflater = getLayoutInflater();
    View textView = inflater.inflate(R.layout.cell_text, null);

    TextView textColumnName = textView.findViewById(R.id.cell_text_column_name);
    final EditText textContents = textView.findViewById(R.id.cell_text_contents);

    textColumnName.setText(column.name);

    CharSequence value = view.getText();

    if (value != null && value.length() > 0)
    {
      textContents.setText(value);
    }

    AlertDialog.Builder builder = new AlertDialog.Builder(this);

    builder.setView(textView);

    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override public void onClick(DialogInterface dialog, int which)
        {
          CharSequence value = textContents.getText();

          if (value == null || value.length() == 0)
          {
            setNull(view, rowId, column);
          }
          else
          {
            setText(view, rowId, column, value.toString());
          }
        }
      });

    builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
      {
        @Override public void onClick(DialogInterface dialog, int which)
        {
        }
      });

    show(builder);
  }

  /**
   * 24-hour mode follows DateTimeHelper.is24HourFormat. Empty cells start at the current time, and
   * a parse failure leaves the picker at its own starting time.
   */
  private void handleTimeEdit(final TextView view, final int rowId, final ColumnInfo column)
  {
    LayoutInflater inflater = getLayoutInflater();
    View timeView = inflater.inflate(R.layout.cell_time, null);

    TextView timeColumnName = timeView.findViewById(R.id.cell_time_column_name);
    final TimePicker timeContents = timeView.findViewById(R.id.cell_time_contents);

    timeColumnName.setText(column.name);

    final DateTimeHelper dateTimeHelper = getDateTimeHelper();

    timeContents.setIs24HourView(dateTimeHelper.is24HourFormat());

    try
    {
      DateTimeHelper.TimeInfo info;
      CharSequence value = view.getText();

      if (value == null || value.length() == 0)
      {
        info = dateTimeHelper.getCurrentTimeInfo();
      }
      else
      {
        info = dateTimeHelper.getTimeInfo(value.toString());
      }

      if (info != null)
      {
        setTime(timeContents, info.hour, info.minute);
      }

    } catch (Exception e)
    {
    }

    AlertDialog.Builder builder = new AlertDialog.Builder(this);

    builder.setView(timeView);

    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override public void onClick(DialogInterface dialog, int which)
        {
          // Clearing focus commits a value being typed into the picker before it is read; the hour
          // and minute then go through getTimeRaw into the stored form.
          timeContents.clearFocus();
          setTime(view, rowId, column, dateTimeHelper.getTimeRaw(getHour(timeContents), getMinute(timeContents)));
        }
      });

    builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
      {
        @Override public void onClick(DialogInterface dialog, int which)
        {
        }
      });

    showNoKeyboard(builder);
  }

  /**
   * Shares finishLock with handleLock, which sets locked from the reloaded table.
   */
  private void handleUnlock()
  {
    new UnlockTask(getApp(), this, databaseName, tableName).execute();
  }

  private void handleUrlEdit(final TextView view, final int rowId, final ColumnInfo column)
  {
    LayoutInflater inflater = getLayoutInflater();
    View urlView = inflater.inflate(R.layout.cell_url, null);

    TextView urlColumnName = urlView.findViewById(R.id.cell_url_column_name);
    final EditText urlContents = urlView.findViewById(R.id.cell_url_contents);

    urlColumnName.setText(column.name);

    CharSequence value = view.getText();

    if (value != null && value.length() > 0)
    {
      urlContents.setText(value);
    }

    AlertDialog.Builder builder = new AlertDialog.Builder(this);

    builder.setView(urlView);

    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override public void onClick(DialogInterface dialog, int which)
        {
          CharSequence value = urlContents.getText();

          if (value == null || value.length() == 0)
          {
            setNull(view, rowId, column);
          }
          else
          {
            setText(view, rowId, column, value.toString());
          }
        }
      });

    builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
      {
        @Override public void onClick(DialogInterface dialog, int which)
        {
        }
      });

    show(builder);
  }

  private void moveRow(int rowId, String tableName, boolean create)
  {
    new MoveOrCopyRowTask(getApp(), this, databaseName, this.tableName, rowId, tableName, create, true).execute();
  }

  private void moveRows(String query, Collection<Integer> selected, String tableName, boolean create)
  {
    new MoveOrCopyRowsTask(getApp(), this, databaseName, this.tableName, query, selected, tableName, create, true).execute();
  }

  /**
   * Saves the pos value of every column in the collection, not only the two that were swapped.
   */
  private void reorderColumns(Collection<ColumnInfo> columns)
  {
    new ReorderColumnsTask(getApp(), this, databaseName, tableName, columns).execute();
  }

  /**
   * The setX methods that take a view only start the database write. The matching finishX method
   * later finds the cell again by row and column, so the view argument is not what gets updated.
   */
  private void setBoolean(TextView view, int rowId, ColumnInfo column, boolean value)
  {
    new SetBooleanTask(getApp(), this, databaseName, tableName, rowId, column, value, pass).execute();
  }

  private void setDate(TextView view, int rowId, ColumnInfo column, String value)
  {
    new SetDateTask(getApp(), this, databaseName, tableName, rowId, column, value, pass).execute();
  }

  private void setDateTime(TextView view, int rowId, ColumnInfo column, String value)
  {
    new SetDateTimeTask(getApp(), this, databaseName, tableName, rowId, column, value, pass).execute();
  }

  /**
   * Same dependency check as the setText overload below. If another column has relId equal to this
   * column's id, the whole display reloads; otherwise the bitmap is set and the footer text
   * redrawn.
   */
  private void setImage(final ImageView view, Bitmap image, final int relatedRowId)
  {
    final ColumnInfo column = getColumnInfo(view);

    if (column != null)
    {
      boolean none = !visitColumns(new ColumnVisitor()
        {
          @Override public boolean visit(TextView otherView)
          {
            ColumnInfo otherColumn = getColumnInfo(otherView);

            if (otherColumn != null && otherColumn.id != column.id && otherColumn.relId == column.id)
            {
              display(false);
              return true;
            }

            return false;
          }
        });

      if (none)
      {
        setImage(view, image);

        displayFooterText(getResources().getDisplayMetrics(), view, column, relatedRowId);
      }
    }
  }

  /**
   * Finds the cell by column and row; when that row is not on screen, nothing is drawn.
   */
  private void setImage(int rowId, ColumnInfo column, Bitmap image, int relatedRowId)
  {
    ImageView view = (ImageView) findView(column, rowId);

    if (view != null)
    {
      setImage(view, image, relatedRowId);
    }
  }

  private void setInteger(TextView view, int rowId, ColumnInfo column, long value)
  {
    new SetIntegerTask(getApp(), this, databaseName, tableName, rowId, column, value, pass).execute();
  }

  /**
   * Unlike the other value setters, no pass is given to SetNullTask.
   */
  private void setNull(View view, int rowId, ColumnInfo column)
  {
    new SetNullTask(getApp(), this, databaseName, tableName, rowId, column).execute();
  }

  private void setReal(TextView view, int rowId, ColumnInfo column, double value)
  {
    new SetRealTask(getApp(), this, databaseName, tableName, rowId, column, value, pass).execute();
  }

  /**
   * relatedValue is carried only for redrawing; the database link is stored from the ids.
   */
  private void setRelated(int columnId, int rowId, int viewId, int relatedRowId, CharSequence relatedValue)
  {
    new SetRelatedTask(getApp(), this, databaseName, tableName, columnId, rowId, viewId, relatedRowId, relatedValue).execute();
  }

  private void setRelatedColumn(String tableName, String columnName, String relatedTableName, String relatedColumnName, String pass)
  {
    new SetRelatedColumnTask2(getApp(), this, databaseName, tableName, columnName, relatedTableName, relatedColumnName, pass).execute();
  }

  /**
   * Screen-only update: finds the cell by column and row and delegates; a row not on screen is
   * skipped.
   */
  private void setText(int rowId, ColumnInfo column, CharSequence value, int relatedRowId)
  {
    TextView view = (TextView) findView(column, rowId);

    if (view != null)
    {
      setText(view, value, relatedRowId);
    }
  }

  /**
   * The visitor reloads the whole display for a header whose column has relId equal to this
   * column's id but is a different column, and returns true for it. Only when visitColumns returns
   * false is the text set in place, with the footer redrawn for relatedRowId.
   */
  private void setText(final TextView view, CharSequence value, final int relatedRowId)
  {
    final ColumnInfo column = getColumnInfo(view);

    if (column != null)
    {
      boolean none = !visitColumns(new ColumnVisitor()
        {
          @Override public boolean visit(TextView otherView)
          {
            ColumnInfo otherColumn = getColumnInfo(otherView);

            if (otherColumn != null && otherColumn.id != column.id && otherColumn.relId == column.id)
            {
              display(false);
              return true;
            }

            return false;
          }
        });

      if (none)
      {
        view.setText(value);

        displayFooterText(getResources().getDisplayMetrics(), view, column, relatedRowId);
      }
    }
  }

  /**
   * This four-argument overload writes to the database; the overloads taking a CharSequence only
   * change the screen.
   */
  private void setText(TextView view, int rowId, ColumnInfo column, String value)
  {
    new SetTextTask(getApp(), this, databaseName, tableName, rowId, column, value, pass).execute();
  }

  private void setTime(TextView view, int rowId, ColumnInfo column, String value)
  {
    new SetTimeTask(getApp(), this, databaseName, tableName, rowId, column, value, pass).execute();
  }

  private void handleLocationEdit(TextView view, int rowId, ColumnInfo column)
  {
  }

  /**
   * The subclass decides whether and how to import the picked export file; importFileFromExport is
   * available for that.
   */
  protected abstract void confirmImportFromExport(String fileName);

  protected abstract void confirmImportFromOther(Uri uri);

  /**
   * Selection visuals are left to the subclass; handleSelectRow keeps selected in step before
   * calling select or deselect.
   */
  protected abstract void deselect(View view, int rowId);

  protected abstract void deselectAll();

  /**
   * Called after a cell changes in place, with the related row id or -1, so the subclass can
   * redraw any footer text for that cell.
   */
  protected abstract void displayFooterText(DisplayMetrics displayMetrics, View view, ColumnInfo column, int relatedRowId);

  protected abstract void finishColumnRename(boolean done, ColumnInfo column, String name);

  protected abstract void finishCreateColumn1(TableInfo table, String name);

  protected abstract void finishCreateColumn2(TableInfo table, String name);

  protected abstract void finishCreateRow(int id, TableInfo table, Date date);

  /**
   * Receives nulls when there is no database or table name. data is null when the table has no
   * matching rows, or when loading or the upgrade failed.
   */
  protected abstract void finishDisplay2(TableInfo table, Cursor data, DataSource source, boolean initial);

  protected abstract void finishExport(String fileName);

  protected abstract void finishImport(int rows);

  protected abstract void finishSetColumnType(boolean done);

  protected abstract void finishSetRelatedColumn2(TableInfo table, String name);

  /**
   * Receives the page numbers the table held before the switch, plus the cell to return to.
   */
  protected abstract void finishSetViewType(boolean done, int tablePage, int formPage, int columnId, int rowId);

  protected abstract void finishSortRows1(TableInfo table);

  /**
   * Passed to the selection activities, so they can return to the same kind of view.
   */
  protected abstract ViewType getViewType();

  protected abstract void handleChangeType(TextView view, ColumnInfo column);

  protected abstract void handleDeleteAllRows();

  protected abstract void handleDeleteColumn(TextView view, ColumnInfo column);

  /**
   * id is the row id from the context menu or the cell.
   */
  protected abstract void handleDeleteRow(View view, int id);

  protected abstract void handleDeleteSearchResults();

  protected abstract void handleDeleteSelectedRows();

  protected abstract void handleFormView(View view, int rowId, ColumnInfo column);

  protected abstract void handleNewColumn();

  protected abstract void handleRename(TextView view, ColumnInfo column);

  protected abstract void handleTableView(View view, int rowId, ColumnInfo column);

  protected abstract void handleView();

  protected abstract void select(View view, int rowId);

  /**
   * Binds one context-menu item to a cell. view is the cell, id its row id, and stringId the
   * item's title resource, which also selects the action. Actions for header cells get the view as
   * a TextView, or null when it is not one.
   */
  protected class ContextMenuListener implements MenuItem.OnMenuItemClickListener
  {
    private final View view;
    private final int id;
    private final int stringId;

    public ContextMenuListener(final View view, final int id, final int stringId)
    {
      this.view = view;
      this.id = id;
      this.stringId = stringId;
    }

    @Override public boolean onMenuItemClick(MenuItem item)
    {
      // A null view, or a view without column info, ignores the item.
      ColumnInfo column = view == null ? null : getColumnInfo(view);

      if (column == null)
      {
        return false;
      }

      TextView textView = view instanceof TextView ? (TextView) view : null;

      if (stringId == R.string.search)
      {
        handleSearch(textView);
      }
      else if (stringId == R.string.delete_column)
      {
        handleDeleteColumn(textView, column);
      }
      else if (stringId == R.string.delete_row)
      {
        handleDeleteRow(view, id);
      }
      else if (stringId == R.string.move_row)
      {
        handleMoveRow(view, id);
      }
      else if (stringId == R.string.copy_row)
      {
        handleCopyRow(view, id);
      }
      else if (stringId == R.string.edit_value)
      {
        handleEdit(view, id, column);
      }
      else if (stringId == R.string.clear_value)
      {
        handleClear(view, id, column);
      }
      else if (stringId == R.string.copy_value)
      {
        handleCopy(view, id, column);
      }
      else if (stringId == R.string.dial_number)
      {
        handleDialNumber(view, id, column);
      }
      else if (stringId == R.string.navigate_to)
      {
        handleNavigateTo(view, id, column);
      }
      else if (stringId == R.string.email_to)
      {
        handleEmailTo(view, id, column);
      }
      else if (stringId == R.string.form_view)
      {
        handleFormView(view, id, column);
      }
      else if (stringId == R.string.table_view)
      {
        handleTableView(view, id, column);
      }
      else if (stringId == R.string.select_row)
      {
        handleSelectRow(view, id);
      }
      else if (stringId == R.string.rename_column)
      {
        handleRename(textView, column);
      }
      else if (stringId == R.string.change_column_type)
      {
        handleChangeType(textView, column);
      }
      else if (stringId == R.string.move_column_left)
      {
        handleMoveLeft(textView, column);
      }
      else if (stringId == R.string.move_column_right)
      {
        handleMoveRight(textView, column);
      }
      else if (stringId == R.string.change_related_column)
      {
        handleChangeRelatedColumn(textView, column);
      }
      else
      {
        // Any title resource not listed is an IllegalStateException, so each new menu item needs a
        // branch here.
        throw new IllegalStateException();
      }

      // Returns false on every path, including handled items.
      return false;
    }
  }

  /**
   * The INVALID, NO_COLUMNS and HAS_COLUMNS values come from updateState and drive menu
   * visibility.
   */
  private enum State
  {
    INVALID, NO_COLUMNS, HAS_COLUMNS;
  }

  /**
   * Immutable pair returned by RelationshipEditTask: o1 is the related table's name and o2 the
   * related row id.
   */
  private static class Couple<T1, T2>
  {
    public final T1 o1;
    public final T2 o2;

    public Couple(T1 o1, T2 o2)
    {
      this.o1 = o1;
      this.o2 = o2;
    }
  }

  /**
   * Every nested task follows one pattern. The constructor copies the activity's current values
   * into final fields, so a later change to pass, query or selected does not alter a task already
   * created. run calls DataSource, and finish hands the result to a finishX method through
   * getActivity.
   */
  private static class CreateColumnTask1 extends Task<TableInfo, BaseEditableDataActivity>
  {
    private final String databaseName;
    private final String tableName;
    private final String columnName;
    private final DataType columnType;
    private final String pass;

    public CreateColumnTask1(PortoDbApplication app, BaseEditableDataActivity activity, String databaseName, String tableName,
      String columnName, DataType columnType, String pass)
    {
      super(app, activity);
      this.databaseName = databaseName;
      this.tableName = tableName;
      this.columnName = columnName;
      this.columnType = columnType;
      this.pass = pass;
    }

    @Override public void finish(TableInfo table)
    {
      getActivity().finishCreateColumn1(table, columnName);
    }

    /**
     * Returns null when creation fails. On success the table is reloaded with pass, so the new
     * column is in the info passed to finishCreateColumn1.
     */
    @Override public TableInfo run()
    {
      DataSource source = getDataSource(databaseName);

      if (source.createColumn(tableName, columnName, columnType, pass))
      {
        return source.getTable(tableName, pass);
      }

      return null;
    }
  }

  /**
   * Deletes one column by id with no pass; finishDeleteColumn reloads or reports database_error.
   */
  private static class DeleteColumnTask extends Task<Boolean, BaseEditableDataActivity>
  {
    private final String databaseName;
    private final String tableName;
    private final int columnId;

    public DeleteColumnTask(PortoDbApplication app, BaseEditableDataActivity activity, String databaseName, String tableName, int columnId)
    {
      super(app, activity);
      this.databaseName = databaseName;
      this.tableName = tableName;
      this.columnId = columnId;
    }

    @Override public void finish(Boolean done)
    {
      getActivity().finishDeleteColumn(done);
    }

    @Override public Boolean run()
    {
      return getDataSource(databaseName).deleteColumn(tableName, columnId);
    }
  }

  /**
   * Deletes one row by id; finishDeleteRow clears the selection and reloads.
   */
  private static class DeleteRowTask extends Task<Boolean, BaseEditableDataActivity>
  {
    private final String databaseName;
    private final String tableName;
    private final int rowId;

    public DeleteRowTask(PortoDbApplication app, BaseEditableDataActivity activity, String databaseName, String tableName, int rowId)
    {
      super(app, activity);
      this.databaseName = databaseName;
      this.tableName = tableName;
      this.rowId = rowId;
    }

    @Override public void finish(Boolean done)
    {
      getActivity().finishDeleteRow(done);
    }

    @Override public Boolean run()
    {
      return getDataSource(databaseName).deleteRow(tableName, rowId);
    }
  }

  /**
   * The selection reference is kept as given rather than copied. The activity itself only ever
   * sets selected to null or a new set, and does not change this set's contents after this point.
   */
  private static class DeleteRowsTask extends Task<Boolean, BaseEditableDataActivity>
  {
    private final String databaseName;
    private final String tableName;
    private final String query;
    private final Collection<Integer> selected;

    public DeleteRowsTask(PortoDbApplication app, BaseEditableDataActivity activity, String databaseName, String tableName,
      String query, Collection<Integer> selected)
    {
      super(app, activity);
      this.databaseName = databaseName;
      this.tableName = tableName;
      this.query = query;
      this.selected = selected;
    }

    @Override public void finish(Boolean done)
    {
      getActivity().finishDeleteRows(done);
    }

    @Override public Boolean run()
    {
      return getDataSource(databaseName).deleteRows(tableName, query, selected);
    }
  }

  /**
   * First step of display: loads the table info with the pass known when the task was created.
   */
  private static class DisplayTask1 extends Task<TableInfo, BaseEditableDataActivity>
  {
    private final String databaseName;
    private final String tableName;
    private final String pass;
    private final String query;
    private final boolean initial;

    public DisplayTask1(PortoDbApplication app, BaseEditableDataActivity activity, String databaseName, String tableName, String pass,
      String query, boolean initial)
    {
      super(app, activity);
      this.databaseName = databaseName;
      this.tableName = tableName;
      this.pass = pass;
      this.query = query;
      this.initial = initial;
    }

    @Override public void finish(TableInfo table)
    {
      BaseEditableDataActivity activity = getActivity();

      // The pass dialog appears only on the first load of a table with a digest when no pass is
      // known. Reloads, and loads that already have a pass, go straight to DisplayTask2 with the
      // same table info.
      if (initial && table.digest != null && pass == null)
      {
        activity.finishDisplay1(table);
        return;
      }

      new BaseEditableDataActivity.DisplayTask2(getApp(), activity, databaseName, tableName, table, pass, query, initial).execute();
    }

    @Override public TableInfo run()
    {
      return getDataSource(databaseName).getTable(tableName, pass);
    }
  }

  /**
   * fileName is a file path. importRows gets the current pass and false, the same flag
   * ImportRowsFromOtherTask uses.
   */
  private static class ImportRowsFromExportTask extends Task<Integer, BaseEditableDataActivity>
  {
    private final String databaseName;
    private final String tableName;
    private final String fileName;
    private final String pass;

    public ImportRowsFromExportTask(PortoDbApplication app, BaseEditableDataActivity activity, String databaseName, String tableName,
      String fileName, String pass)
    {
      super(app, activity);
      this.databaseName = databaseName;
      this.tableName = tableName;
      this.fileName = fileName;
      this.pass = pass;
    }

    @Override public void finish(Integer count)
    {
      getActivity().finishImport(count);
    }

    @Override public Integer run()
    {
      return getDataSource(databaseName).importRows(tableName, new File(fileName), pass, false);
    }
  }

  private static class ImportRowsFromOtherTask extends Task<Integer, BaseEditableDataActivity>
  {
    private final String databaseName;
    private final String tableName;
    private final Uri uri;
    private final String pass;

    public ImportRowsFromOtherTask(PortoDbApplication app, BaseEditableDataActivity activity, String databaseName, String tableName,
      Uri uri, String pass)
    {
      super(app, activity);
      this.databaseName = databaseName;
      this.tableName = tableName;
      this.uri = uri;
      this.pass = pass;
    }

    @Override public void finish(Integer count)
    {
      getActivity().finishImport(count);
    }

    // Copies the picked content into the export file, then imports from it.
    @Override public Integer run()
    {
      // Without an activity there is no content resolver, so nothing is read.
      BaseEditableDataActivity activity = getActivity();

      if (activity == null)
      {
        return null;
      }

      InputStream inputStream = null;
      OutputStream outputStream = null;

      try
      {
        inputStream = activity.getContentResolver().openInputStream(uri);

        // The picked content is written over the application's export file, so any earlier export
        // in that file is replaced.
        File file = getApp().getExportFile();

        outputStream = new FileOutputStream(file);

        // Copies in blocks of 16384 bytes until read returns -1 at end of stream.
        byte[] buffer = new byte[16384];
        int length;

        while ((length = inputStream.read(buffer)) != -1)
        {
          outputStream.write(buffer, 0, length);
        }

        // Both streams are closed and set to null before importing, so the file is complete when
        // importRows reads it and the finally block does not close them a second time.
        outputStream.close();
        outputStream = null;

        inputStream.close();
        inputStream = null;

        return getDataSource(databaseName).importRows(tableName, file, pass, false);
      }
      catch (Exception e)
      {
      }
      finally
      {
        if (outputStream != null)
        {
          try
          {
            outputStream.close();
          }
          catch (Exception e)
          {
          }
        }

        if (inputStream != null)
        {
          try
          {
            inputStream.close();
          }
          catch (Exception e)
          {
          }
        }
      }

      // Reached only after an exception, so any failure reports -1, the import failure.
      return -1;
    }
  }

  /**
   * The pass is passed along with the column id and new name; finishColumnRename gets the old
   * column info and the new name.
   */
  private static class RenameColumnTask extends Task<Boolean, BaseEditableDataActivity>
  {
    private final String databaseName;
    private final String tableName;
    private final ColumnInfo column;
    private final String columnName;
    private final String pass;

    public RenameColumnTask(PortoDbApplication app, BaseEditableDataActivity activity, String databaseName, String tableName,
      ColumnInfo column, String columnName, String pass)
    {
      super(app, activity);
      this.databaseName = databaseName;
      this.tableName = tableName;
      this.column = column;
      this.columnName = columnName;
      this.pass = pass;
    }

    @Override public void finish(Boolean done)
    {
      getActivity().finishColumnRename(done, column, columnName);
    }

    @Override public Boolean run()
    {
      return getDataSource(databaseName).renameColumn(tableName, column.id, columnName, pass);
    }
  }

  /**
   * Changes only the column's type, by id, with no pass.
   */
  private static class SetColumnTypeTask extends Task<Boolean, BaseEditableDataActivity>
  {
    private final String databaseName;
    private final String tableName;
    private final ColumnInfo column;
    private final DataType type;

    public SetColumnTypeTask(PortoDbApplication app, BaseEditableDataActivity activity, String databaseName, String tableName,
      ColumnInfo column, DataType type)
    {
      super(app, activity);
      this.databaseName = databaseName;
      this.tableName = tableName;
      this.column = column;
      this.type = type;
    }

    @Override public void finish(Boolean done)
    {
      getActivity().finishSetColumnType(done);
    }

    @Override public Boolean run()
    {
      return getDataSource(databaseName).setColumnType(tableName, column.id, type);
    }
  }

  private static class SetViewTypeTask extends Task<Boolean, BaseEditableDataActivity>
  {
    /**
     * Written by run and read by finish, so finish relies on run having completed first.
     */
    private TableInfo table = null;
    private final String databaseName;
    private final String tableName;
    private final ViewType viewType;
    private final int columnId;
    private final int rowId;

    public SetViewTypeTask(PortoDbApplication app, BaseEditableDataActivity activity, String databaseName, String tableName,
      ViewType viewType, int columnId, int rowId)
    {
      super(app, activity);
      this.databaseName = databaseName;
      this.tableName = tableName;
      this.viewType = viewType;
      this.columnId = columnId;
      this.rowId = rowId;
    }

    @Override public void finish(Boolean done)
    {
      getActivity().finishSetViewType(done, table.tablePage, table.formPage, columnId, rowId);
    }

    @Override public Boolean run()
    {
      DataSource source = getDataSource(databaseName);

      // Loaded with a null pass before the view type changes; only its tablePage and formPage are
      // used.
      table = source.getTable(tableName, null);

      return source.setTableViewType(tableName, viewType);
    }
  }

  /**
   * Stores the sort map for the table, with no pass; finishSortRows2 reloads on success.
   */
  private static class SortRowsTask2 extends Task<Boolean, BaseEditableDataActivity>
  {
    private final String databaseName;
    private final String tableName;
    private final Map<Integer, SortDirection> sort;

    public SortRowsTask2(PortoDbApplication app, BaseEditableDataActivity activity, String databaseName, String tableName,
      Map<Integer, SortDirection> sort)
    {
      super(app, activity);
      this.databaseName = databaseName;
      this.tableName = tableName;
      this.sort = sort;
    }

    @Override public void finish(Boolean done)
    {
      getActivity().finishSortRows2(done);
    }

    @Override public Boolean run()
    {
      return getDataSource(databaseName).sortTable(tableName, sort);
    }
  }

  /**
   * tableName is the source and targetTableName the target. create and move pass through unchanged
   * to moveOrCopyRow.
   */
  private static class MoveOrCopyRowTask extends Task<Boolean, BaseEditableDataActivity>
  {
    private final String databaseName;
    private final String tableName;
    private final int rowId;
    private final String targetTableName;
    private final boolean create;
    private final boolean move;

    public MoveOrCopyRowTask(PortoDbApplication app, BaseEditableDataActivity activity, String databaseName, String tableName,
      int rowId, String targetTableName, boolean create, boolean move)
    {
      super(app, activity);
      this.databaseName = databaseName;
      this.tableName = tableName;
      this.rowId = rowId;
      this.targetTableName = targetTableName;
      this.create = create;
      this.move = move;
    }

    @Override public void finish(Boolean done)
    {
      getActivity().finishMoveOrCopyRow(done);
    }

    @Override public Boolean run()
    {
      return getDataSource(databaseName).moveOrCopyRow(tableName, rowId, targetTableName, create, move);
    }
  }

  /**
   * Bulk form of MoveOrCopyRowTask: query and selected are passed through as the rows to take.
   */
  private static class MoveOrCopyRowsTask extends Task<Boolean, BaseEditableDataActivity>
  {
    private final String databaseName;
    private final String tableName;
    private final String query;
    private final Collection<Integer> selected;
    private final String targetTableName;
    private final boolean create;
    private final boolean move;

    public MoveOrCopyRowsTask(PortoDbApplication app, BaseEditableDataActivity activity, String databaseName, String tableName,
      String query, Collection<Integer> selected, String targetTableName, boolean create, boolean move)
    {
      super(app, activity);
      this.databaseName = databaseName;
      this.tableName = tableName;
      this.query = query;
      this.selected = selected;
      this.targetTableName = targetTableName;
      this.create = create;
      this.move = move;
    }

    @Override public void finish(Boolean done)
    {
      getActivity().finishMoveOrCopyRows(done);
    }

    @Override public Boolean run()
    {
      return getDataSource(databaseName).moveOrCopyRows(tableName, query, selected, targetTableName, create, move);
    }
  }

  /**
   * Creates a relationship column and, on success, reloads the table with pass so the new column
   * is present; null reports failure.
   */
  private static class CreateColumnTask2 extends Task<TableInfo, BaseEditableDataActivity>
  {
    private final String databaseName;
    private final String tableName;
    private final String columnName;
    private final String relatedTableName;
    private final String relatedColumnName;
    private final String pass;

    public CreateColumnTask2(PortoDbApplication app, BaseEditableDataActivity activity, String databaseName, String tableName,
      String columnName, String relatedTableName, String relatedColumnName, String pass)
    {
      super(app, activity);
      this.databaseName = databaseName;
      this.tableName = tableName;
      this.columnName = columnName;
      this.relatedTableName = relatedTableName;
      this.relatedColumnName = relatedColumnName;
      this.pass = pass;
    }

    @Override public void finish(TableInfo table)
    {
      getActivity().finishCreateColumn2(table, columnName);
    }

    @Override public TableInfo run()
    {
      DataSource source = getDataSource(databaseName);

      if (source.createColumn(tableName, columnName, relatedTableName, relatedColumnName, pass))
      {
        return source.getTable(tableName, pass);
      }

      return null;
    }
  }

  /**
   * Creates one row, with the prefill date or null, and hands its id to finishCreateRow together
   * with the table and date.
   */
  private static class CreateRowTask extends Task<Integer, BaseEditableDataActivity>
  {
    private final String databaseName;
    private final TableInfo table;
    private final Date date;
    private final String pass;

    public CreateRowTask(PortoDbApplication app, BaseEditableDataActivity activity, String databaseName, TableInfo table, Date date, String pass)
    {
      super(app, activity);
      this.databaseName = databaseName;
      this.table = table;
      this.date = date;
      this.pass = pass;
    }

    @Override public void finish(Integer rowId)
    {
      getActivity().finishCreateRow(rowId, table, date);
    }

    @Override public Integer run()
    {
      return getDataSource(databaseName).createRow(table, date, pass);
    }
  }

  /**
   * Reads one image by row id and column id. relatedRowId is only passed through to finish for the
   * footer text.
   */
  private static class DisplayImageTask extends Task<Bitmap, BaseEditableDataActivity>
  {
    private final String databaseName;
    private final String pass;
    private final int columnId;
    private final int rowId;
    private final int viewId;
    private final int relatedRowId;

    public DisplayImageTask(PortoDbApplication app, BaseEditableDataActivity activity, String databaseName, String pass, int columnId,
      int rowId, int viewId, int relatedRowId)
    {
      super(app, activity);
      this.databaseName = databaseName;
      this.pass = pass;
      this.columnId = columnId;
      this.rowId = rowId;
      this.viewId = viewId;
      this.relatedRowId = relatedRowId;
    }

    @Override public void finish(Bitmap image)
    {
      getActivity().finishDisplayImage(image, viewId, relatedRowId);
    }

    @Override public Bitmap run()
    {
      byte[] data = getDataSource(databaseName).getImage(rowId, columnId, pass);

      if (data == null)
      {
        return null;
      }

      // A missing image gives null, which is still passed to finishDisplayImage.
      return ImageUtil.createScaledImage(data);
    }
  }

  /**
   * Returns the Uri of the exported file, or null on any failure.
   */
  private static class ExportRowsTask extends Task<Uri, BaseEditableDataActivity>
  {
    private final String databaseName;
    private final String tableName;
    private final String pass;
    private final String query;
    private final Collection<Integer> selected;

    public ExportRowsTask(PortoDbApplication app, BaseEditableDataActivity activity, String databaseName, String tableName, String pass,
      String query, Collection<Integer> selected)
    {
      super(app, activity);
      this.databaseName = databaseName;
      this.tableName = tableName;
      this.pass = pass;
      this.query = query;
      this.selected = selected;
    }

    @Override public void finish(Uri uri)
    {
      getActivity().finishExportRows(uri);
    }

    @Override public Uri run()
    {
      DataSource source = getDataSource(databaseName);

      try
      {
        Collection<ColumnInfo> columns = source.getColumns(tableName, pass);

        // With no selection, one cursor holds every row matching query, or all rows when query is
        // null, and is written in one call.
        if (selected == null)
        {
          return exportRows(source, databaseName, tableName, columns, source.getTableData(tableName, columns, query, null, true), pass, false);
        }

        // Up to ten selected ids are exported in one call that truncates the file.
        if (selected.size() <= 10)
        {
          return exportRows(source, databaseName, tableName, columns, source.getTableData(tableName, columns, null, selected, false), pass, false);
        }

        // Larger selections are exported in chunks of ten, appending after the first chunk.
        int index = 0;
        Uri uri = null;
        Collection<Integer> subSelected = new ArrayList<>(10);
        boolean append = false;

        // For 25 selected ids, ids 1 to 10 are written with append false ("w"), then ids 11 to 20
        // and the last 5 are appended. uri is overwritten on each write, so the result reflects
        // the last chunk written.
        for (int id : selected)
        {
          subSelected.add(id);

          if (++index >= 10)
          {
            uri = exportRows(source, databaseName, tableName, columns, source.getTableData(tableName, columns, null, subSelected, false), pass, append);

            subSelected.clear();
            index = 0;

            if (!append)
            {
              append = true;
            }
          }
        }

        // The remaining 1 to 9 ids form the last chunk.
        if (!subSelected.isEmpty())
        {
          uri = exportRows(source, databaseName, tableName, columns, source.getTableData(tableName, columns, query, subSelected, false), pass, append);
        }

        return uri;
      }
      catch (SQLException e)
      {
        logException(e);
        return null;
      }
    }

    /**
     * Returns the Uri on success and null on any failure: no Uri from the application, a stream
     * that cannot be opened, an exception, or exportTableRows returning -1.
     */
    private Uri exportRows(DataSource source, String databaseName, String tableName, Collection<ColumnInfo> columns, Cursor data, String pass, boolean append)
    {
      // Every call builds the same file name from the database name and the validated table name,
      // so the append flag decides whether earlier chunks are kept: "wa" appends, "w" truncates.
      Uri uri = getApp().getExportFileUri(databaseName + "_" + FileUtil.validate(tableName));

      if (uri != null)
      {
        OutputStream outputStream = null;

        try
        {
          // The stream is opened through the activity's content resolver, because the export
          // target is a content Uri.
          outputStream = getActivity().getContentResolver().openOutputStream(uri, append ? "wa" : "w");

          if (outputStream == null || source.exportTableRows(outputStream, columns, data, pass, append) == -1)
          {
            uri = null;
          }
        }
        catch (Exception e)
        {
          uri = null;
        }
        finally
        {
          if (outputStream != null)
          {
            try
            {
              outputStream.close();
            }
            catch (Exception e)
            {
            }
          }
        }
      }

      // Here the cursor is closed only when the export failed.
      if (uri == null && data != null)
      {
        data.close();
      }

      return uri;
    }
  }

  /**
   * Loads the table the column relates to, so its columns can be offered for a new related column.
   */
  private static class SetRelatedColumnTask1 extends Task<TableInfo, BaseEditableDataActivity>
  {
    private final String databaseName;
    private final ColumnInfo column;
    private final String pass;

    public SetRelatedColumnTask1(PortoDbApplication app, BaseEditableDataActivity activity, String databaseName, ColumnInfo column, String pass)
    {
      super(app, activity);
      this.databaseName = databaseName;
      this.column = column;
      this.pass = pass;
    }

    @Override public void finish(TableInfo table)
    {
      getActivity().finishSetRelatedColumn1(column, table);
    }

    @Override public TableInfo run()
    {
      DataSource source = getDataSource(databaseName);

      return source.getTable(column.relTable, pass);
    }
  }

  /**
   * Sets the lock, then reloads the table with a null pass. null means either step failed, and
   * finishLock then changes nothing.
   */
  private static class LockTask extends Task<TableInfo, BaseEditableDataActivity>
  {
    private final String databaseName;
    private final String tableName;

    public LockTask(PortoDbApplication app, BaseEditableDataActivity activity, String databaseName, String tableName)
    {
      super(app, activity);
      this.databaseName = databaseName;
      this.tableName = tableName;
    }

    @Override public void finish(TableInfo table)
    {
      getActivity().finishLock(table);
    }

    @Override public TableInfo run()
    {
      DataSource source = getDataSource(databaseName);

      if (source.setTableLocked(tableName, true))
      {
        return source.getTable(tableName, null);
      }

      return null;
    }
  }

  /**
   * Loads all columns with a null pass; finishMoveLeft swaps positions using the collection's
   * order.
   */
  private static class MoveLeftTask extends Task<Collection<ColumnInfo>, BaseEditableDataActivity>
  {
    private final String databaseName;
    private final String tableName;
    private final ColumnInfo column;

    public MoveLeftTask(PortoDbApplication app, BaseEditableDataActivity activity, String databaseName, String tableName, ColumnInfo column)
    {
      super(app, activity);
      this.databaseName = databaseName;
      this.tableName = tableName;
      this.column = column;
    }

    @Override public void finish(Collection<ColumnInfo> columns)
    {
      getActivity().finishMoveLeft(columns, column);
    }

    @Override public Collection<ColumnInfo> run()
    {
      DataSource source = getDataSource(databaseName);

      return source.getColumns(tableName, null);
    }
  }

  /**
   * Same load as MoveLeftTask; finishMoveRight picks the next column instead.
   */
  private static class MoveRightTask extends Task<Collection<ColumnInfo>, BaseEditableDataActivity>
  {
    private final String databaseName;
    private final String tableName;
    private final ColumnInfo column;

    public MoveRightTask(PortoDbApplication app, BaseEditableDataActivity activity, String databaseName, String tableName, ColumnInfo column)
    {
      super(app, activity);
      this.databaseName = databaseName;
      this.tableName = tableName;
      this.column = column;
    }

    @Override public void finish(Collection<ColumnInfo> columns)
    {
      getActivity().finishMoveRight(columns, column);
    }

    @Override public Collection<ColumnInfo> run()
    {
      DataSource source = getDataSource(databaseName);

      return source.getColumns(tableName, null);
    }
  }

  /**
   * Reloads the table with pass so finishNewRow sees its current columns.
   */
  private static class NewRowTask extends Task<TableInfo, BaseEditableDataActivity>
  {
    private final String databaseName;
    private final String tableName;
    private final String pass;

    public NewRowTask(PortoDbApplication app, BaseEditableDataActivity activity, String databaseName, String tableName, String pass)
    {
      super(app, activity);
      this.databaseName = databaseName;
      this.tableName = tableName;
      this.pass = pass;
    }

    @Override public void finish(TableInfo table)
    {
      getActivity().finishNewRow(table);
    }

    @Override public TableInfo run()
    {
      return getDataSource(databaseName).getTable(tableName, pass);
    }
  }

  /**
   * Returns whether getApp().close reported the database closed; only true triggers a reload in
   * finishRefresh.
   */
  private static class RefreshTask extends Task<Boolean, BaseEditableDataActivity>
  {
    private final String databaseName;

    public RefreshTask(PortoDbApplication app, BaseEditableDataActivity activity, String databaseName)
    {
      super(app, activity);
      this.databaseName = databaseName;
    }

    @Override public void finish(Boolean closed)
    {
      getActivity().finishRefresh(closed);
    }

    @Override public Boolean run()
    {
      return getApp().close(databaseName);
    }
  }

  /**
   * Two lookups: getColumnTable on relId gives the related table's name, and getRelatedRowId gives
   * the row this cell currently links to.
   */
  private static class RelationshipEditTask extends Task<Couple<String, Integer>, BaseEditableDataActivity>
  {
    private final String databaseName;
    private final String tableName;
    private final int rowId;
    private final int viewId;
    private final ColumnInfo column;

    public RelationshipEditTask(PortoDbApplication app, BaseEditableDataActivity activity, String databaseName, String tableName, int rowId,
      int viewId, ColumnInfo column)
    {
      super(app, activity);
      this.databaseName = databaseName;
      this.tableName = tableName;
      this.rowId = rowId;
      this.viewId = viewId;
      this.column = column;
    }

    @Override public void finish(Couple<String, Integer> pair)
    {
      getActivity().finishRelationshipEdit(pair, rowId, viewId, column);
    }

    @Override public Couple<String, Integer> run()
    {
      DataSource source = getDataSource(databaseName);

      return new Couple<>(source.getColumnTable(column.relId), source.getRelatedRowId(tableName, column.id, rowId));
    }
  }

  /**
   * Loads the table with pass for the subclass's finishSortRows1.
   */
  private static class SortRowsTask1 extends Task<TableInfo, BaseEditableDataActivity>
  {
    private final String databaseName;
    private final String tableName;
    private final String pass;

    public SortRowsTask1(PortoDbApplication app, BaseEditableDataActivity activity, String databaseName, String tableName, String pass)
    {
      super(app, activity);
      this.databaseName = databaseName;
      this.tableName = tableName;
      this.pass = pass;
    }

    @Override public void finish(TableInfo table)
    {
      getActivity().finishSortRows1(table);
    }

    @Override public TableInfo run()
    {
      return getDataSource(databaseName).getTable(tableName, pass);
    }
  }

  /**
   * Clears the lock, then reloads with a null pass; the result takes the same finishLock path as
   * LockTask.
   */
  private static class UnlockTask extends Task<TableInfo, BaseEditableDataActivity>
  {
    private final String databaseName;
    private final String tableName;

    public UnlockTask(PortoDbApplication app, BaseEditableDataActivity activity, String databaseName, String tableName)
    {
      super(app, activity);
      this.databaseName = databaseName;
      this.tableName = tableName;
    }

    @Override public void finish(TableInfo table)
    {
      getActivity().finishLock(table);
    }

    @Override public TableInfo run()
    {
      DataSource source = getDataSource(databaseName);

      if (source.setTableLocked(tableName, false))
      {
        return source.getTable(tableName, null);
      }

      return null;
    }
  }

  /**
   * Writes the pos values held in the collection; finishReorderColumns reloads on success.
   */
  private static class ReorderColumnsTask extends Task<Boolean, BaseEditableDataActivity>
  {
    private final String databaseName;
    private final String tableName;
    private final Collection<ColumnInfo> columns;

    public ReorderColumnsTask(PortoDbApplication app, BaseEditableDataActivity activity, String databaseName, String tableName, Collection<ColumnInfo> columns)
    {
      super(app, activity);
      this.databaseName = databaseName;
      this.tableName = tableName;
      this.columns = columns;
    }

    @Override public void finish(Boolean result)
    {
      getActivity().finishReorderColumns(result, columns);
    }

    @Override public Boolean run()
    {
      return getDataSource(databaseName).reorderColumns(tableName, columns);
    }
  }

  /**
   * Value setters return an error text, with null meaning success. The value is kept so the finish
   * method can show it without reading it back.
   */
  private static class SetBooleanTask extends Task<String, BaseEditableDataActivity>
  {
    private final String databaseName;
    private final String tableName;
    private final int rowId;
    private final ColumnInfo column;
    private final boolean value;
    private final String pass;

    public SetBooleanTask(PortoDbApplication app, BaseEditableDataActivity activity, String databaseName, String tableName, int rowId,
      ColumnInfo column, boolean value, String pass)
    {
      super(app, activity);
      this.databaseName = databaseName;
      this.tableName = tableName;
      this.rowId = rowId;
      this.column = column;
      this.value = value;
      this.pass = pass;
    }

    @Override public void finish(String error)
    {
      getActivity().finishSetBoolean(error, rowId, column, value);
    }

    @Override public String run()
    {
      return getDataSource(databaseName).setBoolean(tableName, rowId, column.id, value, pass);
    }
  }

  /**
   * value is the raw date form built by getDateRaw.
   */
  private static class SetDateTask extends Task<String, BaseEditableDataActivity>
  {
    private final String databaseName;
    private final String tableName;
    private final int rowId;
    private final ColumnInfo column;
    private final String value;
    private final String pass;

    public SetDateTask(PortoDbApplication app, BaseEditableDataActivity activity, String databaseName, String tableName, int rowId,
      ColumnInfo column, String value, String pass)
    {
      super(app, activity);
      this.databaseName = databaseName;
      this.tableName = tableName;
      this.rowId = rowId;
      this.column = column;
      this.value = value;
      this.pass = pass;
    }

    @Override public void finish(String error)
    {
      getActivity().finishSetDate(error, rowId, column, value);
    }

    @Override public String run()
    {
      return getDataSource(databaseName).setDate(tableName, rowId, column.id, value, pass);
    }
  }

  /**
   * value is the raw form built by getDateTimeRaw from both pickers.
   */
  private static class SetDateTimeTask extends Task<String, BaseEditableDataActivity>
  {
    private final String databaseName;
    private final String tableName;
    private final int rowId;
    private final ColumnInfo column;
    private final String value;
    private final String pass;

    public SetDateTimeTask(PortoDbApplication app, BaseEditableDataActivity activity, String databaseName, String tableName, int rowId,
      ColumnInfo column, String value, String pass)
    {
      super(app, activity);
      this.databaseName = databaseName;
      this.tableName = tableName;
      this.rowId = rowId;
      this.column = column;
      this.value = value;
      this.pass = pass;
    }

    @Override public void finish(String error)
    {
      getActivity().finishSetDateTime(error, rowId, column, value);
    }

    @Override public String run()
    {
      return getDataSource(databaseName).setDateTime(tableName, rowId, column.id, value, pass);
    }
  }

  /**
   * value is the number Long.parseLong produced in handleIntegerEdit.
   */
  private static class SetIntegerTask extends Task<String, BaseEditableDataActivity>
  {
    private final String databaseName;
    private final String tableName;
    private final int rowId;
    private final ColumnInfo column;
    private final long value;
    private final String pass;

    public SetIntegerTask(PortoDbApplication app, BaseEditableDataActivity activity, String databaseName, String tableName, int rowId,
      ColumnInfo column, long value, String pass)
    {
      super(app, activity);
      this.databaseName = databaseName;
      this.tableName = tableName;
      this.rowId = rowId;
      this.column = column;
      this.value = value;
      this.pass = pass;
    }

    @Override public void finish(String error)
    {
      getActivity().finishSetInteger(error, rowId, column, value);
    }

    @Override public String run()
    {
      return getDataSource(databaseName).setInteger(tableName, rowId, column.id, value, pass);
    }
  }

  /**
   * Clears the cell with no pass; finishSetNull picks between clearing an image and clearing text.
   */
  private static class SetNullTask extends Task<String, BaseEditableDataActivity>
  {
    private final String databaseName;
    private final String tableName;
    private final int rowId;
    private final ColumnInfo column;

    public SetNullTask(PortoDbApplication app, BaseEditableDataActivity activity, String databaseName, String tableName, int rowId,
      ColumnInfo column)
    {
      super(app, activity);
      this.databaseName = databaseName;
      this.tableName = tableName;
      this.rowId = rowId;
      this.column = column;
    }

    @Override public void finish(String error)
    {
      getActivity().finishSetNull(error, rowId, column);
    }

    @Override public String run()
    {
      return getDataSource(databaseName).setNull(tableName, rowId, column.id);
    }
  }

  /**
   * value is the number Double.parseDouble produced in handleRealEdit.
   */
  private static class SetRealTask extends Task<String, BaseEditableDataActivity>
  {
    private final String databaseName;
    private final String tableName;
    private final int rowId;
    private final ColumnInfo column;
    private final double value;
    private final String pass;

    public SetRealTask(PortoDbApplication app, BaseEditableDataActivity activity, String databaseName, String tableName, int rowId,
      ColumnInfo column, double value, String pass)
    {
      super(app, activity);
      this.databaseName = databaseName;
      this.tableName = tableName;
      this.rowId = rowId;
      this.column = column;
      this.value = value;
      this.pass = pass;
    }

    @Override public void finish(String error)
    {
      getActivity().finishSetReal(error, rowId, column, value);
    }

    @Override public String run()
    {
      return getDataSource(databaseName).setReal(tableName, rowId, column.id, value, pass);
    }
  }

  /**
   * Stores the link from row rowId to relatedRowId. viewId and relatedValue are only carried
   * through to finishSetRelated for redrawing.
   */
  private static class SetRelatedTask extends Task<String, BaseEditableDataActivity>
  {
    private final String databaseName;
    private final String tableName;
    private final int columnId;
    private final int rowId;
    private final int viewId;
    private final int relatedRowId;
    private final CharSequence relatedValue;

    public SetRelatedTask(PortoDbApplication app, BaseEditableDataActivity activity, String databaseName, String tableName, int columnId, int rowId,
      int viewId, int relatedRowId, CharSequence relatedValue)
    {
      super(app, activity);
      this.databaseName = databaseName;
      this.tableName = tableName;
      this.columnId = columnId;
      this.rowId = rowId;
      this.viewId = viewId;
      this.relatedRowId = relatedRowId;
      this.relatedValue = relatedValue;
    }

    @Override public void finish(String error)
    {
      getActivity().finishSetRelated(error, columnId, rowId, viewId, relatedRowId, relatedValue);
    }

    @Override public String run()
    {
      return getDataSource(databaseName).setRelated(tableName, columnId, rowId, relatedRowId);
    }
  }

  /**
   * Changes what an existing column relates to, then reloads the table with pass; null reports
   * failure to finishSetRelatedColumn2.
   */
  private static class SetRelatedColumnTask2 extends Task<TableInfo, BaseEditableDataActivity>
  {
    private final String databaseName;
    private final String tableName;
    private final String columnName;
    private final String relatedTableName;
    private final String relatedColumnName;
    private final String pass;

    public SetRelatedColumnTask2(PortoDbApplication app, BaseEditableDataActivity activity, String databaseName, String tableName,
      String columnName, String relatedTableName, String relatedColumnName, String pass)
    {
      super(app, activity);
      this.databaseName = databaseName;
      this.tableName = tableName;
      this.columnName = columnName;
      this.relatedTableName = relatedTableName;
      this.relatedColumnName = relatedColumnName;
      this.pass = pass;
    }

    @Override public void finish(TableInfo table)
    {
      getActivity().finishSetRelatedColumn2(table, columnName);
    }

    @Override public TableInfo run()
    {
      DataSource source = getDataSource(databaseName);

      if (source.setRelatedColumn(tableName, columnName, relatedTableName, relatedColumnName, pass))
      {
        return source.getTable(tableName, pass);
      }

      return null;
    }
  }

  /**
   * Stores the text exactly as typed in the editor dialog.
   */
  private static class SetTextTask extends Task<String, BaseEditableDataActivity>
  {
    private final String databaseName;
    private final String tableName;
    private final int rowId;
    private final ColumnInfo column;
    private final String value;
    private final String pass;

    public SetTextTask(PortoDbApplication app, BaseEditableDataActivity activity, String databaseName, String tableName, int rowId,
      ColumnInfo column, String value, String pass)
    {
      super(app, activity);
      this.databaseName = databaseName;
      this.tableName = tableName;
      this.rowId = rowId;
      this.column = column;
      this.value = value;
      this.pass = pass;
    }

    @Override public void finish(String error)
    {
      getActivity().finishSetText(error, rowId, column, value);
    }

    @Override public String run()
    {
      return getDataSource(databaseName).setText(tableName, rowId, column.id, value, pass);
    }
  }

  /**
   * value is the raw time form built by getTimeRaw.
   */
  private static class SetTimeTask extends Task<String, BaseEditableDataActivity>
  {
    private final String databaseName;
    private final String tableName;
    private final int rowId;
    private final ColumnInfo column;
    private final String value;
    private final String pass;

    public SetTimeTask(PortoDbApplication app, BaseEditableDataActivity activity, String databaseName, String tableName, int rowId,
      ColumnInfo column, String value, String pass)
    {
      super(app, activity);
      this.databaseName = databaseName;
      this.tableName = tableName;
      this.rowId = rowId;
      this.column = column;
      this.value = value;
      this.pass = pass;
    }

    @Override public void finish(String error)
    {
      getActivity().finishSetTime(error, rowId, column, value);
    }

    @Override public String run()
    {
      return getDataSource(databaseName).setTime(tableName, rowId, column.id, value, pass);
    }
  }

  /**
   * Second step of display: fetches the rows cursor. dataSource is stored in run, so finish can
   * pass it to finishDisplay2 together with the table, which run may have reloaded.
   */
  private static class DisplayTask2 extends Task<Cursor, BaseEditableDataActivity>
  {
    private DataSource dataSource = null;

    private final String databaseName;
    private final String tableName;
    private final boolean initial;
    private final String pass;
    private final String query;
    private TableInfo table;

    public DisplayTask2(PortoDbApplication app, BaseEditableDataActivity activity, String databaseName, String tableName, TableInfo table,
      String pass, String query, boolean initial)
    {
      super(app, activity);
      this.databaseName = databaseName;
      this.tableName = tableName;
      this.table = table;
      this.initial = initial;
      this.pass = pass;
      this.query = query;
    }

    @Override public void finish(Cursor data)
    {
      getActivity().finishDisplay2(table, data, dataSource, initial);
    }

    @Override public Cursor run()
    {
      dataSource = getDataSource(databaseName);

      // Only the first load upgrades the table. A failed upgrade returns null without fetching
      // rows. A table with a digest is then reloaded with pass, so the columns used below come
      // from after the upgrade.
      if (initial)
      {
        if (!dataSource.upgradeTable(table, pass))
        {
          return null;
        }

        if (table.digest != null)
        {
          table = dataSource.getTable(tableName, pass);
        }
      }

      try
      {
        // Rows are filtered by query, using the table's current columns.
        Cursor data = dataSource.getTableData(tableName, table.columns.values(), query, null, true);

        if (data == null)
        {
          return null;
        }

        // An empty result is closed and turned into null, so finishDisplay2 sees null both for no
        // rows and for errors.
        if (data.getCount() == 0)
        {
          data.close();
          return null;
        }

        return data;
      }
      catch (SQLException e)
      {
        // A query failure is logged, and the null below reaches finishDisplay2 as no data.
        logException(e);
      }

      return null;
    }
  }
}
