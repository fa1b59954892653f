/*
 * Lets the user pick a destination table or form for copying or moving rows, then hands the choice
 * back to the caller. initialize reads the source database, table, row id, query, selection, move
 * flag and view type from the launching intent. display runs DisplayTask to fetch candidate
 * targets, which finishDisplay puts in the list. A tap runs ValidateTask, whose field match map
 * reaches finishValidate; it rejects the target, asks for a plain confirmation, or shows a dialog
 * of matching and mismatching fields. acceptTable then returns the original extras plus the target
 * and a create flag with RESULT_OK.
 */
package com.allefen.portodb.activity;

import static com.allefen.portodb.activity.ActivityAttribute.*;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.allefen.portodb.PortoDbApplication;
import com.allefen.portodb.R;
import com.allefen.portodb.db.ViewType;
import com.allefen.portodb.util.Task;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;

public class TargetTableSelectionActivity extends BaseDialogActivity {

	private String databaseName = null;
	private String tableName = null;
	/**
	 * -1 means no single row was given; finishValidate then words its prompts for several or all
	 * rows instead of one.
	 */
	private int rowId = -1;
	/**
	 * Used only for validation; acceptTable does not put it in the result.
	 */
	private String pass = null;
	private String query = null;
	/**
	 * When both this and query are null, the prompts speak of all rows or records.
	 */
	private ArrayList<Integer> selected = null;
	private boolean move = false;
	/**
	 * Picks table or form wording, the dialog layout and the checkbox id in finishValidate.
	 */
	private ViewType viewType = null;
	
	private ListView tablesView = null;
	private TextView noTablesView = null;
	
	@Override
	protected void display(boolean initial) {
		// Each call starts a fresh lookup; the result comes back through finishDisplay.
		new DisplayTask(getApp(), this, databaseName, tableName, move).execute();
	}

	@Override
	protected String[] getIds() {
		return new String[] {getIntent().getStringExtra(DATABASE_NAME.value())};
	}

	@Override
	protected String getTitleText() {
		return getString(viewType.equals(ViewType.TABLE) ? R.string.select_target_table : R.string.select_target_form);
	}

