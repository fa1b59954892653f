/*
 * Shows the columns of one related table in a dialog and returns the one the user picks.
 * initialize reads the database, table, column, related table and view type from the launching
 * intent and wires up the list. display starts DisplayTask, whose run loads the related table's
 * schema and whose finish hands it to finishDisplay to fill the list. A tap puts the five names,
 * with the chosen column last, into a result intent and closes the dialog. getTitleText reads
 * viewType, so it relies on initialize having set it first.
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
import com.allefen.portodb.db.ColumnInfo;
import com.allefen.portodb.db.DataSource;
import com.allefen.portodb.db.DataType;
import com.allefen.portodb.db.TableInfo;
import com.allefen.portodb.db.ViewType;
import com.allefen.portodb.util.Task;

import java.util.ArrayList;
import java.util.List;

public class RelatedColumnSelectionActivity extends BaseDialogActivity {
	
	/**
	 * Captures the database and related table names when it is created. run fetches that table's
	 * schema, and finish forwards the schema and database name to finishDisplay.
	 */
	private static class DisplayTask extends Task<TableInfo, RelatedColumnSelectionActivity> {
		
		private final String databaseName;
		private final String relatedTableName;
		
		public DisplayTask(PortoDbApplication app, RelatedColumnSelectionActivity activity, String databaseName, String relatedTableName) {
			super(app, activity);
			this.databaseName = databaseName;
			this.relatedTableName = relatedTableName;
		}
		
		@Override
		public void finish(TableInfo schema) {
			getActivity().finishDisplay(schema, databaseName);
		}
		
		@Override
		public TableInfo run() {
			DataSource dataSource = getDataSource(databaseName);
			return dataSource.getTable(relatedTableName, null);
		}
	}
	
	/**
	 * Filled from the launching intent in initialize. Of these, only databaseName and
	 * relatedTableName drive the query; tableName and columnName are only echoed back in the
	 * result.
	 */
	private String databaseName;
	private String tableName;
	private String columnName;
	private String relatedTableName;
	private ViewType viewType;
	
	private ListView columnsView;
	private TextView noColumnsView;
	
	public RelatedColumnSelectionActivity() {
		databaseName = null;
		tableName = null;
		columnName = null;
		relatedTableName = null;
		viewType = null;
		columnsView = null;
		noColumnsView = null;
	}
	
	@Override
	protected void display(boolean async) {
		// The async flag is not consulted; every call creates and executes a fresh task for the
		// current names.
		new RelatedColumnSelectionActivity.DisplayTask(getApp(), this, databaseName, relatedTableName).execute();
	}
	
	@Override
	protected String[] getIds() {
		// Reads the extras straight from the intent rather than from the fields, so the ids,
		// database name then related table name, are available even before initialize has stored
		// them.
		Intent intent = getIntent();
		String databaseName = intent.getStringExtra(ActivityAttribute.DATABASE_NAME.value());
		String relatedTableName = intent.getStringExtra(ActivityAttribute.RELATED_TABLE_NAME.value());
		String[] ids = new String[] {
			databaseName, relatedTableName 
	        };
		return ids;
	}
	
	@Override
	protected String getTitleText() {
		String title;
		// A TABLE view asks for a related column; any other view type uses the field wording.
		if (viewType.equals(ViewType.TABLE)) {
			title = getString(R.string.select_related_column);
		} else {
			title = getString(R.string.select_related_field);
		}
		return title;
	}
	
	@Override
	protected void initialize() {
		super.initialize();
		setContentView(R.layout.table, R.id.table_root);
		columnsView = findViewById(R.id.table_column_list);
		columnsView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				// Only the tapped row's name text is used; a row without that view is ignored and
				// the dialog stays open.
				TextView itemNameView = view.findViewById(R.id.column_item_name);
				if (itemNameView != null) {
					String relatedColumnName = itemNameView.getText().toString();
					// Every incoming context name is copied back next to the chosen column, so the
					// caller can tell which source column the relationship belongs to.
					Intent intent = new Intent();
					intent.putExtra(ActivityAttribute.DATABASE_NAME.value(), databaseName);
					intent.putExtra(ActivityAttribute.TABLE_NAME.value(), tableName);
					intent.putExtra(ActivityAttribute.COLUMN_NAME.value(), columnName);
					intent.putExtra(ActivityAttribute.RELATED_TABLE_NAME.value(), relatedTableName);
					intent.putExtra(ActivityAttribute.RELATED_COLUMN_NAME.value(), relatedColumnName);
					setResult(Activity.RESULT_OK, intent);
					finish();
				}
			}
		});
		noColumnsView = findViewById(R.id.table_no_columns);
		
		//extract data
		Intent intent = getIntent();
		databaseName = intent.getStringExtra(ActivityAttribute.DATABASE_NAME.value());
		tableName = intent.getStringExtra(ActivityAttribute.TABLE_NAME.value());
		columnName = intent.getStringExtra(ActivityAttribute.COLUMN_NAME.value());
		relatedTableName = intent.getStringExtra(ActivityAttribute.RELATED_TABLE_NAME.value());
		viewType = (ViewType) intent.getSerializableExtra(ActivityAttribute.VIEW_TYPE.value());
	}
	
	private void finishDisplay(TableInfo schema, String databaseName) {
		// Sized for every column even though relationship columns are skipped; the names keep the
		// order of the schema's column map.
		List<String> columnNames = new ArrayList<String>(schema.columns.size());
		for (ColumnInfo column : schema.columns.values()) {
			if (column.type != DataType.RELATIONSHIP) {
				columnNames.add(column.name);
			}
		}
		// Emptiness is judged after RELATIONSHIP columns are dropped, so a table holding only
		// relationship columns shows the notice.
		if (columnNames.isEmpty()) {
			noColumnsView.setVisibility(View.VISIBLE);
		} else {
			noColumnsView.setVisibility(View.GONE);
		}
		// The adapter is replaced on every display, so a reload never leaves stale names. For
		// example, a schema with three columns of which one is RELATIONSHIP shows two names and
		// hides the notice.
		ArrayAdapter<String> columnsAdapter = new ArrayAdapter<String>(this, R.layout.column_item, R.id.column_item_name, columnNames.toArray(new String[columnNames.size()]));
		columnsView.setAdapter(columnsAdapter);
	}
}
