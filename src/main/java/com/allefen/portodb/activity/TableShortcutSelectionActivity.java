/*
 * Lets the user pick a table or view of a database and how to open it, then returns the choice.
 * DisplayTask's run collects every table and view name into two sets and returns one sorted list
 * of both. Its finish passes the list and sets to finishDisplay, whose adapter tags each row's
 * name view with TableType.TABLE or VIEW. A tap or long press opens a context menu offering a
 * table view or a form view. Choosing one sends back the database name, row name, row tag and the
 * matching ViewType, then closes the dialog.
 */
package com.allefen.portodb.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.allefen.portodb.PortoDbApplication;
import com.allefen.portodb.R;
import com.allefen.portodb.db.DataSource;
import com.allefen.portodb.db.TableType;
import com.allefen.portodb.db.ViewType;
import com.allefen.portodb.util.Task;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class TableShortcutSelectionActivity extends BaseDialogActivity {
	
	private static class DisplayTask extends Task<Collection<String>, TableShortcutSelectionActivity> {
		
		private final String databaseName;
		/**
		 * Owned by this task: filled in run, then passed by finish to the adapter, which tags rows
		 * by membership.
		 */
		private final Set<String> tables;
		private final Set<String> views;
		
		public DisplayTask(PortoDbApplication app, TableShortcutSelectionActivity activity, String databaseName) {
			super(app, activity);
			this.databaseName = databaseName;
			tables = new HashSet<String>();
			views = new HashSet<String>();
		}
		
		@Override
		public void finish(Collection<String> tableNames) {
			getActivity().finishDisplay(tableNames, tables, views);
		}
		
		@Override
		public Collection<String> run() {
			DataSource dataSource = getDataSource(databaseName);
			
			tables.addAll(dataSource.getAllTables());
			views.addAll(dataSource.getAllViews());
			
			// Both sets are merged and sorted by String.compareTo, so upper case comes before
			// lower case: tables {b} and views {A} give [A, b]. A name in both sets appears twice.
			List<String> tableNames = new ArrayList<String>(tables.size() + views.size());
			tableNames.addAll(tables);
			tableNames.addAll(views);
			Collections.sort(tableNames);
			
			return tableNames;
		}
	}
	
	private String databaseName;
	
	private ListView tablesView;
	private TextView noTablesView;
	/**
	 * These items are rebuilt each time the context menu is created, and onContextItemSelected
	 * compares against the latest pair.
	 */
	private MenuItem tableViewMenuItem;
	private MenuItem formViewMenuItem;
	
	public TableShortcutSelectionActivity() {
		databaseName = null;
		tablesView = null;
		noTablesView = null;
		tableViewMenuItem = null;
		formViewMenuItem = null;
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		super.onContextItemSelected(menuItem);
		if (menuItem.equals(tableViewMenuItem)) {
			// The menu info points at the row the menu was opened for; its name view carries the
			// text and the TableType tag.
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo();
			TextView titleView = getTextView(info);
			if (titleView != null) {
				String tableName = titleView.getText().toString();
				Intent intent = new Intent();
				intent.putExtra(ActivityAttribute.DATABASE_NAME.value(), databaseName);
				intent.putExtra(ActivityAttribute.TABLE_NAME.value(), tableName);
				// The tag is the one getView set when the row was bound.
				intent.putExtra(ActivityAttribute.TABLE_TYPE.value(), (TableType) titleView.getTag());
				intent.putExtra(ActivityAttribute.VIEW_TYPE.value(), ViewType.TABLE);
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		} else if (menuItem.equals(formViewMenuItem)) {
			AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuItem.getMenuInfo();
			TextView titleView = getTextView(info);
			if (titleView != null) {
				String tableName = titleView.getText().toString();
				Intent intent = new Intent();
				intent.putExtra(ActivityAttribute.DATABASE_NAME.value(), databaseName);
				intent.putExtra(ActivityAttribute.TABLE_NAME.value(), tableName);
				intent.putExtra(ActivityAttribute.TABLE_TYPE.value(), (TableType) titleView.getTag());
				intent.putExtra(ActivityAttribute.VIEW_TYPE.value(), ViewType.FORM);
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		}
		// Returns false whether or not an item was handled.
		return false;
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, view, menuInfo);
		// Only the table list gets the header and the two choices.
		if (view.equals(tablesView)) {
			setMenuHeaderTitle(menu, R.string.select_view);
			tableViewMenuItem = menu.add(R.string.table_view);
			formViewMenuItem = menu.add(R.string.form_view);
		}
	}
	
	@Override
	protected void display(boolean async) {
		new TableShortcutSelectionActivity.DisplayTask(getApp(), this, databaseName).execute();
	}
	
	@Override
	protected String[] getIds() {
		Intent intent = getIntent();
		String databaseName = intent.getStringExtra(ActivityAttribute.DATABASE_NAME.value());
		return new String[] { databaseName };
	}
	
	@Override
	protected String getTitleText() {
		return getString(R.string.select_table);
	}
	
	@Override
	protected void initialize() {
		super.initialize();
		setContentView(R.layout.database2, R.id.database_root);
		tablesView = findViewById(R.id.database_table_list);
		tablesView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				// Turns a plain tap into the same context menu a long press shows; it is queued
				// with post rather than opened inside the click callback.
				post(new Runnable() {
					
					@Override
					public void run() {
						openContextMenu(view);
					}
				});
			}
		});
		// Registering the list is what lets both the long press and openContextMenu show this
		// menu.
		registerForContextMenu(tablesView);
		noTablesView = findViewById(R.id.database_no_tables);
		databaseName = getIntent().getStringExtra(ActivityAttribute.DATABASE_NAME.value());
	}
	
	private void finishDisplay(Collection<String> tableNames, final Set<String> tables, final Set<String> views) {
		if (tableNames.isEmpty()) {
			noTablesView.setVisibility(View.VISIBLE);
		} else {
			noTablesView.setVisibility(View.GONE);
		}
		// An empty adapter is still set so a reload clears old rows.
		ArrayAdapter<String> tablesAdapter = new ArrayAdapter<String>(this, R.layout.table_item3, R.id.table_item_name, tableNames.toArray(new String[tableNames.size()])) {
			
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// The name is read after super.getView binds the text. Tables are checked first,
				// so a name found in both sets is tagged TABLE.
				View view = super.getView(position, convertView, parent);
				TextView itemNameView = view.findViewById(R.id.table_item_name);
				if (itemNameView != null) {
					String tableName = itemNameView.getText().toString();
					if (tables.contains(tableName)) {
						itemNameView.setTag(TableType.TABLE);
					} else if (views.contains(tableName)) {
						itemNameView.setTag(TableType.VIEW);
					}
				}
				return view;
			}
		};
		tablesView.setAdapter(tablesAdapter);
	}
	
	private TextView getTextView(AdapterView.AdapterContextMenuInfo menuInfo) {
		// A missing menu info or target view gives null, and callers then do nothing.
		if (menuInfo == null) {
			return null;
		}
		ViewGroup viewGroup = (ViewGroup) menuInfo.targetView;
		if (viewGroup != null) {
			return viewGroup.findViewById(R.id.table_item_name);
		} else {
			return null;
		}
	}
}
