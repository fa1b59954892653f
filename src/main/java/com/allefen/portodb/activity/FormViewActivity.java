/*
 * Renders a view's records as a vertical form inside the shared rowsView table, where each field
 * of a record becomes a two-cell row holding the field name and its value, and record blocks are
 * split by a thin separator row. finishDisplay walks the cursor and builds these rows through
 * addFieldText and either addValueText or addValueImage. Records whose values are all empty are
 * held back and appended after the others. Menu, rename, type-change, delete and sort actions hand
 * off to inherited operations, whose finish* callbacks redisplay or report a message. findColumn,
 * visitColumns and finishFieldRename all rely on the name cell being child 0 of its row, with the
 * name TextView as that cell's first child.
 */
package com.allefen.portodb.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;
import android.view.ViewParent;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.allefen.lib.util.ImageUtil;
import com.allefen.portodb.R;
import com.allefen.portodb.db.DataSource;
import com.allefen.portodb.db.DataType;
import com.allefen.portodb.db.FieldInfo;
import com.allefen.portodb.db.SortDirection;
import com.allefen.portodb.db.ViewInfo;
import com.allefen.portodb.db.ViewType;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Displays a form view of data in a view.
 */
public class FormViewActivity extends BaseViewActivity
{
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, view, menuInfo);

		// Context menus are registered only on the LinearLayout cells built by addFieldText,
		// addValueImage and addValueText, so the cell's first child is the name or value view the
		// actions target.
		if (view instanceof LinearLayout) {

			LinearLayout valueCell = (LinearLayout)view;

			if (valueCell.getChildCount() == 0) {
				return;
			}

			View valueView = valueCell.getChildAt(0);
			FieldInfo field = getFieldInfo(valueView);

			if (field == null) {
				return;
			}

			// A tagged child gets the field menu (search, delete, rename, move, type), and an
			// untagged child gets the value menu. Each listener receives the column-worded action
			// id while the menu shows field wording.
			if (valueView.getTag() != null) {

				setMenuHeaderTitle(menu, field.name);

				menu.add(R.string.search).setOnMenuItemClickListener(new ContextMenuListener(valueView, R.string.search));

				if (! locked) {

					menu.add(R.string.delete_field).setOnMenuItemClickListener(new ContextMenuListener(valueView, R.string.delete_column));
					menu.add(R.string.rename_field).setOnMenuItemClickListener(new ContextMenuListener(valueView, R.string.rename_column));

					// Positions run from 1 to field.count. With pos 1 of 3 only "move down" is
					// offered, and with pos 3 of 3 only "move up".
					if (field.pos > 1) {
						menu.add(R.string.move_field_up).setOnMenuItemClickListener(new ContextMenuListener(valueView, R.string.move_column_left));
					}

					if (field.pos < field.count) {
						menu.add(R.string.move_field_down).setOnMenuItemClickListener(new ContextMenuListener(valueView, R.string.move_column_right));
					}

					// Image fields are offered no type change.
					if (field.type != DataType.IMAGE) {
						menu.add(R.string.change_field_type).setOnMenuItemClickListener(new ContextMenuListener(valueView, R.string.change_column_type));
					}
				}

			} else {

				setMenuHeaderTitle(menu, R.string.options);

				TextView text = valueView instanceof TextView ? (TextView)valueView : null;

				if (text != null) {

					if (! locked) {
						menu.add(R.string.edit_formula).setOnMenuItemClickListener(new ContextMenuListener(valueView, R.string.edit_formula));
					}

					menu.add(R.string.copy_value).setOnMenuItemClickListener(new ContextMenuListener(valueView, R.string.copy_value));

					if (field.type == DataType.PHONE) {
						menu.add(R.string.dial_number).setOnMenuItemClickListener(new ContextMenuListener(valueView, R.string.dial_number));
					} else if (field.type == DataType.ADDRESS) {
						menu.add(R.string.navigate_to).setOnMenuItemClickListener(new ContextMenuListener(valueView, R.string.navigate_to));
					} else if (field.type == DataType.URL) {
						menu.add(R.string.navigate_to).setOnMenuItemClickListener(new ContextMenuListener(valueView, R.string.navigate_to));
					} else if (field.type == DataType.EMAIL) {
						menu.add(R.string.email_to).setOnMenuItemClickListener(new ContextMenuListener(valueView, R.string.email_to));
					}
				}

				// An image value cell only offers formula editing, and only when the view is
				// unlocked.
				ImageView image = valueView instanceof ImageView ? (ImageView)valueView : null;

				if (image != null) {
					if (! locked) {
						menu.add(R.string.edit_formula).setOnMenuItemClickListener(new ContextMenuListener(valueView, R.string.edit_formula));
					}
				}
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Items added before the super call appear ahead of the inherited items, and the ones
		// after it follow them. The stored MenuItem fields are what the inherited selection
		// handling compares against.
		newFieldMenuItem = menu.add(R.string.new_field);

		refreshMenuItem = menu.add(R.string.refresh);

		lockMenuItem = menu.add(R.string.lock);
		unlockMenuItem = menu.add(R.string.unlock);

		super.onCreateOptionsMenu(menu);

		viewMenuItem = menu.add(R.string.table_view);
		copyAllRowsMenuItem = menu.add(R.string.copy_all_records);
		copySearchedRowsMenuItem = menu.add(R.string.copy_searched_records);
		exportAllRowsMenuItem = menu.add(R.string.export_all_records);
		exportSearchedRowsMenuItem = menu.add(R.string.export_searched_records);
		sortRowsMenuItem = menu.add(R.string.sort_records);

		settingsMenuItem = menu.add(R.string.settings);

		return true;
	}

	@Override
	protected void displayFooterText(DisplayMetrics metrics, View valueView, FieldInfo field)
	{
		// Nothing is rebuilt unless at least one footer setting is on.
		if (settings.showWeekDay || settings.showRelatedRecordIds) {

			LinearLayout valueLayout = (LinearLayout)valueView.getParent();

			// Child 0 is the value view itself. Removing from the end downward keeps earlier
			// indices stable, so the value stays and every footer after it is dropped before being
			// re-added.
			for (int i = valueLayout.getChildCount() - 1; i > 0; -- i) {
				valueLayout.removeViewAt(i);
			}

			// The week-day footer is recomputed from the value currently shown, so an edited date
			// gets the matching day name.
			if (settings.showWeekDay && (field.type == DataType.DATE || field.type == DataType.DATE_TIME) && valueView instanceof TextView) {

				CharSequence temp = ((TextView)valueView).getText();
				String text = temp == null ? null : temp.toString();

				if (text != null) {
					addWeekDayText(metrics, valueLayout, text);
				}
			}
		}
	}

	/**
	 * Maps a value view back to the name TextView on its left: value view, then its cell, then the
	 * row, then the cell one index to the left, then that cell's first child. Returns null when
	 * the table is empty or any link is missing.
	 */
	@Override
	protected TextView findColumn(View valueView)
	{
		if (rowsView.getChildCount() == 0) {
			return null;
		}

		ViewParent valueCellParent = valueView.getParent();
		LinearLayout valueCell = valueCellParent instanceof LinearLayout ? (LinearLayout)valueCellParent : null;

		if (valueCell == null) {
			return null;
		}

		TableRow row = findRow(valueView);

		if (row == null) {
			return null;
		}

		int cell = row.indexOfChild(valueCell);

		if (cell == -1) {
			return null;
		}

		// Within a form row the name cell sits at index 0 and the value cell at index 1, so cell -
		// 1 is the name cell.
		valueCell = (LinearLayout)row.getChildAt(cell - 1);

		if (valueCell == null) {
			return null;
		}

		if (valueCell.getChildCount() > 0) {
			return (TextView)valueCell.getChildAt(0);
		}

		return null;
	}

	@Override
	protected void finishCreateField(ViewInfo view, String name)
	{
		// A null view means creation did not produce a usable view, so the entered name is
		// reported as invalid; otherwise the form is rebuilt.
		if (view == null) {
			message(name, R.string.invalid_field_name);
		} else {
			updateState(view);
			display(false);
		}
	}

	@Override
	protected void finishDisplay(ViewInfo view, Cursor cursor, DataSource dataSource)
	{
		// State is refreshed before any return, so lock and menu state match the view even when
		// nothing is drawn.
		updateState(view);

		if (view == null) {

			noDataView.setText(R.string.invalid_view_name);
			noDataView.setVisibility(View.VISIBLE);

		} else if (view.fields.isEmpty()) {

			noDataView.setVisibility(View.VISIBLE);

		} else {

			noDataView.setVisibility(View.GONE);
		}

		// Old rows are cleared on every path, and paging is hidden because the form lays all rows
		// out in one list.
		rowsView.removeAllViews();

		pagingView.setVisibility(View.GONE);

		updateSearchView();

		if (view == null) {

			// This early exit is outside the try block, so the cursor is closed here by hand;
			// every later return goes through the finally block.
			if (cursor != null) {
				cursor.close();
			}

			return;
		}

		try {

			if (view.fields.isEmpty()) {
				return;
			}

			if (cursor == null) {
				return;
			}

			// Column 1 holds the value cells, so it takes the spare width while the name column
			// stays as narrow as its text.
			rowsView.setColumnStretchable(1, true);

			FieldInfo field;

			start(view, cursor);

			Collection<Collection<TableRow>> rows = new LinkedList<Collection<TableRow>>();
			DisplayMetrics metrics = getResources().getDisplayMetrics();

			TableRow row;
			// "first" ends up meaning "a block has already been added". A separator is placed
			// before every block except the first shown.
			boolean mute, first = false;

			// start and done come from the base class and bound which cursor rows become records.
			// The cursor is advanced at the bottom of the loop.
			while (! done(view, cursor)) {

				Collection<TableRow> cols = new LinkedList<TableRow>();

				// A record stays mute only while every value seen so far is null or zero-length,
				// whether image bytes or text.
				mute = true;

				int col = 0;

				// col advances in step with the field iterator and is passed as the cursor column
				// index, so the iteration order of view.fields must match the cursor's column
				// order.
				for (Iterator<FieldInfo> it = view.fields.values().iterator(); it.hasNext(); col += 1) {

					field = it.next();
					row = new TableRow(this);

					addFieldText(metrics, row, field);

					if (field.type == DataType.IMAGE) {

						byte[] raw = (byte[])dataSource.getFieldRaw(field, cursor, col);

						if (mute && raw != null && raw.length > 0) {
							mute = false;
						}

						addValueImage(metrics, row, raw, field);

					} else {

						String value = dataSource.getFieldValue(field, cursor, col);

						if (mute && value != null && value.length() > 0) {
							mute = false;
						}

						addValueText(metrics, row, value, field);
					}

					cols.add(row);
				}

				// Mute records are deferred to "rows" instead of being drawn now. Example: records
				// A (empty), B, C (empty), D display as B, D, A, C, with a separator between each
				// pair.
				if (mute) {

					rows.add(cols);

				} else {

					if (first) {
						addSeparator(metrics);
					} else {
						first = true;
					}

					for (TableRow temp : cols) {
						rowsView.addView(temp);
					}
				}

				cursor.moveToNext();
			}

			for (Collection<TableRow> cols : rows) {

				if (first) {
					addSeparator(metrics);
				} else {
					first = true;
				}

				for (TableRow row1 : cols) {
					rowsView.addView(row1);
				}
			}

			// Posted so the scroll to the top runs after the new rows have been laid out.
			post(new Runnable()
			{
				@Override
				public void run()
				{
					tableVScroller.fullScroll(View.FOCUS_UP);
				}
			});

		} catch (SQLException e) {

			// A database failure leaves whatever rows were already added on screen.
			logException(e);

		} finally {

			if (cursor != null) {
				cursor.close();
			}
		}
	}

	@Override
	protected void finishExport(String fileName)
	{
		if (fileName != null) {
			message(R.string.records_exported, fileName);
		} else {
			message(R.string.export_failure);
		}
	}

	@Override
	protected void finishFieldRename(boolean success, FieldInfo field, String name)
	{
		if (success) {

			// The old name is captured before any FieldInfo is modified, because field may be one
			// of the objects updated in the loop.
			String oldName = field.name;

			int rowCount = rowsView.getChildCount();
			TableRow row;
			LinearLayout cell;
			View temp;
			TextView text;
			FieldInfo cellField;

			// Every record block repeats the name cells, so all rows are scanned. Separator rows
			// are skipped by the TextView check, since their first cell holds a plain View.
			for (int i = 0; i < rowCount; ++ i) {

				row = (TableRow)rowsView.getChildAt(i);

				if (row != null) {

					temp = row.getChildAt(0);
					cell = temp instanceof LinearLayout ? (LinearLayout)temp : null;

					if (cell != null) {

						temp = cell.getChildAt(0);

						if (temp instanceof TextView) {

							text = (TextView)temp;
							cellField = getFieldInfo(text);

							if (cellField != null) {
								// Matching either name updates every block's label and its
								// attached FieldInfo, even where those objects are separate
								// copies.
								if (cellField.name.equals(name) || cellField.name.equals(oldName)) {
									text.setText(name);
									cellField.name = name;
								}
							}
						}
					}
				}
			}

			field.name = name;

		} else {

			message(name, R.string.invalid_field_name);
		}
	}

	@Override
	protected void finishSetFieldType(boolean success)
	{
		if (success) {
			// The new type can change how every value is formatted, so the whole form is rebuilt
			// rather than patched.
			display(false);
		} else {
			message(R.string.database_error);
		}
	}

	@Override
	protected void finishSetViewType(boolean success, int src, int tgt)
	{
		if (success) {

			Intent intent = new Intent(this, TableViewActivity.class);

			intent.putExtra(ActivityAttribute.DATABASE_NAME.value(), databaseName);
			intent.putExtra(ActivityAttribute.VIEW_NAME.value(), viewName);
			intent.putExtra(ActivityAttribute.QUERY.value(), query);
			// The page is rescaled by tgt/src, multiplying first so integer division loses less.
			// Example: page 7, src 10, tgt 4 gives 28 / 10 = 2.
			intent.putExtra(ActivityAttribute.PAGE.value(), (page * tgt) / src);

			startActivity(intent);

			finish();

		} else {

			message(R.string.database_error);
		}
	}

	@Override
	protected void finishSortRows1(ViewInfo view)
	{
		// State is refreshed first so the dialog reflects the view's current fields and sort.
		updateState(view);

		if (view.fields.isEmpty()) {

			message(viewName, R.string.no_columns);

		} else {

			View contentView = getLayoutInflater().inflate(R.layout.sort_records, null);
			final TableLayout tableView = contentView.findViewById(R.id.sort_table);

			final LinkedList<String> fields = new LinkedList<String>();

			for (FieldInfo fieldInfo : view.fields.values()) {
				fields.add(fieldInfo.name);
			}

			// Field names are sorted alphabetically and the "none" entry is put at index 0. A row
			// left at index 0 therefore matches no field name in the OK handler and adds no sort
			// key.
			Collections.sort(fields);
			fields.addFirst(getString(R.string.none));

			ArrayAdapter<String> fieldArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, fields);
			fieldArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			final List<String> orders = Arrays.asList(getString(R.string.ascending), getString(R.string.descending));

			ArrayAdapter<String> orderArrayAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, orders);
			orderArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			TableRow tableRow;
			TableRow.LayoutParams params = new TableRow.LayoutParams();

			params.width = TableRow.LayoutParams.MATCH_PARENT;
			params.height = TableRow.LayoutParams.WRAP_CONTENT;
			// A single params instance with weight 1 is shared by both spinners and every row,
			// giving the field and order spinners equal widths.
			params.weight = 1L;

			setMargins(getResources().getDisplayMetrics(), params, 0, 10, 0, 0);

			Spinner fieldSpinner, orderSpinner;

			// i counts sort rows, starting at 1, so the existing keys plus the blank rows added
			// after them reach max in total. Example: 2 existing keys and max 4 give rows 1 to 4,
			// with 2 blank.
			int i = 1, max = DataSource.getMaxSort();

			// Existing sort keys are pre-filled in the map's iteration order. Entries with a null
			// direction, or whose field id is no longer in the view, are skipped and do not count
			// toward i.
			for (Integer fieldId : view.sort.keySet()) {

				SortDirection order = view.sort.get(fieldId);

				if (order == null) {
					continue;
				}

				String sortOrder = order == SortDirection.ASC ? getString(R.string.ascending) : getString(R.string.descending);

				FieldInfo field = view.fields.get(fieldId);

				if (field == null) {
					continue;
				}

				String refField = field.name;

				fieldSpinner = new Spinner(this);
				fieldSpinner.setAdapter(fieldArrayAdapter);

				int j = fields.indexOf(refField);

				if (j != -1) {
					fieldSpinner.setSelection(j);
				}

				orderSpinner = new Spinner(this);
				orderSpinner.setAdapter(orderArrayAdapter);

				j = orders.indexOf(sortOrder);

				if (j != -1) {
					orderSpinner.setSelection(j);
				}

				tableRow = new TableRow(this);
				tableRow.addView(fieldSpinner, params);
				tableRow.addView(orderSpinner, params);

				tableView.addView(tableRow, params);

				i += 1;
			}

			// Remaining rows start at the first position, which is "none" and ascending.
			for (; i <= max; ++ i) {

				fieldSpinner = new Spinner(this);
				fieldSpinner.setAdapter(fieldArrayAdapter);

				orderSpinner = new Spinner(this);
				orderSpinner.setAdapter(orderArrayAdapter);

				tableRow = new TableRow(this);
				tableRow.addView(fieldSpinner, params);
				tableRow.addView(orderSpinner, params);

				tableView.addView(tableRow, params);
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setView(contentView);

			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					// A LinkedHashMap keeps the order in which rows are read, which becomes the
					// sort priority passed to sortRows.
					Map<Integer, SortDirection> order = new LinkedHashMap<Integer, SortDirection>();

					int count = tableView.getChildCount();

					TableRow row;
					Spinner fieldSpinner, orderSpinner;
					int fieldIndex, orderIndex;
					String refField, sortOrder;
					SortDirection sort;

					// Rows of the inflated sort table are read starting from child index 2.
					for (int i = 2; i < count; ++ i) {

						row = (TableRow)tableView.getChildAt(i);

						fieldSpinner = (Spinner)row.getChildAt(0);
						orderSpinner = (Spinner)row.getChildAt(1);

						fieldIndex = fieldSpinner.getSelectedItemPosition();
						orderIndex = orderSpinner.getSelectedItemPosition();

						refField = fields.get(fieldIndex);
						sortOrder = orders.get(orderIndex);

						// The direction is chosen by comparing display strings: anything other
						// than the ascending text counts as descending.
						sort = sortOrder.equals(getString(R.string.ascending)) ? SortDirection.ASC : SortDirection.DESC;

						for (FieldInfo field : view.fields.values()) {
							if (field.name.equals(refField)) {
								// If the same field is picked on several rows, only its first
								// occurrence and direction are kept.
								if (! order.containsKey(field.id)) {
									order.put(field.id, sort);
								}
							}
						}
					}

					sortRows(order);
				}
			});

			builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					return;
				}
			});

			showNoKeyboard(builder);
		}
	}

	@Override
	protected ViewType getViewType()
	{
		return ViewType.FORM;
	}

	@Override
	protected void handleChangeType(final TextView view, final FieldInfo field)
	{
		View contentView = getLayoutInflater().inflate(R.layout.column_type2, null);

		final Spinner typeSpinner = contentView.findViewById(R.id.column_type_type);
		final String[] typeValues = getResources().getStringArray(R.array.type_values);

		// The current type is looked up case-insensitively among the type_values strings. If it is
		// absent, the dialog is not shown at all.
		int typeIndex = -1;

		for (int i = 0; i < typeValues.length; ++ i) {

			if (typeValues[i].equalsIgnoreCase(field.type.name())) {
				typeIndex = i;
				break;
			}
		}

		if (typeIndex == -1) {
			return;
		}

		typeSpinner.setSelection(typeIndex);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(contentView);

		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				int index = typeSpinner.getSelectedItemPosition();

				// With no selection the first type in the array is used.
				if (index == -1) {
					index = 0;
				}

				// Locale.ENGLISH keeps upper-casing independent of the device locale, for example
				// the Turkish dotted and dotless i, so the string matches DataType names.
				final DataType type = DataType.getValueOf(typeValues[index].toUpperCase(Locale.ENGLISH));
				// The change is applied only after a second confirmation naming the field.
				confirm(R.string.confirm_change_field_type, field.name, new Runnable()
				{
					@Override
					public void run()
					{
						setFieldType(view, field, type);
					}
				});
			}
		});

		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				return;
			}
		});

		showNoKeyboard(builder);
	}

	@Override
	protected void handleDeleteField(TextView view, final FieldInfo field)
	{
		// Deletion is by field id, after a confirmation that names "the field" in lower case.
		confirm(R.string.confirm_deletion, getString(R.string.the_field).toLowerCase(Locale.ENGLISH), new Runnable()
		{
			@Override
			public void run()
			{
				deleteField(field.id);
			}
		});
	}

	@Override
	protected void handleNewField()
	{
		View contentView = getLayoutInflater().inflate(R.layout.field_props2, null);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(contentView);

		final View view0 = contentView;
		final Spinner typeSpinner = contentView.findViewById(R.id.field_props_type);

		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				TextView nameView = (TextView)view0.findViewById(R.id.field_props_name);

				CharSequence temp = nameView.getText();
				// The name is trimmed, so a name made only of spaces is rejected as invalid.
				String name = temp == null ? "" : temp.toString().trim();

				int index = typeSpinner.getSelectedItemPosition();

				if (index == -1) {
					index = 0;
				}

				// The type is read from the same type_values array that handleChangeType searches,
				// by spinner position.
				DataType type = DataType.getValueOf(getResources().getStringArray(R.array.type_values)[index].toUpperCase(Locale.ENGLISH));

				if (name.length() > 0) {
					createField(name, type);
				} else {
					message(R.string.invalid_field_name);
				}
			}
		});

		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				return;
			}
		});

		show(builder);
	}

	@Override
	protected void handleRename(final TextView view, final FieldInfo field)
	{
		View contentView = getLayoutInflater().inflate(R.layout.heading2, null);

		final EditText editText = contentView.findViewById(R.id.heading_column_name);

		CharSequence temp = view.getText();
		String name = temp == null ? "" : temp.toString();

		editText.setText(name);

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(contentView);

		// The untrimmed label text is kept to decide whether anything changed.
		final String name2 = name;

		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				CharSequence temp = editText.getText();
				String name = temp == null ? "" : temp.toString().trim();

				if (name.length() > 0) {
					// An unchanged name causes no rename call and no database work.
					if (! name2.equals(name)) {
						renameField(view, field, name);
					}
				} else {
					message(R.string.invalid_field_name);
				}
			}
		});

		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				return;
			}
		});

		show(builder);
	}

	@Override
	protected void handleView()
	{
		// The view type is persisted first; finishSetViewType then opens the table activity if
		// that succeeds.
		setViewType(ViewType.TABLE);
	}

	@Override
	protected void setContent()
	{
		setContentView(R.layout.data3, R.id.data_root);
	}

	/**
	 * Visits name TextViews from the top of the form and stops with true once the visitor returns
	 * true. Because the first separator row's cell holds a plain View, the walk returns false
	 * there, so only the first record block's name cells, one per field, are visited.
	 */
	@Override
	protected boolean visitColumns(ColumnVisitor visitor)
	{
		int rowCount = rowsView.getChildCount();
		TableRow row;
		LinearLayout cell;
		View temp;
		TextView text;

		for (int i = 0; i < rowCount; ++ i) {

			row = (TableRow)rowsView.getChildAt(i);

			if (row != null) {

				temp = row.getChildAt(0);
				cell = temp instanceof LinearLayout ? (LinearLayout)temp : null;

				if (cell != null) {

					temp = cell.getChildAt(0);

					if (temp instanceof TextView) {

						text = (TextView)temp;

						if (visitor.visit(text)) {
							return true;
						}

					} else {

						return false;
					}
				}
			}
		}

		return false;
	}

	/**
	 * Builds the left-hand name cell: a clickable container with a context menu and the shared
	 * click listener. The name TextView carries the field's FieldInfo, which the menu and lookup
	 * methods read back.
	 */
	private void addFieldText(DisplayMetrics metrics, TableRow row, FieldInfo field)
	{
		LinearLayout linearLayout = new LinearLayout(this);

		linearLayout.setClickable(true);
		linearLayout.setBackgroundResource(settings.isDark() ? R.drawable.dark_row5 : R.drawable.light_row5);

		registerForContextMenu(linearLayout);

		linearLayout.setOnClickListener(clickListener);

		TextView nameView = new TextView(this);

		nameView.setTextSize(settings.textSize);
		nameView.setTypeface(Typeface.defaultFromStyle(settings.textStyle));
		nameView.setTextColor(getColorValue(settings.isDark() ? R.color.light_gray : R.color.dark_gray));
		nameView.setText(field.name);
		// The minimum height is textSize + 2, so an empty label still has height.
		nameView.setMinimumHeight(settings.textSize + 2);
		setFieldInfo(nameView, field);

		TableRow.LayoutParams layoutParams = new TableRow.LayoutParams();
		setMargins(metrics, layoutParams, 5, 5, 5, 5);

		linearLayout.addView(nameView, layoutParams);

		layoutParams = new TableRow.LayoutParams();
		setMargins(metrics, layoutParams, 5, 5, 5, 5);

		layoutParams.width = TableRow.LayoutParams.MATCH_PARENT;
		layoutParams.height = TableRow.LayoutParams.MATCH_PARENT;

		row.addView(linearLayout, layoutParams);
	}

	/**
	 * Adds a full-width row spanning both columns that holds a 2-pixel line. The 15 top and bottom
	 * margins pass through setMargins with the display metrics, while the line height does not.
	 */
	private void addSeparator(DisplayMetrics metrics)
	{
		LinearLayout linearLayout = new LinearLayout(this);
		TableRow row = new TableRow(this);

		View separatorView = new View(this);
		separatorView.setBackgroundColor(getColorValue(settings.isDark() ? R.color.medium_blue : R.color.dark_blue));

		TableRow.LayoutParams layoutParams = new TableRow.LayoutParams();
		// The height is a raw pixel value, unlike the margins.
		layoutParams.height = 2;

		linearLayout.addView(separatorView, layoutParams);

		layoutParams = new TableRow.LayoutParams();

		setMargins(metrics, layoutParams, 0, 15, 0, 15);

		layoutParams.width = TableRow.LayoutParams.MATCH_PARENT;
		layoutParams.height = TableRow.LayoutParams.MATCH_PARENT;
		layoutParams.span = 2;

		row.addView(linearLayout, layoutParams);

		rowsView.addView(row);
	}

	/**
	 * Builds the value cell for an image field. The bytes go through ImageUtil.createScaledImage
	 * and are shown centred inside the cell without cropping.
	 */
	private void addValueImage(DisplayMetrics metrics, TableRow row, byte[] value, FieldInfo field)
	{
		LinearLayout linearLayout = new LinearLayout(this);

		linearLayout.setOrientation(LinearLayout.VERTICAL);

		linearLayout.setClickable(true);
		linearLayout.setBackgroundResource(settings.isDark() ? R.drawable.dark_row1 : R.drawable.light_row1);

		registerForContextMenu(linearLayout);

		linearLayout.setOnClickListener(clickListener);

		ImageView valueImage = new ImageView(this);

		valueImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		setImage(valueImage, ImageUtil.createScaledImage(value));

		TableRow.LayoutParams layoutParams = new TableRow.LayoutParams();
		setMargins(metrics, layoutParams, 5, 5, 5, 5);

		linearLayout.addView(valueImage, layoutParams);

		layoutParams = new TableRow.LayoutParams();
		setMargins(metrics, layoutParams, 0, 5, 10, 5);

		layoutParams.width = TableRow.LayoutParams.MATCH_PARENT;
		layoutParams.height = TableRow.LayoutParams.MATCH_PARENT;

		row.addView(linearLayout, layoutParams);
	}

	/**
	 * Builds the value cell for a text field. The vertical layout lets an optional week-day line
	 * sit under the value as the cell's second child, which displayFooterText later removes and
	 * rebuilds.
	 */
	private void addValueText(DisplayMetrics metrics, TableRow row, String value, FieldInfo field)
	{
		LinearLayout linearLayout = new LinearLayout(this);

		linearLayout.setOrientation(LinearLayout.VERTICAL);

		linearLayout.setClickable(true);
		linearLayout.setBackgroundResource(settings.isDark() ? R.drawable.dark_row1 : R.drawable.light_row1);

		registerForContextMenu(linearLayout);

		linearLayout.setOnClickListener(clickListener);

		TextView valueText = new TextView(this);

		valueText.setTextSize(settings.textSize);
		valueText.setTypeface(Typeface.defaultFromStyle(settings.textStyle));
		valueText.setTextColor(getColorValue(settings.isDark() ? R.color.white : R.color.black));
		valueText.setText(value);
		valueText.setMinimumHeight(settings.textSize + 2);

		TableRow.LayoutParams layoutParams = new TableRow.LayoutParams();
		setMargins(metrics, layoutParams, 5, 5, 5, 5);

		linearLayout.addView(valueText, layoutParams);

		if (settings.showWeekDay && (field.type == DataType.DATE || field.type == DataType.DATE_TIME)) {
			addWeekDayText(metrics, linearLayout, value);
		}

		layoutParams = new TableRow.LayoutParams();
		setMargins(metrics, layoutParams, 0, 5, 10, 5);

		layoutParams.width = TableRow.LayoutParams.MATCH_PARENT;
		layoutParams.height = TableRow.LayoutParams.MATCH_PARENT;

		row.addView(linearLayout, layoutParams);
	}

	/**
	 * Appends a smaller grey day-name line under a date value. Nothing is added when the helper
	 * returns null or an empty name.
	 */
	private void addWeekDayText(DisplayMetrics metrics, LinearLayout linearLayout, String date)
	{
		String weekDayName = getDateTimeHelper().getWeekDay(date);

		if (weekDayName == null || weekDayName.length() == 0) {
			return;
		}

		TextView weekDayText = new TextView(this);

		// Integer math scales the text size to four fifths, rounding down: textSize 18 gives 72 /
		// 5 = 14.
		weekDayText.setTextSize(settings.textSize * 4 / 5);
		weekDayText.setTypeface(Typeface.defaultFromStyle(settings.textStyle));
		weekDayText.setTextColor(getColorValue(settings.isDark() ? R.color.light_gray : R.color.dark_gray));
		weekDayText.setText(weekDayName);

		TableRow.LayoutParams layoutParams = new TableRow.LayoutParams();
		setMargins(metrics, layoutParams, 5, 0, 5, 5);

		linearLayout.addView(weekDayText, layoutParams);
	}
}
