/*
 * Shows the tables and views of one database, named by the launching intent, and lets the user
 * open, create, rename, duplicate, delete, import into and inspect them. Each action goes through
 * a Task subclass: its run method talks to DataSource, and its finish method passes the result to
 * a matching finishX method on this activity, which updates the list or shows a dialog or message.
 * Shared fields carry state between callbacks. databaseName and query feed every DisplayTask.
 * state, set from the last display, gates the options menu. The menu-item fields let selection
 * handlers recognise the items created earlier. Each list row's name view is tagged with its
 * TableType when the adapter builds it, and the context menu and its handlers read that tag back.
 */
package com.allefen.portodb.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.allefen.portodb.PortoDbApplication;
import com.allefen.portodb.R;
import com.allefen.portodb.db.BaseTableInfo;
import com.allefen.portodb.db.DataSource;
import com.allefen.portodb.db.TableInfo;
import com.allefen.portodb.db.TableType;
import com.allefen.portodb.db.ViewInfo;
import com.allefen.portodb.db.ViewType;
import com.allefen.portodb.util.FileUtil;
import com.allefen.portodb.util.Task;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class DatabaseActivity extends BaseFullScreenActivity {
  /**
   * Derived only in updateState from the last list passed to finishDisplay. INVALID means no list
   * was obtained, NO_TABLES means the list was empty, and HAS_TABLES means it had at least one
   * name.
   */
  private enum State {
    INVALID, NO_TABLES, HAS_TABLES
  }

  /**
   * Taken from the intent's database-name extra in initialize. While it is null, display skips the
   * task and shows the invalid-database message.
   */
  private String databaseName = null;
  private ListView tablesView = null;
  private TextView noTablesView = null;
  private LinearLayout searchView = null;
  private TextView searchText = null;
  private ImageView searchCloseButton = null;

  /**
   * Created in onCreateOptionsMenu and compared by equality in onOptionsItemSelected.
   * onPrepareOptionsMenu dereferences several of them, so it relies on onCreateOptionsMenu having
   * run first.
   */
  private MenuItem newTableMenuItem = null;
  private MenuItem newViewMenuItem = null;
  private MenuItem refreshMenuItem = null;
  private MenuItem searchMenuItem = null;
  private MenuItem importTableMenuItem = null;
  private MenuItem settingsMenuItem = null;

  /**
   * Re-created each time onCreateContextMenu builds a menu for a list row. onContextItemSelected
   * identifies the chosen action by comparing against these fields.
   */
  private MenuItem openMenuItem = null;
  private MenuItem deleteMenuItem = null;
  private MenuItem renameMenuItem = null;
  private MenuItem duplicateMenuItem = null;
  private MenuItem setPasswordMenuItem = null;
  private MenuItem setPageSizeMenuItem = null;
  private MenuItem detailsMenuItem = null;

  /**
   * Active search text, passed through cleanString wherever it is set; null means no filter. It
   * comes from the launch intent, a search intent or restored state, and the close button clears
   * it. Every DisplayTask receives it, and finishOpenTable forwards it to the opened table.
   */
  private String query = null;

  /**
   * Starts as INVALID so that the menu stays disabled until the first display completes.
   */
  private State state = State.INVALID;

  public DatabaseActivity() {
  }

  /**
   * Result handler for CreateViewTask2. On success it reloads the list; on failure it reports the
   * requested view name as invalid. The Boolean is unboxed by the if, so the task must not deliver
   * null.
   */
  public void finishCreateView2(Boolean view, String name) {
    if (view)
      display(false);
    else
      message(name, R.string.invalid_view_name);
  }

  /**
   * Handles three request codes. import_request carries a database name and an export name from
   * another activity. file_request carries the content URI chosen in the system picker opened by
   * handleImportTable. settings_request triggers a settings reload. Result codes other than OK and
   * CANCELED are ignored.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (resultCode == Activity.RESULT_OK) {
      if (requestCode == R.id.import_request) {
        String databaseName = data.getStringExtra(ActivityAttribute.DATABASE_NAME.value());
        // An export made for another database is rejected, and the message shows the returned
        // name, not this activity's name.
        if (!this.databaseName.equals(databaseName)) {
          message(databaseName, R.string.invalid_database_name);
          return;
        }
        String exportName = data.getStringExtra(ActivityAttribute.EXPORT_NAME.value());
        // A null or empty export name gives the invalid-file message instead of starting an
        // import.
        if ((exportName == null) || (exportName.length() == 0)) {
          message(exportName, R.string.invalid_file);
          return;
        }
        importFileFromExport(exportName);
      }
      else if (requestCode == R.id.file_request) {
        // The picker may return no intent or no URI, for example when nothing was chosen; then
        // nothing happens.
        if (data != null) {
          Uri uri = data.getData();
          if (uri != null)
            importFileFromOther(uri);
        }
      }
      else if (requestCode == R.id.settings_request) {
        // The list is refreshed only when readSettings returns true.
        if (settings.readSettings())
          refresh();
      }
    }
    else if (resultCode == Activity.RESULT_CANCELED) {
      // A cancelled result from any request also re-reads the settings, so a settings screen
      // closed with back is still picked up.
      if (settings.readSettings())
        refresh();
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // The chain ends in false in every case, so the platform continues its normal context-menu
    // handling after the matching handler has started its work.
    super.onContextItemSelected(item);
    if (item.equals(openMenuItem))
      handleOpenTable(item);
    else if (item.equals(deleteMenuItem))
      handleDeleteTable(item);
    else if (item.equals(renameMenuItem))
      handleRenameTable(item);
    else if (item.equals(duplicateMenuItem))
      handleDuplicateTable(item);
    else if (item.equals(setPasswordMenuItem))
      handleSetPassword(item);
    else if (item.equals(setPageSizeMenuItem))
      handleSetPageSize(item);
    else if (item.equals(detailsMenuItem))
      handleDetails(item);
    return false;
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, view, menuInfo);
    // Only rows of the table list get a menu. A row whose name view has no TableType tag gets a
    // header but no items, since the tag is set only once the adapter has classified the name.
    if (view.equals(tablesView)) {
      TextView textView = getTextView((AdapterView.AdapterContextMenuInfo) menuInfo);
      if (textView != null) {
        setMenuHeaderTitle(menu, textView.getText());
        TableType type = (TableType) textView.getTag();
        if (type != null) {
          openMenuItem = menu.add(R.string.open);
          deleteMenuItem = menu.add(R.string.delete);
          renameMenuItem = menu.add(R.string.rename);
          duplicateMenuItem = menu.add(R.string.duplicate);
          // The password item is added only for real tables; SetPasswordTask1 returns null for
          // views in any case.
          if (type.equals(TableType.TABLE))
            setPasswordMenuItem = menu.add(R.string.set_password);
          setPageSizeMenuItem = menu.add(R.string.set_page_size);
          detailsMenuItem = menu.add(R.string.details);
        }
      }
    }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);
    // createSearchMenu comes from the base activity; its item triggers handleSearch when selected.
    searchMenuItem = createSearchMenu(menu);
    searchMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    newTableMenuItem = menu.add(R.string.new_table);
    newTableMenuItem.setIcon(R.drawable.ic_add_white_24dp);
    newTableMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    newViewMenuItem = menu.add(R.string.new_view);
    refreshMenuItem = menu.add(R.string.refresh);
    importTableMenuItem = menu.add(R.string.import_table);
    settingsMenuItem = menu.add(R.string.settings);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    super.onOptionsItemSelected(item);
    // While no valid list is loaded, every option is ignored, including search and import.
    if (state == State.INVALID)
      return false;
    if (item.equals(newTableMenuItem))
      handleNewTable();
    else if (item.equals(newViewMenuItem))
      handleNewView();
    else if (item.equals(refreshMenuItem))
      handleRefresh();
    else if (item.equals(searchMenuItem))
      handleSearch();
    else if (item.equals(importTableMenuItem))
      handleImportTable();
    else if (item.equals(settingsMenuItem))
      handleSettings();
    return false;
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    if (!super.onPrepareOptionsMenu(menu))
      return false;

    // Example: an empty database (NO_TABLES) shows new table, refresh and settings, but hides new
    // view, because a view needs a table to pick in finishCreateView1.
    boolean enabled = !state.equals(State.INVALID);
    boolean hasTables = state.equals(State.HAS_TABLES);

    newTableMenuItem.setVisible(enabled);
    newViewMenuItem.setVisible(hasTables);
    refreshMenuItem.setVisible(enabled);
    settingsMenuItem.setVisible(enabled);
    return true;
  }

  @Override
  protected void display(boolean cacheOnly) {
    // The nulls pass through updateState to INVALID and become an empty list. The adapter's
    // getView is therefore never called, and the null sets and maps are never touched.
    if (databaseName == null)
      finishDisplay(null, null, null, null, null);
    else
      new DisplayTask(getApp(), this, databaseName, query, settings.showTableDetails).execute();
  }

  @Override
  protected String getCurrentSearch() {
    return query;
  }
  
  @Override
  protected String[] getIds() {
    // Returns a one-element array holding the database name, read straight from the intent rather
    // than from the databaseName field.
    return new String[] {
        getIntent().getStringExtra(ActivityAttribute.DATABASE_NAME.value())
    };
  }

  @Override
  protected String getTitleText() {
    return databaseName;
  }

  @Override
  protected void initialize() {
    super.initialize();
    // Resets to INVALID so that menus stay disabled until this initialization's first display
    // completes.
    state = State.INVALID;
    setContentView(R.layout.database1, R.id.database_root);

    tablesView = findViewById(R.id.database_table_list);
    tablesView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The clicked row's name text is used as the table or view name, and OpenTableTask works
        // out which kind it is.
        TextView textView = view.findViewById(R.id.table_item_name);
        if (textView != null)
          openTable(textView.getText().toString());
      }
    });
    // Without this registration, long presses would never reach onCreateContextMenu.
    registerForContextMenu(tablesView);

    noTablesView = findViewById(R.id.database_no_tables);

    Intent intent = getIntent();
    this.databaseName = intent.getStringExtra(ActivityAttribute.DATABASE_NAME.value());
    // A query passed in by the launcher, or written back by restoreInstanceState, makes the first
    // display a filtered one.
    this.query = cleanString(intent.getStringExtra(ActivityAttribute.QUERY.value()));

    searchView = findViewById(R.id.data_search);
    searchText = findViewById(R.id.data_search_text);
    searchCloseButton = findViewById(R.id.data_search_close);
    searchCloseButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // Clearing an already empty search does nothing, which avoids an unneeded reload.
        if (query != null) {
          query = null;
          display(false);
        }
      }
    });
  }

  @Override
  protected void onNewIntent(Intent intent) {
    if (intent != null) {
      // A search intent replaces the query and reloads in place without calling super. Any other
      // intent clears the query before the base class handles it.
      if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
        query = cleanString(intent.getStringExtra(SearchManager.QUERY));
        display(false);
      }
      else {
        query = null;
        super.onNewIntent(intent);
      }
    }
    else {
      super.onNewIntent(intent);
    }
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // Because of the ||, the list is reloaded on every restart whenever row counts are shown, so
    // counts changed in another activity are read again. Otherwise it reloads only when
    // readSettings reports true.
    if (settings.readSettings() || settings.showTableDetails)
      display(false);
  }

  @Override
  protected void restoreInstanceState(Bundle state) {
    super.restoreInstanceState(state);
    // The restored query is also written into the intent's query extra, which initialize reads, so
    // both sources hold the same value.
    query = cleanString(state.getString(ActivityAttribute.QUERY.value()));
    Intent intent = getIntent();
    if (intent != null)
      intent.putExtra(ActivityAttribute.QUERY.value(), query);
  }

  @Override
  protected void saveInstanceState(Bundle state) {
    super.saveInstanceState(state);
    // Only the query is saved here; the list itself is rebuilt by the next display.
    state.putString(ActivityAttribute.QUERY.value(), query);
  }

  /**
   * Example: null gives INVALID, an empty list gives NO_TABLES, and ["a", "b"] gives HAS_TABLES.
   */
  protected void updateState(Collection<String> tables) {
    if (tables == null)
      state = State.INVALID;
    else if (tables.isEmpty())
      state = State.NO_TABLES;
    else
      state = State.HAS_TABLES;
  }

  private void createTable(String tableName, String pass) {
    // A null pass creates the table without a password; handleNewTable passes null when both
    // password fields are empty.
    new CreateTableTask(getApp(), this, databaseName, tableName, pass).execute();
  }

  private void deleteTable(String tableName) {
    // The task looks up the name's type itself and deletes either a table or a view.
    new DeleteTableTask(getApp(), this, databaseName, tableName).execute();
  }

  private void duplicateTable(String oldTableName, String newTableName) {
    new DuplicateTableTask(getApp(), this, databaseName, oldTableName, newTableName).execute();
  }

  /**
   * A false result is reported as an invalid table name, using the name the user typed.
   */
  private void finishCreateTable(boolean table, String name) {
    if (table)
      display(false);
    else
      message(name, R.string.invalid_table_name);
  }

  /**
   * Second step of the new-view flow started by handleNewView. An empty table list ends with a
   * message, and otherwise a dialog offers a view name field and a spinner of the tables from
   * getPublicTables.
   */
  private void finishCreateView1(Collection<String> tables) {
    if (tables.isEmpty()) {
      message(R.string.no_tables);
      return;
    }

    final View inputBox = getLayoutInflater().inflate(R.layout.view_props1, null);
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setView(inputBox);

    final Spinner spinner = inputBox.findViewById(R.id.view_props_table);
    // The collection is copied into a new ArrayList for the adapter, so the task's result is not
    // put into the spinner directly.
    ArrayAdapter adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, new ArrayList<String>(tables));
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    spinner.setAdapter(adapter);

    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        Editable editable = ((EditText) inputBox.findViewById(R.id.view_props_name)).getText();
        // The name is trimmed, so a name of only spaces counts as empty and is rejected.
        String viewName = (editable == null) ? "" : editable.toString().trim();
        if (viewName.length() > 0) {
          Object item = spinner.getSelectedItem();
          // The spinner has no selection when it holds no items; that case gets the same
          // invalid-view-name message.
          if (item != null) {
            String tableName = item.toString();
            new CreateViewTask2(getApp(), DatabaseActivity.this, databaseName, viewName, tableName).execute();
          }
          else {
            message(viewName, R.string.invalid_view_name);
          }
        }
        else {
          message(viewName, R.string.invalid_view_name);
        }
      }
    });

    builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
      }
    });

    show(builder);
  }

  /**
   * Only a boolean arrives here, so a failed delete gets the generic database error without a
   * name.
   */
  private void finishDeleteTable(boolean table) {
    if (table)
      display(false);
    else
      message(R.string.database_error);
  }

  /**
   * Shows a read-only dialog with the values collected by DetailsTask. A null result, which means
   * an unknown name or a record with id -1, gives the database error message instead.
   */
  private void finishDetails(String tableName, Details details) {
    if (details == null) {
      message(R.string.database_error);
      return;
    }

    final View inputBox = getLayoutInflater().inflate(R.layout.table_details, null);
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setView(inputBox);

    TextView tableNameLabelView = inputBox.findViewById(R.id.details_table_name_label);
    TextView tableNameView = inputBox.findViewById(R.id.details_table_name);
    TextView rowCountView = inputBox.findViewById(R.id.details_row_count);
    TextView tablePageSizeView = inputBox.findViewById(R.id.details_table_page_size);
    TextView formPageSizeView = inputBox.findViewById(R.id.details_form_page_size);

    // The label switches between table name and view name. Any other type keeps the layout's
    // default label.
    if (details.type.equals(TableType.TABLE)) {
      tableNameLabelView.setText(R.string.table_name);
    }
    else if (details.type.equals(TableType.VIEW)) {
      tableNameLabelView.setText(R.string.view_name);
    }

    tableNameView.setText(tableName);
    rowCountView.setText(Integer.toString(details.rowCount));
    tablePageSizeView.setText(Integer.toString(details.tablePageSize));
    formPageSizeView.setText(Integer.toString(details.formPageSize));

    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
      }
    });

    // The dialog has no input fields, so it is shown through showNoKeyboard.
    showNoKeyboard(builder);
  }

  /**
   * Result handler for DisplayTask; the sets and maps are the ones that task filled in run. It
   * sets state, the empty-list message and the search bar, then builds a new adapter. The row
   * layout follows settings.showTableDetails at this moment, not at the time the task was created.
   */
  private void finishDisplay(Collection<String> tables, Set<String> actualTables, Set<String> views, Map<String, Integer> tableSizes, Map<String, Integer> viewSizes) {
    updateState(tables);

    if (tables == null) {
      // A null list becomes empty, so the adapter below can still be created.
      tables = Collections.emptyList();
      noTablesView.setText(R.string.invalid_database_name);
      noTablesView.setVisibility(View.VISIBLE);
    }
    else {
      if (tables.isEmpty()) {
        noTablesView.setText(R.string.no_tables);
        noTablesView.setVisibility(View.VISIBLE);
      }
      else
        noTablesView.setVisibility(View.GONE);
    }

    // The search bar with its close button appears only while a query is active, and it shows the
    // query text.
    if (query == null) {
      searchText.setText("");
      searchView.setVisibility(View.GONE);
    }
    else {
      searchText.setText(query);
      searchView.setVisibility(View.VISIBLE);
    }

    // Each row is classified by membership: a name in actualTables gets the table icon and a TABLE
    // tag, a name in views gets the view icon and a VIEW tag. The tag is what the context menu and
    // its handlers read later. Because the table test comes first, a name in both sets is treated
    // as a table.
    ArrayAdapter adapter = settings.showTableDetails ?
        new ArrayAdapter<String>(DatabaseActivity.this, R.layout.table_item2, R.id.table_item_name, tables.toArray(new String[tables.size()])) {
          @Override
          public View getView(int position, View convertView, ViewGroup parent) {
            View listItemView = super.getView(position, convertView, parent);
            ImageView imageView = listItemView.findViewById(R.id.table_item_image);
            TextView nameView = listItemView.findViewById(R.id.table_item_name);
            TextView sizeView = listItemView.findViewById(R.id.table_item_size);
            if ((imageView != null) && (nameView != null) && (sizeView != null)) {
              String text = nameView.getText().toString();
              if (actualTables.contains(text)) {
                imageView.setImageResource(R.drawable.ic_table_white_24dp);
                // Recycled row views can keep the circle background from an earlier view row, so
                // table rows clear it explicitly.
                imageView.setBackgroundResource(0);
                nameView.setTag(TableType.TABLE);
              }
              else if (views.contains(text)) {
                imageView.setImageResource(R.drawable.ic_database_search_white_24dp);
                imageView.setBackgroundResource(R.drawable.circle2);
                nameView.setTag(TableType.VIEW);
              }
              // Example: a count of 1 shows "1 " plus the row string, and 0 or 5 show the count
              // plus the rows string. A name with no entry in either map, such as a name-only
              // search match outside the public lists, shows "???" instead of a count.
              if (tableSizes.containsKey(text)) {
                int rowCount = tableSizes.get(text);
                if (rowCount == 1)
                  sizeView.setText("1 " + getString(R.string.row));
                else
                  sizeView.setText(rowCount + " " + getString(R.string.rows));
              }
              else if (viewSizes.containsKey(text)) {
                int rowCount = viewSizes.get(text);
                if (rowCount == 1)
                  sizeView.setText("1 " + getString(R.string.row));
                else
                  sizeView.setText(rowCount + " " + getString(R.string.rows));
              }
              else
                sizeView.setText("??? " + getString(R.string.rows));
            }
            return listItemView;
          }
    } : new ArrayAdapter<String>(DatabaseActivity.this, R.layout.table_item1, R.id.table_item_name, tables.toArray(new String[tables.size()])) {
      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
        // In the compact layout, rows carry only the icon and the type tag, with no size text.
        View listItemView = super.getView(position, convertView, parent);
        ImageView imageView = listItemView.findViewById(R.id.table_item_image);
        TextView nameView = listItemView.findViewById(R.id.table_item_name);
        if ((imageView != null) && (nameView != null)) {
          String text = nameView.getText().toString();
          if (actualTables.contains(text)) {
            imageView.setImageResource(R.drawable.ic_table_white_24dp);
            imageView.setBackgroundResource(0);
            nameView.setTag(TableType.TABLE);
          }
          else if (views.contains(text)) {
            imageView.setImageResource(R.drawable.ic_database_search_white_24dp);
            imageView.setBackgroundResource(R.drawable.circle2);
            nameView.setTag(TableType.VIEW);
          }
        }
        return listItemView;
      }
    };
    // A new adapter replaces the old one on every display.
    tablesView.setAdapter(adapter);
  }

  /**
   * Result handler for DuplicateTableTask. tableType is the source's type, as found by the task,
   * and it selects the message; null means the source name was not found.
   */
  private void finishDuplicate(boolean table, String name, TableType tableType) {
    if (table)
      display(false);
    else if (tableType == null)
      message(name, R.string.database_error);
    else if (tableType.equals(TableType.TABLE))
      message(name, R.string.invalid_table_name);
    else if (tableType.equals(TableType.VIEW))
      message(name, R.string.invalid_view_name);
  }

  private void finishImport(Integer count) {
    // -1 is the failure value from the import tasks; any other count is reported and the list is
    // reloaded.
    if (count != -1) {
      message(R.string.rows_imported, Integer.toString(count));
      display(false);
    }
    else {
      message(R.string.import_failure);
    }
  }

  /**
   * Chooses one of four activities from the object kind and its stored view type. Example: a table
   * whose view type is TABLE opens TableActivity, and a view with any other view type opens
   * FormViewActivity. OpenTableTask reports success only when both types are non-null, so neither
   * is null here.
   */
  private void finishOpenTable(boolean tableSucccess, TableType tableType, ViewType viewType, String tableName) {
    if (!tableSucccess) {
      message(R.string.database_error);
      return;
    }
    Class<?> tableClass = null;
    if (tableType.equals(TableType.TABLE))
      tableClass = viewType.equals(ViewType.TABLE) ? TableActivity.class : FormActivity.class;
    else
      tableClass = viewType.equals(ViewType.TABLE) ? TableViewActivity.class : FormViewActivity.class;

    Intent intent = new Intent(this, tableClass);
    intent.putExtra(ActivityAttribute.DATABASE_NAME.value(), databaseName);
    // Tables are passed under the table-name key and views under the view-name key, matching what
    // the target activity reads.
    intent.putExtra(tableType.equals(TableType.TABLE) ? ActivityAttribute.TABLE_NAME.value() : ActivityAttribute.VIEW_NAME.value(), tableName);
    intent.putExtra(ActivityAttribute.QUERY.value(), query);
    startActivity(intent);
  }

  private void finishRefresh(Boolean databaseRefresh) {
    // A false result from closing the database leaves the list as it is.
    if (databaseRefresh)
      display(false);
  }

  /**
   * Mirrors finishDuplicate, with tableType being the type the rename task found for the old name.
   */
  private void finishRenameTable(boolean table, String name, TableType tableType) {
    if (table)
      display(false);
    else if (tableType == null)
      message(name, R.string.database_error);
    else if (tableType.equals(TableType.TABLE))
      message(name, R.string.invalid_table_name);
    else if (tableType.equals(TableType.VIEW))
      message(name, R.string.invalid_view_name);
  }

  /**
   * Second step of the page-size flow. The dialog is pre-filled with the current table and form
   * page sizes from SetPageSizeTask1, and each field is limited by InputFilterMax with
   * Integer.MAX_VALUE.
   */
  private void finishSetPageSize1(String tableName, int tablePage, int formPage) {
    final View inputBox = getLayoutInflater().inflate(R.layout.page, null);
    final EditText tablePageView = inputBox.findViewById(R.id.page_table_page);
    final EditText formPageView = inputBox.findViewById(R.id.page_form_page);
    tablePageView.setText(Integer.toString(tablePage));
    tablePageView.setFilters(new InputFilter[] {
        new BaseDataActivity.InputFilterMax(Integer.MAX_VALUE)
    });
    formPageView.setText(Integer.toString(formPage));
    formPageView.setFilters(new InputFilter[] {
        new BaseDataActivity.InputFilterMax(Integer.MAX_VALUE)
    });

    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setView(inputBox);

    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        Editable tablePageEditable = tablePageView.getText();
        Editable formPageEditable = formPageView.getText();
        String tablePageString = (tablePageEditable == null) ? "" : tablePageEditable.toString();
        String formPageString = (formPageEditable == null) ? "" : formPageEditable.toString();
        // An empty or unparsable field leaves -1, which is passed on to SetPageSizeTask2
        // unchanged. Example: a blank table field with form field 20 sends (-1, 20).
        int tablePageSize = -1;
        int formPageSize = -1;
        try {
          tablePageSize = Integer.parseInt(tablePageString);
        } catch (NumberFormatException e) {
        }
        try {
          formPageSize = Integer.parseInt(formPageString);
        } catch (NumberFormatException e) {
        }
        new SetPageSizeTask2(getApp(), DatabaseActivity.this, databaseName, tableName, tablePageSize, formPageSize).execute();
      }
    });

    builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
      }
    });

    show(builder);
  }

  private void finishSetPageSize2(boolean table) {
    // Success shows nothing, and no reload follows because page sizes do not appear in the list.
    if (!table)
      message(R.string.database_error);
  }

  /**
   * Second step of the password flow; a null result, for views or unknown names, ends it silently.
   * Layout pass2 is used when the table has no password digest, and pass3 when it has one.
   */
  private void finishSetPassword1(TableInfo table) {
    if (table == null)
      return;

    final View inputBox = getLayoutInflater().inflate((table.digest == null) ? R.layout.pass2 : R.layout.pass3, null);
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setView(inputBox);

    final EditText currentPasswordView = inputBox.findViewById(R.id.pass_current_password);
    CheckBox specifyPasswordView = inputBox.findViewById(R.id.pass_specify_password);
    final EditText pass1View = inputBox.findViewById(R.id.pass_password1);
    final TextView pass1Label = inputBox.findViewById(R.id.pass_label1);
    final EditText pass2View = inputBox.findViewById(R.id.pass_password2);
    final TextView pass2Label = inputBox.findViewById(R.id.pass_label2);

    // When a password already exists, the new-password fields start hidden and appear only while
    // the checkbox is ticked. Unticking clears them, so hidden text is never submitted.
    if (table.digest != null) {
      pass1View.setVisibility(View.GONE);
      pass1Label.setVisibility(View.GONE);
      pass2View.setVisibility(View.GONE);
      pass2Label.setVisibility(View.GONE);
      specifyPasswordView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean specified) {
          if (specified) {
            pass1View.setVisibility(View.VISIBLE);
            pass1Label.setVisibility(View.VISIBLE);
            pass2View.setVisibility(View.VISIBLE);
            pass2Label.setVisibility(View.VISIBLE);
          }
          else {
            pass1View.setVisibility(View.GONE);
            pass1Label.setVisibility(View.GONE);
            pass2View.setVisibility(View.GONE);
            pass2Label.setVisibility(View.GONE);
            pass1View.setText(null);
            pass2View.setText(null);
          }
        }
      });
    }

    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        String oldPass = null;
        // The current password is checked by recomputing the digest with DataSource.getDigest and
        // comparing it with the stored one. An empty entry is treated as null, so a wrong or blank
        // entry gives the invalid-password message and stops.
        if (table.digest != null) {
          Editable currentPasswordEditable = currentPasswordView.getText();
          String oldPassword = (currentPasswordEditable == null) ? null : currentPasswordEditable.toString();
          if ((oldPassword == null) || (oldPassword.length() == 0))
            oldPass = null;
          else
            oldPass = oldPassword.toString();

          String digest = DataSource.getDigest(table, oldPass);
          if ((digest == null) || !digest.equals(table.digest)) {
            message(R.string.invalid_password);
            return;
          }
        }

        // Null field text is treated as empty, so both fields are compared as strings.
        CharSequence pass1 = pass1View.getText();
        CharSequence pass2 = pass2View.getText();
        pass2 = (pass2 == null) ? "" : pass2;
        String password1 = (pass1 == null) ? "" : pass1.toString();
        String password2 = pass2.toString();
        if (password1.equals(password2)) {
          // An empty new password becomes null, which asks SetPasswordTask2 to clear the password.
          // Example: with a stored password and the checkbox unticked, newPass is null, so the
          // password is removed.
          String newPass = (password1.length() == 0) ? null : password1;
          // Nothing happens when old and new are equal. Example: no old password and both new
          // fields empty gives null and null, so no task is started.
          if (Objects.equals(oldPass, newPass))
            return;

          new SetPasswordTask2(getApp(), DatabaseActivity.this, databaseName, table.name, oldPass, newPass).execute();
        }
        else {
          message(R.string.passwords_do_not_match);
        }
      }
    });

    builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
      }
    });

    // The dialog is shown through post instead of being shown right here.
    post(new Runnable() {
      @Override
      public void run() {
        show(builder);
      }
    });
  }

  /**
   * The clear flag comes from SetPasswordTask2, which passes whether newPass was null.
   */
  private void finishSetPassword2(String tableName, boolean table, boolean clear) {
    if (!table)
      message(tableName, R.string.database_error);
    else if (clear)
      message(R.string.password_is_cleared);
    else
      message(R.string.password_is_set);
  }

  /**
   * The long-pressed row is searched for its name view. A missing menu info or target view yields
   * null, and callers then do nothing.
   */
  private TextView getTextView(AdapterView.AdapterContextMenuInfo menuInfo) {
    if (menuInfo == null)
      return null;

    ViewGroup viewGroup = (ViewGroup) menuInfo.targetView;
    if (viewGroup != null)
      return viewGroup.findViewById(R.id.table_item_name);

    return null;
  }

  private void handleDeleteTable(MenuItem item) {
    final TextView textView = getTextView((AdapterView.AdapterContextMenuInfo) item.getMenuInfo());
    if (textView != null) {
      TableType type = (TableType) textView.getTag();
      // A row not yet tagged by the adapter cannot be deleted and shows a database error with its
      // name.
      if (type == null) {
        message(textView.getText().toString(), R.string.database_error);
      }
      else if (type.equals(TableType.TABLE)) {
        // The confirmation inserts the table or view wording, lower-cased with Locale.ENGLISH,
        // into the deletion prompt.
        confirm(R.string.confirm_deletion, getString(R.string.the_table).toLowerCase(Locale.ENGLISH), new Runnable() {
          @Override
          public void run() {
            // The name is read from the row view when the user confirms, not when the menu was
            // opened.
            deleteTable(textView.getText().toString());
          }
        });
      }
      else if (type.equals(TableType.VIEW)) {
        confirm(R.string.confirm_deletion, getString(R.string.the_view).toLowerCase(Locale.ENGLISH), new Runnable() {
          @Override
          public void run() {
            deleteTable(textView.getText().toString());
          }
        });
      }
    }
  }

  private void handleDetails(MenuItem item) {
    TextView textView = getTextView((AdapterView.AdapterContextMenuInfo) item.getMenuInfo());
    if (textView != null) {
      String tableName = textView.getText().toString();
      // DetailsTask finds the kind of object itself, so the row tag is not needed here.
      new DetailsTask(getApp(), this, databaseName, tableName).execute();
    }
  }

  private void handleDuplicateTable(MenuItem item) {
    final TextView tableNameView = getTextView((AdapterView.AdapterContextMenuInfo) item.getMenuInfo());
    TableType tableType = null;
    if (tableNameView != null)
      tableType = (TableType) tableNameView.getTag();
    LayoutInflater inflater = getLayoutInflater();
    View inputBox = null;
    // Untagged rows, or a missing name view, end without a dialog.
    if (tableType == null)
      return;

    if (tableType.equals(TableType.TABLE))
      inputBox = inflater.inflate(R.layout.table_props2, null);
    else if (tableType.equals(TableType.VIEW))
      inputBox = inflater.inflate(R.layout.view_props2, null);
    else
      return;

    EditText nameView = null;
    if (tableType.equals(TableType.TABLE))
      nameView = inputBox.findViewById(R.id.table_props_name);
    else if (tableType.equals(TableType.VIEW))
      nameView = inputBox.findViewById(R.id.view_props_name);
    else
      return;

    final EditText finalNameView = nameView;
    // The dialog is pre-filled with the source name, so the user edits it into the new name.
    final String oldTableName = tableNameView.getText().toString();
    nameView.setText(oldTableName);

    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setView(inputBox);

    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        Editable editable = finalNameView.getText();
        String tableName = (editable == null) ? "" : editable.toString().trim();
        if (tableName.length() > 0) {
          // Keeping the source name is rejected with a type-specific invalid-name message, re-read
          // from the row's current tag.
          if (oldTableName.equals(tableName)) {
            TableType tableType = (TableType) tableNameView.getTag();
            if (tableType == null)
              message(tableName, R.string.database_error);
            else if (tableType.equals(TableType.TABLE))
              message(tableName, R.string.invalid_table_name);
            else if (tableType.equals(TableType.VIEW))
              message(tableName, R.string.invalid_view_name);
          }
          else {
            duplicateTable(oldTableName, tableName);
          }
        }
        else {
          // An empty name always uses the invalid table name message, even when the source is a
          // view.
          message(tableName, R.string.invalid_table_name);
        }
      }
    });

    builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
      }
    });

    show(builder);
  }

  private void handleImportTable() {
    // Opens the system picker for openable text content; the chosen URI returns under file_request
    // and goes to importFileFromOther.
    Intent intent = new Intent(Intent.ACTION_GET_CONTENT); 
    intent.addCategory(Intent.CATEGORY_OPENABLE);
    intent.setType("text/*");
    startActivityForResult(Intent.createChooser(intent, getString(R.string.select_export_file)), R.id.file_request);
  }

  private void handleNewTable() {
    final View inputBox = getLayoutInflater().inflate(R.layout.table_props1, null);
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setView(inputBox);

    CheckBox specifyPasswordView = inputBox.findViewById(R.id.table_props_specify_password);
    final EditText pass1View = inputBox.findViewById(R.id.table_props_password1);
    final TextView pass1Label = inputBox.findViewById(R.id.table_props_label1);
    final EditText pass2View = inputBox.findViewById(R.id.table_props_password2);
    final TextView pass2Label = inputBox.findViewById(R.id.table_props_label2);
    // Unticking hides the password fields and clears them, so only visible passwords are
    // submitted.
    specifyPasswordView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean specified) {
        if (specified) {
          pass1View.setVisibility(View.VISIBLE);
          pass1Label.setVisibility(View.VISIBLE);
          pass2View.setVisibility(View.VISIBLE);
          pass2Label.setVisibility(View.VISIBLE);
        }
        else {
          pass1View.setVisibility(View.GONE);
          pass1Label.setVisibility(View.GONE);
          pass2View.setVisibility(View.GONE);
          pass2Label.setVisibility(View.GONE);
          pass1View.setText(null);
          pass2View.setText(null);
        }
      }
    });

    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        Editable editable = ((EditText) inputBox.findViewById(R.id.table_props_name)).getText();
        String tableName = (editable == null) ? "" : editable.toString().trim();
        if (tableName.length() > 0) {
          CharSequence pass1 = pass1View.getText();
          CharSequence pass2 = pass2View.getText();
          pass2 = (pass2 == null) ? "" : pass2;
          String password1 = (pass1 == null) ? "" : pass1.toString();
          String password2 = pass2.toString();
          // Both password fields must match. When both are empty, the table is created with a null
          // password.
          if (password1.equals(password2)) {
            String pass = (password1.length() == 0) ? null : password1;
            createTable(tableName, pass);
          }
          else {
            message(R.string.passwords_do_not_match);
          }
        }
        else {
          message(tableName, R.string.invalid_table_name);
        }
      }
    });

    builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
      }
    });

    show(builder);
  }

  private void handleNewView() {
    // First step of the new-view flow: the task fetches the public tables, and finishCreateView1
    // shows the dialog.
    new CreateViewTask1(getApp(), this, databaseName).execute();
  }

  private void handleOpenTable(MenuItem item) {
    TextView textView = getTextView((AdapterView.AdapterContextMenuInfo) item.getMenuInfo());
    if (textView != null)
      openTable(textView.getText().toString());
  }

  private void handleRefresh() {
    // RefreshTask closes the database, and the list is reloaded only if that close succeeds.
    new RefreshTask(getApp(), this, databaseName).execute();
  }

  private void handleRenameTable(MenuItem item) {
    TextView textView = getTextView((AdapterView.AdapterContextMenuInfo) item.getMenuInfo());
    TableType tableType = null;
    if (textView != null)
      tableType = (TableType) textView.getTag();
    LayoutInflater inflater = getLayoutInflater();
    View inputBox = null;
    // Untagged rows cannot be renamed, and no dialog is shown for them.
    if (tableType == null)
      return;

    if (tableType.equals(TableType.TABLE))
      inputBox = inflater.inflate(R.layout.table_props2, null);
    else if (tableType.equals(TableType.VIEW))
      inputBox = inflater.inflate(R.layout.view_props2, null);
    else
      return;

    EditText nameView = null;
    if (tableType.equals(TableType.TABLE))
      nameView = inputBox.findViewById(R.id.table_props_name);
    else if (tableType.equals(TableType.VIEW))
      nameView = inputBox.findViewById(R.id.view_props_name);
    else
      return;

    final EditText finalNameView = nameView;
    final String oldTableName = textView.getText().toString();
    nameView.setText(oldTableName);
    // The type is captured when the dialog opens, so the empty-name message matches the kind that
    // was long-pressed.
    final TableType finalTableType = tableType;

    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setView(inputBox);
    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        Editable editable = finalNameView.getText();
        String tableName = (editable == null) ? "" : editable.toString().trim();
        // A non-empty name that equals the old one passes this check, but renameTable ignores it
        // without a message.
        if (tableName.length() > 0)
          renameTable(oldTableName, tableName);
        else if (finalTableType.equals(TableType.TABLE))
          message(tableName, R.string.invalid_table_name);
        else if (finalTableType.equals(TableType.VIEW))
          message(tableName, R.string.invalid_view_name);
      }
    });

    builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
      }
    });

    show(builder);
  }

  private void handleSearch() {
    // Opens the platform search UI; its query comes back through onNewIntent as a search intent.
    onSearchRequested();
    invalidateOptionsMenuAndUpdateProgress();
  }

  private void handleSetPageSize(MenuItem item) {
    TextView textView = getTextView((AdapterView.AdapterContextMenuInfo) item.getMenuInfo());
    if (textView != null) {
      String tableName = textView.getText().toString();
      // SetPageSizeTask1 loads the current sizes, and finishSetPageSize1 then shows the dialog.
      new SetPageSizeTask1(getApp(), this, databaseName, tableName).execute();
    }
  }

  private void handleSetPassword(MenuItem item) {
    TextView textView = getTextView((AdapterView.AdapterContextMenuInfo) item.getMenuInfo());
    if (textView != null) {
      String tableName = textView.getText().toString();
      // SetPasswordTask1 loads the table record, and finishSetPassword1 then shows the dialog.
      new SetPasswordTask1(getApp(), this, databaseName, tableName).execute();
    }
  }

  /**
   * Asks for a target table name for rows from an export file named by another activity, then
   * confirms before starting ImportRowsFromExportTask. Only a name left non-empty after trimming
   * and FileUtil.validate is accepted.
   */
  private void importFileFromExport(String exportName) {
    final View inputBox = getLayoutInflater().inflate(R.layout.table_props2, null);
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setView(inputBox);

    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        Editable editable = ((EditText) inputBox.findViewById(R.id.table_props_name)).getText();
        String tableName = (editable == null) ? "" : FileUtil.validate(editable.toString().trim());
        if (tableName.length() > 0) {
          final String finalTableName = tableName;
          final String finalExportName = exportName;
          confirm(R.string.confirm_import, getString(R.string.the_table).toLowerCase(Locale.ENGLISH), new Runnable() {
            @Override
            public void run() {
              new ImportRowsFromExportTask(getApp(), DatabaseActivity.this, databaseName, finalTableName, finalExportName).execute();
            }
          });
        }
        else {
          message(tableName, R.string.invalid_table_name);
        }
      }
    });

    builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
      }
    });

    show(builder);
  }

  /**
   * Same flow as importFileFromExport, but the source is a content URI that
   * ImportRowsFromOtherTask copies into a local export file before importing.
   */
  private void importFileFromOther(Uri uri) {
    final View inputBox = getLayoutInflater().inflate(R.layout.table_props2, null);
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setView(inputBox);

    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        Editable editable = ((EditText) inputBox.findViewById(R.id.table_props_name)).getText();
        String tableName = (editable == null) ? "" : FileUtil.validate(editable.toString().trim());
        if (tableName.length() > 0) {
          final String finalTableName = tableName;
          confirm(R.string.confirm_import, getString(R.string.the_table).toLowerCase(Locale.ENGLISH), new Runnable() {
            @Override
            public void run() {
              new ImportRowsFromOtherTask(getApp(), DatabaseActivity.this, databaseName, finalTableName, uri).execute();
            }
          });
        }
        else {
          message(tableName, R.string.invalid_table_name);
        }
      }
    });

    builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
      }
    });

    show(builder);
  }

  private void openTable(String tableName) {
    new OpenTableTask(getApp(), this, databaseName, tableName).execute();
  }

  private void renameTable(String oldTableName, String newTableName) {
    // Renaming to the same name ends here silently, without starting a task.
    if (oldTableName.equals(newTableName))
      return;

    new RenameTableTask(getApp(), this, databaseName, oldTableName, newTableName).execute();
  }

  /**
   * Task pattern used by every nested task: the constructor captures its inputs, run performs the
   * DataSource work and returns a result, and finish passes that result to the activity. Here run
   * returns createTable's boolean for finishCreateTable.
   */
  private static class CreateTableTask extends Task<Boolean, DatabaseActivity> {
    private final String databaseName;
    private final String tableName;
    private final String pass;

    public CreateTableTask(PortoDbApplication application, DatabaseActivity activity, String databaseName, String tableName, String pass) {
      super(application, activity);
      this.databaseName = databaseName;
      this.tableName = tableName;
      this.pass = pass;
    }

    @Override
    public void finish(Boolean result) {
      final DatabaseActivity activity = getActivity();
      activity.finishCreateTable(result, tableName);
    }

    @Override
    public Boolean run() {
      DataSource dataSource = getDataSource(databaseName);
      return dataSource.createTable(tableName, pass);
    }
  }

  /**
   * Fetches the public table names that the new-view dialog offers in its spinner.
   */
  private static class CreateViewTask1 extends Task<Collection<String>, DatabaseActivity> {
    private final String databaseName;

    public CreateViewTask1(PortoDbApplication application, DatabaseActivity activity, String databaseName) {
      super(application, activity);
      this.databaseName = databaseName;
    }

    @Override
    public void finish(Collection<String> result) {
      final DatabaseActivity activity = getActivity();
      activity.finishCreateView1(result);
    }

    @Override
    public Collection<String> run() {
      DataSource dataSource = getDataSource(databaseName);
      return dataSource.getPublicTables();
    }
  }

  /**
   * Creates the named view over the chosen table and reports success to finishCreateView2.
   */
  private static class CreateViewTask2 extends Task<Boolean, DatabaseActivity> {
    private final String databaseName;
    private final String viewName;
    private final String tableName;

    public CreateViewTask2(PortoDbApplication application, DatabaseActivity activity, String databaseName, String viewName, String tableName) {
      super(application, activity);
      this.databaseName = databaseName;
      this.viewName = viewName;
      this.tableName = tableName;
    }

    @Override
    public void finish(Boolean result) {
      final DatabaseActivity activity = getActivity();
      activity.finishCreateView2(result, viewName);
    }

    @Override
    public Boolean run() {
      DataSource dataSource = getDataSource(databaseName);
      return dataSource.createView(viewName, tableName);
    }
  }

  /**
   * Looks up the name's type again in run and calls deleteTable or deleteView; an unknown name
   * gives false.
   */
  private static class DeleteTableTask extends Task<Boolean, DatabaseActivity> {
    private final String databaseName;
    private final String tableName;

    public DeleteTableTask(PortoDbApplication application, DatabaseActivity activity, String databaseName, String tableName) {
      super(application, activity);
      this.databaseName = databaseName;
      this.tableName = tableName;
    }

    @Override
    public void finish(Boolean result) {
      final DatabaseActivity activity = getActivity();
      activity.finishDeleteTable(result);
    }

    @Override
    public Boolean run() {
      DataSource dataSource = getDataSource(databaseName);
      TableType tableType = dataSource.getTableType(tableName);
      if (tableType == null)
        return false;
      if (tableType == TableType.TABLE)
        return dataSource.deleteTable(tableName);
      if (tableType == TableType.VIEW)
        return dataSource.deleteView(tableName);
      return false;
    }
  }

  /**
   * Immutable values shown by finishDetails: the object kind, its row count, and its table and
   * form page sizes.
   */
  private static class Details {
    public final TableType type;
    public final int rowCount;
    public final int tablePageSize;
    public final int formPageSize;

    public Details(TableType type, int rowCount, int tablePageSize, int formPageSize) {
      this.type = type;
      this.rowCount = rowCount;
      this.tablePageSize = tablePageSize;
      this.formPageSize = formPageSize;
    }
  }

  /**
   * Builds Details for a table or a view. A record whose id is -1 is treated as not found and
   * gives null, and so does an unknown type.
   */
  private static class DetailsTask extends Task<Details, DatabaseActivity> {
    private final String databaseName;
    private final String tableName;

    public DetailsTask(PortoDbApplication application, DatabaseActivity activity, String databaseName, String tableName) {
      super(application, activity);
      this.databaseName = databaseName;
      this.tableName = tableName;
    }

    @Override
    public void finish(Details result) {
      DatabaseActivity activity = getActivity();
      activity.finishDetails(tableName, result);
    }

    @Override
    public Details run() {
      DataSource dataSource = getDataSource(databaseName);
      TableType tableType = dataSource.getTableType(tableName);
      if (tableType == null)
        return null;

      if (tableType == TableType.TABLE) {
        TableInfo table = dataSource.getTable(tableName, null);
        if (table.id == -1)
          return null;
        return new Details(tableType, dataSource.getTableRowCount(tableName), table.tablePage, table.formPage);
      }

      if (tableType == TableType.VIEW) {
        ViewInfo view = dataSource.getView(tableName);
        if (view.id == -1)
          return null;
        return new Details(tableType, dataSource.getViewRowCount(tableName), view.tablePage, view.formPage);
      }

      return null;
    }
  }

  /**
   * Collects the names to list plus, when row counts are shown, a count per name. run fills the
   * four collections, and finish hands them to finishDisplay together with the sorted name list.
   */
  private static class DisplayTask extends Task<Collection<String>, DatabaseActivity> {
    private final String databaseName;
    private final String query;
    private final boolean showTableDetails;
    private final Set<String> tables;
    private final Set<String> views;
    private final Map<String, Integer> tableSizes;
    private final Map<String, Integer> viewSizes;

    public DisplayTask(PortoDbApplication application, DatabaseActivity activity, String databaseName, String query, boolean showTableDetails) {
      super(application, activity);
      this.databaseName = databaseName;
      this.query = query;
      this.showTableDetails = showTableDetails;
      this.tables = new HashSet<String>();
      this.views = new HashSet<String>();
      this.tableSizes = new HashMap<String, Integer>();
      this.viewSizes = new HashMap<String, Integer>();
    }

    @Override
    public void finish(Collection<String> result) {
      final DatabaseActivity activity = getActivity();
      activity.finishDisplay(result, tables, views, tableSizes, viewSizes);
    }

    @Override
    public Collection<String> run() {
      DataSource dataSource = getDataSource(databaseName);
      // Without a query, every table and every view is listed, with the full row counts when
      // details are shown.
      if (query == null) {
        tables.addAll(dataSource.getAllTables());
        if (showTableDetails) {
          for (String table : tables)
            tableSizes.put(table, dataSource.getTableRowCount(table));
        }
        views.addAll(dataSource.getAllViews());
        if (showTableDetails) {
          for (String view : views)
            viewSizes.put(view, dataSource.getViewRowCount(view));
        }
      }
      else {
        // With a query, a name is kept if getMatchingTables returns it or if any of its rows
        // match. Example: "orders" matches by name with 0 matching rows and is kept with size 0,
        // while "items" does not match by name but has 3 matching rows and is kept with size 3.
        // Name matches outside getPublicTables get no count.
        Collection<String> publicTables = dataSource.getPublicTables();
        tables.addAll(dataSource.getMatchingTables(query));
        for (String table : publicTables) {
          int rowCount = dataSource.getMatchingTableRowCount(table, query);
          if (tables.contains(table) || (rowCount > 0)) {
            tables.add(table);
            if (showTableDetails)
              tableSizes.put(table, rowCount);
          }
        }
        // Views are filtered by the same rule, using the view lookups.
        Collection<String> publicViews = dataSource.getPublicViews();
        views.addAll(dataSource.getMatchingViews(query));
        for (String view : publicViews) {
          int rowCount = dataSource.getMatchingViewRowCount(view, query);
          if (views.contains(view) || (rowCount > 0)) {
            views.add(view);
            if (showTableDetails)
              viewSizes.put(view, rowCount);
          }
        }
      }
      // Tables and views are merged and sorted by name. The sets keep their own membership, which
      // finishDisplay uses to choose icons.
      List<String> tablesAndViews = new ArrayList<String>(tables.size() + views.size());
      tablesAndViews.addAll(tables);
      tablesAndViews.addAll(views);
      Collections.sort(tablesAndViews);
      return tablesAndViews;
    }
  }

  private static class DuplicateTableTask extends Task<Boolean, DatabaseActivity> {
    private final String databaseName;
    private final String oldTableName;
    private final String newTableName;
    /**
     * Written in run and read in finish, so the failure message can name the right kind.
     */
    private TableType tableType = null;

    public DuplicateTableTask(PortoDbApplication application, DatabaseActivity activity, String databaseName, String oldTableName, String newTableName) {
      super(application, activity);
      this.databaseName = databaseName;
      this.oldTableName = oldTableName;
      this.newTableName = newTableName;
    }

    @Override
    public void finish(Boolean result) {
      final DatabaseActivity activity = getActivity();
      activity.finishDuplicate(result, newTableName, tableType);
    }

    @Override
    public Boolean run() {
      DataSource dataSource = getDataSource(databaseName);
      // The type of the source name decides between duplicateTable and duplicateView.
      tableType = dataSource.getTableType(oldTableName);
      if (tableType == null)
        return false;
      if (tableType == TableType.TABLE)
        return dataSource.duplicateTable(oldTableName, newTableName);
      if (tableType == TableType.VIEW)
        return dataSource.duplicateView(oldTableName, newTableName);
      return false;
    }
  }

  private static class ImportRowsFromExportTask extends Task<Integer, DatabaseActivity> {
    private final String databaseName;
    private final String tableName;
    private final String exportName;

    public ImportRowsFromExportTask(PortoDbApplication application, DatabaseActivity activity, String databaseName, String tableName, String exportName) {
      super(application, activity);
      this.databaseName = databaseName;
      this.tableName = tableName;
      this.exportName = exportName;
    }

    @Override
    public void finish(Integer result) {
      DatabaseActivity activity = getActivity();
      activity.finishImport(result);
    }

    @Override
    public Integer run() {
      DataSource dataSource = getDataSource(databaseName);
      // The export name is used as a file path. The result count, or -1, goes to finishImport.
      return dataSource.importRows(tableName, new File(exportName), null, true);
    }
  }

  /**
   * Copies the picked content into the application's export file in 16 KB chunks, then imports
   * from that file. Any exception returns -1. If the activity is gone, run returns null.
   */
  private static class ImportRowsFromOtherTask extends Task<Integer, DatabaseActivity> {
    private final String databaseName;
    private final String tableName;
    private final Uri uri;

    public ImportRowsFromOtherTask(PortoDbApplication application, DatabaseActivity activity, String databaseName, String tableName, Uri uri) {
      super(application, activity);
      this.databaseName = databaseName;
      this.tableName = tableName;
      this.uri = uri;
    }

    @Override
    public void finish(Integer result) {
      final DatabaseActivity activity = getActivity();
      activity.finishImport(result);
    }

    @Override
    public Integer run() {
      final DatabaseActivity activity = getActivity();
      if (activity == null)
        return null;
      InputStream input = null;
      OutputStream output = null;
      File exportFile = null;
      try {
        input = activity.getContentResolver().openInputStream(uri);
        exportFile = getApp().getExportFile();
        output = new FileOutputStream(exportFile);
        byte[] buffer = new byte[16 * 1024];
        int length;
        while ((length = input.read(buffer)) != -1)
          output.write(buffer, 0, length);
        // The streams are closed before the import so the file is complete on disk. The finally
        // block closes them again and ignores any error.
        output.close();
        input.close();
        DataSource dataSource = getDataSource(databaseName);
        return dataSource.importRows(tableName, exportFile, null, true);
      } catch (Exception e) {
      } finally {
        if (output != null)
          try {
            output.close();
          } catch (Exception e) {
          }
        if (input != null)
          try {
            input.close();
          } catch (Exception e) {
          }
      }
      // Reached only after an exception; -1 reports the import failure.
      return -1;
    }
  }

  /**
   * Finds the object's kind and stored view type. Success requires both, and they then choose the
   * activity in finishOpenTable.
   */
  private static class OpenTableTask extends Task<Boolean, DatabaseActivity> {
    private final String databaseName;
    private final String tableName;
    /**
     * Both fields stay null when the name is unknown, which makes run return false.
     */
    private TableType tableType = null;
    private ViewType viewType = null;

    public OpenTableTask(PortoDbApplication application, DatabaseActivity activity, String databaseName, String tableName) {
      super(application, activity);
      this.databaseName = databaseName;
      this.tableName = tableName;
    }

    @Override
    public void finish(Boolean result) {
      final DatabaseActivity activity = getActivity();
      activity.finishOpenTable(result, tableType, viewType, tableName);
    }

    @Override
    public Boolean run() {
      DataSource dataSource = getDataSource(databaseName);
      tableType = dataSource.getTableType(tableName);
      if (tableType != null) {
        if (tableType == TableType.TABLE) {
          viewType = dataSource.getTableViewType(tableName);
        }
        else if (tableType == TableType.VIEW) {
          viewType = dataSource.getViewViewType(tableName);
        }
      }
      return (tableType != null) && (viewType != null);
    }
  }

  private static class RefreshTask extends Task<Boolean, DatabaseActivity> {
    private final String databaseName;

    public RefreshTask(PortoDbApplication application, DatabaseActivity activity, String databaseName) {
      super(application, activity);
      this.databaseName = databaseName;
    }

    @Override
    public void finish(Boolean result) {
      final DatabaseActivity activity = getActivity();
      activity.finishRefresh(result);
    }

    @Override
    public Boolean run() {
      // Closes the named database through the application object; its boolean decides whether
      // finishRefresh reloads.
      return getApp().close(databaseName);
    }
  }

  private static class RenameTableTask extends Task<Boolean, DatabaseActivity> {
    private final String databaseName;
    private final String oldTableName;
    private final String newTableName;
    /**
     * Written in run and read in finish, so that a failed rename is reported as an invalid table
     * name or view name.
     */
    private TableType tableType = null;

    public RenameTableTask(PortoDbApplication application, DatabaseActivity activity, String databaseName, String oldTableName, String newTableName) {
      super(application, activity);
      this.databaseName = databaseName;
      this.oldTableName = oldTableName;
      this.newTableName = newTableName;
    }

    @Override
    public void finish(Boolean result) {
      final DatabaseActivity activity = getActivity();
      activity.finishRenameTable(result, newTableName, tableType);
    }

    @Override
    public Boolean run() {
      DataSource dataSource = getDataSource(databaseName);
      tableType = dataSource.getTableType(oldTableName);
      if (tableType == null)
        return false;
      if (tableType == TableType.TABLE)
        return dataSource.renameTable(oldTableName, newTableName);
      if (tableType == TableType.VIEW)
        return dataSource.renameView(oldTableName, newTableName);
      return false;
    }
  }

  /**
   * Loads the table or view record, whose tablePage and formPage pre-fill the page-size dialog. A
   * null result shows no dialog and no message.
   */
  private static class SetPageSizeTask1 extends Task<BaseTableInfo, DatabaseActivity> {
    private final String databaseName;
    private final String tableName;

    public SetPageSizeTask1(PortoDbApplication application, DatabaseActivity activity, String databaseName, String tableName) {
      super(application, activity);
      this.databaseName = databaseName;
      this.tableName = tableName;
    }

    @Override
    public void finish(BaseTableInfo result) {
      if (result != null) {
        DatabaseActivity activity = getActivity();
        activity.finishSetPageSize1(tableName, result.tablePage, result.formPage);
      }
    }

    @Override
    public BaseTableInfo run() {
      DataSource dataSource = getDataSource(databaseName);
      TableType tableType = dataSource.getTableType(tableName);
      if (tableType == null)
        return null;

      if (tableType == TableType.TABLE)
        return dataSource.getTable(tableName, null);

      if (tableType == TableType.VIEW)
        return dataSource.getView(tableName);

      return null;
    }
  }

  /**
   * Stores the two sizes, which may be -1 from unparsable input, on the table or the view,
   * depending on the current type of the name.
   */
  private static class SetPageSizeTask2 extends Task<Boolean, DatabaseActivity> {
    private final String databaseName;
    private final String tableName;
    private final int tablePage;
    private final int formPage;

    public SetPageSizeTask2(PortoDbApplication application, DatabaseActivity activity, String databaseName, String tableName, int tablePage, int formPage) {
      super(application, activity);
      this.databaseName = databaseName;
      this.tableName = tableName;
      this.tablePage = tablePage;
      this.formPage = formPage;
    }

    @Override
    public void finish(Boolean result) {
      final DatabaseActivity activity = getActivity();
      activity.finishSetPageSize2(result);
    }

    @Override
    public Boolean run() {
      DataSource dataSource = getDataSource(databaseName);
      TableType tableType = dataSource.getTableType(tableName);
      if (tableType == null)
        return false;
      if (tableType == TableType.TABLE)
        return dataSource.setTablePageSizes(tableName, tablePage, formPage);
      if (tableType == TableType.VIEW)
        return dataSource.setViewPageSizes(tableName, tablePage, formPage);
      return false;
    }
  }

  /**
   * Only real tables yield a record. Views and unknown names yield null, which finishSetPassword1
   * ignores.
   */
  private static class SetPasswordTask1 extends Task<TableInfo, DatabaseActivity> {
    private final String databaseName;
    private final String tableName;

    public SetPasswordTask1(PortoDbApplication application, DatabaseActivity activity, String databaseName, String tableName) {
      super(application, activity);
      this.databaseName = databaseName;
      this.tableName = tableName;
    }

    @Override
    public void finish(TableInfo result) {
      final DatabaseActivity activity = getActivity();
      activity.finishSetPassword1(result);
    }

    @Override
    public TableInfo run() {
      DataSource dataSource = getDataSource(databaseName);
      TableType tableType = dataSource.getTableType(tableName);
      if (tableType == null)
        return null;

      if (tableType == TableType.TABLE)
        return dataSource.getTable(tableName, null);
      else if (tableType == TableType.VIEW)
        return null;

      return null;
    }
  }

  private static class SetPasswordTask2 extends Task<Boolean, DatabaseActivity> {
    private final String databaseName;
    private final String tableName;
    private final String oldPass;
    private final String newPass;

    public SetPasswordTask2(PortoDbApplication application, DatabaseActivity activity, String databaseName, String tableName, String oldPass, String newPass) {
      super(application, activity);
      this.databaseName = databaseName;
      this.tableName = tableName;
      this.oldPass = oldPass;
      this.newPass = newPass;
    }

    @Override
    public void finish(Boolean result) {
      final DatabaseActivity activity = getActivity();
      // newPass being null tells finishSetPassword2 to report a cleared password instead of a new
      // one.
      activity.finishSetPassword2(tableName, result, newPass == null);
    }

    @Override
    public Boolean run() {
      DataSource dataSource = getDataSource(databaseName);
      TableInfo table = dataSource.getTable(tableName, oldPass);
      // The table record is loaded with the old password and must pass upgradeTable before
      // setPassword runs; a false upgrade stops with failure.
      if (!dataSource.upgradeTable(table, oldPass))
        return false;
      return dataSource.setPassword(tableName, oldPass, newPass);
    }
  }
}
