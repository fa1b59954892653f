/*
 * Lists the public tables of a database as the first step of choosing a related column. initialize
 * reads the database, table, column and view type from the launching intent. display runs
 * DisplayTask, whose run fetches the public table names and whose finish passes them to
 * finishDisplay. Tapping a table calls open, which starts RelatedColumnSelectionActivity with
 * request code R.id.related_column_request. onActivityResult matches that code, passes the child's
 * OK result on as this dialog's own result, and closes.
 */
package com.allefen.portodb.activity;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.allefen.portodb.PortoDbApplication;
import com.allefen.portodb.R;
import com.allefen.portodb.db.DataSource;
import com.allefen.portodb.db.ViewType;
import com.allefen.portodb.util.Task;

import java.util.Collection;

public class RelatedTableSelectionActivity extends BaseDialogActivity {
	
	/**
	 * Holds the database name given at construction; run asks its data source for the public table
	 * names, and finish passes them to finishDisplay.
	 */
	private static class DisplayTask extends Task<Collection<String>, RelatedTableSelectionActivity> {
		
		private final String databaseName;
		
		public DisplayTask(PortoDbApplication app, RelatedTableSelectionActivity activity, String databaseName) {
			super(app, activity);
			this.databaseName = databaseName;
		}
		
		@Override
		public void finish(Collection<String> tableNames) {
			getActivity().finishDisplay(tableNames);
		}
		
		@Override
		public Collection<String> run() {
			DataSource dataSource = getDataSource(databaseName);
			return dataSource.getPublicTables();
		}
	}
	
	private String databaseName;
	private String tableName;
	private String columnName;
	private ViewType viewType;
	
	private ListView tablesView;
	private TextView noTablesView;
	
	public RelatedTableSelectionActivity() {
		databaseName = null;
		tableName = null;
		columnName = null;
		viewType = null;
		tablesView = null;
		noTablesView = null;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only an OK answer to the related column request is passed on; a cancel or any other
		// request code leaves this dialog open for another choice.
		if (requestCode == R.id.related_column_request && resultCode == Activity.RESULT_OK) {
			// Copies the same five extras the column dialog returns into a fresh intent, so the
			// caller gets the same keys as if it had launched that dialog itself; the view type is
			// not included.
			Intent intent = new Intent();
			intent.putExtra(ActivityAttribute.DATABASE_NAME.value(), data.getStringExtra(ActivityAttribute.DATABASE_NAME.value()));
			intent.putExtra(ActivityAttribute.TABLE_NAME.value(), data.getStringExtra(ActivityAttribute.TABLE_NAME.value()));
			intent.putExtra(ActivityAttribute.COLUMN_NAME.value(), data.getStringExtra(ActivityAttribute.COLUMN_NAME.value()));
			intent.putExtra(ActivityAttribute.RELATED_TABLE_NAME.value(), data.getStringExtra(ActivityAttribute.RELATED_TABLE_NAME.value()));
			intent.putExtra(ActivityAttribute.RELATED_COLUMN_NAME.value(), data.getStringExtra(ActivityAttribute.RELATED_COLUMN_NAME.value()));
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	}
	
	@Override
	protected void display(boolean async) {
		// The async flag is not consulted; each call executes a new task.
		new RelatedTableSelectionActivity.DisplayTask(getApp(), this, databaseName).execute();
	}
	
	@Override
	protected String[] getIds() {
		// The only id is the database name, read directly from the intent rather than from the
		// field.
		Intent intent = getIntent();
		String databaseName = intent.getStringExtra(ActivityAttribute.DATABASE_NAME.value());
		return new String[] { databaseName };
	}
	
	@Override
	protected String getTitleText() {
		String title;
		// A TABLE view uses the related-table wording; any other view type uses the related-form
		// wording.
		if (viewType.equals(ViewType.TABLE)) {
			title = getString(R.string.select_related_table);
		} else {
			title = getString(R.string.select_related_form);
		}
		return title;
	}
	
	@Override
	protected void initialize() {
		super.initialize();
		setContentView(R.layout.database2, R.id.database_root);
		tablesView = findViewById(R.id.database_table_list);
		tablesView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				// A tap on a row without the name view is ignored.
				TextView itemNameView = view.findViewById(R.id.table_item_name);
				if (itemNameView != null) {
					String tableName = itemNameView.getText().toString();
					open(tableName);
				}
			}
		});
		noTablesView = findViewById(R.id.database_no_tables);
		
		//extract data
		Intent intent = getIntent();
		databaseName = intent.getStringExtra(ActivityAttribute.DATABASE_NAME.value());
		tableName = intent.getStringExtra(ActivityAttribute.TABLE_NAME.value());
		columnName = intent.getStringExtra(ActivityAttribute.COLUMN_NAME.value());
		viewType = (ViewType) intent.getSerializableExtra(ActivityAttribute.VIEW_TYPE.value());
	}
	
	private void finishDisplay(Collection<String> tableNames) {
		// An empty collection shows the notice, but an empty adapter is still set so the list is
		// cleared.
		if (tableNames.isEmpty()) {
			noTablesView.setVisibility(View.VISIBLE);
		} else {
			noTablesView.setVisibility(View.GONE);
		}
		ArrayAdapter<String> tablesAdapter = new ArrayAdapter<String>(this, R.layout.table_item3, R.id.table_item_name, tableNames.toArray(new String[tableNames.size()]));
		tablesView.setAdapter(tablesAdapter);
	}
	
	private void open(String relatedTableName) {
		// Passes the whole context on, plus the chosen table and the view type, which the next
		// dialog uses for its title.
		Intent intent = new Intent(this, RelatedColumnSelectionActivity.class);
		intent.putExtra(ActivityAttribute.DATABASE_NAME.value(), databaseName);
		intent.putExtra(ActivityAttribute.TABLE_NAME.value(), tableName);
		intent.putExtra(ActivityAttribute.COLUMN_NAME.value(), columnName);
		intent.putExtra(ActivityAttribute.RELATED_TABLE_NAME.value(), relatedTableName);
		intent.putExtra(ActivityAttribute.VIEW_TYPE.value(), viewType);
		// This request code must match the one checked in onActivityResult, or the chosen column
		// is never passed on.
		startActivityForResult(intent, R.id.related_column_request);
	}
}