	@Override
	protected void initialize() {
		super.initialize();
		
		setContentView(R.layout.database2, R.id.database_root);

	    tablesView = findViewById(R.id.database_table_list);
		tablesView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Reads the name from the same view id the ArrayAdapter in finishDisplay fills; a
				// row without that view ignores the tap.
				TextView tv = view.findViewById(R.id.table_item_name);
				if (tv != null) {
					String targetTableName = tv.getText().toString();
					validateTable(targetTableName);
				}
			}
		});
		noTablesView = findViewById(R.id.database_no_tables);
		
		Intent intent = getIntent();
		// These extras are the state that acceptTable later copies into the result.
		databaseName = intent.getStringExtra(DATABASE_NAME.value());
		tableName = intent.getStringExtra(TABLE_NAME.value());
		rowId = intent.getIntExtra(ROW_ID.value(), -1);
		pass = intent.getStringExtra(PASS.value());
		// The query is stored after cleanString, and whether it ends up null later picks the "all"
		// or "the" wording.
		query = cleanString(intent.getStringExtra(QUERY.value()));
		selected = intent.getIntegerArrayListExtra(SELECTED.value());
		move = intent.getBooleanExtra(MOVE.value(), false);
		viewType = (ViewType)intent.getSerializableExtra(VIEW_TYPE.value()); 
	}

	/**
	 * Builds the reply from the source database, chosen target, row id, query, selection, create
	 * and move flags; the password and source table name are not included, and finish closes the
	 * activity.
	 */
	private void acceptTable(String targetTableName, boolean create) {
		Intent data = new Intent();
		data.putExtra(DATABASE_NAME.value(), databaseName);
		data.putExtra(TABLE_NAME.value(), targetTableName);
		data.putExtra(ROW_ID.value(), rowId);
		data.putExtra(QUERY.value(), query);
		data.putIntegerArrayListExtra(SELECTED.value(), selected);
		data.putExtra(CREATE.value(), create);
		data.putExtra(MOVE.value(), move);
		setResult(RESULT_OK, data);
		finish();
	}

	/**
	 * A new adapter is set even for an empty collection, so any earlier list is replaced while the
	 * empty message shows.
	 */
	private void finishDisplay(Collection<String> tables) {
		if (tables.isEmpty())
			noTablesView.setVisibility(View.VISIBLE);
		else
			noTablesView.setVisibility(View.GONE);
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				R.layout.table_item3, R.id.table_item_name,
				tables.toArray(new String[tables.size()]));
		tablesView.setAdapter(adapter);
	}

	/**
	 * Each map entry says whether a field matches the target; a null map means the pair was
	 * rejected outright.
	 */
	private void finishValidate(final String targetTableName, Map<String, Boolean> mismatch) {
		if (mismatch == null)
			message(viewType.equals(ViewType.TABLE) ? R.string.tables_do_not_match : R.string.forms_do_not_match);
		else {
			Collection<String> match = new ArrayList<String>(mismatch.size());
			Collection<String> noMatch = new ArrayList<String>(mismatch.size());
			
			for (Entry<String, Boolean> fieldMatch: mismatch.entrySet()) {
				String fieldName = fieldMatch.getKey();
				Boolean matches = fieldMatch.getValue();
				// A null Boolean counts as a mismatch, just like false.
				if (matches != null && matches)
					match.add(fieldName);
				else
					noMatch.add(fieldName);
			}
			
			// All matching goes straight to a confirmation without creating anything, and an empty
			// map counts as all matching; e.g. {a=true, b=false} reaches the dialog, while
			// {a=false} gets the rejection message.
			if (noMatch.isEmpty())
				confirm(move ? R.string.confirm_move : R.string.confirm_copy,
						getString(viewType.equals(ViewType.TABLE) ?
								(rowId != -1 ? R.string.the_row :
									(query == null && selected == null ? R.string.all_rows : R.string.the_rows)) :
								(rowId != -1 ? R.string.the_record :
									(query == null && selected == null ? R.string.all_records : R.string.the_records)))
						.toLowerCase(Locale.ENGLISH),
						new Runnable() {
							@Override
							public void run() {
								// Nothing is missing in the target, so no columns are created.
								acceptTable(targetTableName, false);
							}
						}, true);
			else if (match.isEmpty())
				message(viewType.equals(ViewType.TABLE) ? R.string.tables_do_not_match : R.string.forms_do_not_match);
			else {
				// move1 serves tables and move2 forms; the checkbox read on accept differs to
				// match.
				final View moveView = getLayoutInflater().inflate(viewType.equals(ViewType.TABLE) ? R.layout.move1 : R.layout.move2, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setView(moveView);
	
				if (match.isEmpty())
					moveView.findViewById(R.id.move_match).setVisibility(View.GONE);
				else {
					// Joins names with ", ", so [a, b] becomes "a, b".
					StringBuilder sb = new StringBuilder();
					boolean first = true;
					for (String name: match) {
						if (first)
							first = false;
						else
							sb.append(", ");
						sb.append(name);
					}
					((TextView)moveView.findViewById(R.id.move_match_info)).setText(sb);
				}
				if (noMatch.isEmpty())
					moveView.findViewById(R.id.move_mismatch).setVisibility(View.GONE);
				else {
					StringBuilder sb = new StringBuilder();
					boolean first = true;
					for (String name: noMatch) {
						if (first)
							first = false;
						else
							sb.append(", ");
						sb.append(name);
					}
					((TextView)moveView.findViewById(R.id.move_mismatch_info)).setText(sb);
				}
				
				// The label is "Move" or "Copy", a space, and the same noun phrase as in the plain
				// confirmation.
				builder.setPositiveButton((move ? getString(R.string.move) : getString(R.string.copy)) + ' ' +
						 getString(viewType.equals(ViewType.TABLE) ?
										(rowId != -1 ? R.string.the_row :
											(query == null && selected == null ? R.string.all_rows : R.string.the_rows)) :
										(rowId != -1 ? R.string.the_record :
											(query == null && selected == null ? R.string.all_records : R.string.the_records)))
										.toLowerCase(Locale.ENGLISH),
						new OnClickListener() {
							@Override
							public void onClick(@SuppressWarnings("unused") DialogInterface dialog, @SuppressWarnings("unused") int which) {
								// The create-missing checkbox state becomes the CREATE extra of
								// the result.
								acceptTable(targetTableName, ((CheckBox)moveView.findViewById(viewType.equals(ViewType.TABLE) ? R.id.move_create_missing_columns : R.id.move_create_missing_fields)).isChecked());
							}
						});
				// Cancelling only closes the dialog, leaving the list open for another pick.
				builder.setNegativeButton(android.R.string.cancel, new OnClickListener() {
					@Override
					public void onClick(@SuppressWarnings("unused") DialogInterface dialog, @SuppressWarnings("unused") int which) {
					}
				});
				
				showNoKeyboard(builder);
			}
		}
	}

	/**
	 * The result arrives in finishValidate together with the tapped name.
	 */
	private void validateTable(String targetTableName) {
		new ValidateTask(getApp(), this, databaseName, tableName, targetTableName, pass, move).execute();
	}

	/**
	 * Static nested class, so it holds no implicit reference to the activity and reaches it only
	 * through getActivity; its inputs are copied at construction.
	 */
	private static class DisplayTask extends Task<Collection<String>, TargetTableSelectionActivity> {

		private final String databaseName;
		private final String tableName;
		private final boolean move;
		
		public DisplayTask(PortoDbApplication app, TargetTableSelectionActivity activity, String databaseName, String tableName, boolean move) {
			super(app, activity);
			this.databaseName = databaseName;
			this.tableName = tableName;
			this.move = move;
		}

		@Override
		public void finish(Collection<String> result) {
			getActivity().finishDisplay(result);
		}

		@Override
		public Collection<String> run() {
			// The move flag is passed so the data source can offer different targets for moving
			// than for copying.
			return getDataSource(databaseName).getTargetTables(tableName, move);
		}
	}

	private static class ValidateTask extends Task<Map<String, Boolean>, TargetTableSelectionActivity> {

		private final String databaseName;
		private final String tableName;
		private final String targetTableName;
		private final String pass;
		private final boolean move;
		
		public ValidateTask(PortoDbApplication app, TargetTableSelectionActivity activity, String databaseName, String tableName, String targetTableName, String pass, boolean move) {
			super(app, activity);
			this.databaseName = databaseName;
			this.tableName = tableName;
			this.targetTableName = targetTableName;
			this.pass = pass;
			this.move = move;
		}

		@Override
		public void finish(Map<String, Boolean> result) {
			// The target name is handed back because finishValidate needs it for acceptTable.
			getActivity().finishValidate(targetTableName, result);
		}

		@Override
		public Map<String, Boolean> run() {
			return getDataSource(databaseName).validateRowMoveOrCopy(tableName, targetTableName, pass, move);
		}
	}
}
