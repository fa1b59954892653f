/*
 * Shows a database view as a scrollable grid: finishDisplay puts a heading row of field names
 * first in rowsView, then reads each cursor row, lays out rows with any value first and appends
 * all-empty rows after them, striping backgrounds as it goes. Every cell is a clickable
 * LinearLayout wrapping a TextView or ImageView and registered for context menus;
 * onCreateContextMenu treats content with a non-null tag as a header and offers column operations,
 * otherwise value actions. The dialog handlers collect input and call base-class operations, whose
 * outcomes come back through the finish* callbacks that patch the grid or redisplay it. When a
 * separate headingView exists, its cells are coupled to the heading row in rowsView for size, text
 * and renaming.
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
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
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
import com.allefen.portodb.db.BaseColumnInfo;
import com.allefen.portodb.db.DataSource;
import com.allefen.portodb.db.DataType;
import com.allefen.portodb.db.FieldInfo;
import com.allefen.portodb.db.SortDirection;
import com.allefen.portodb.db.ViewInfo;
import com.allefen.portodb.db.ViewType;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class TableViewActivity extends BaseViewActivity {
	/**
	 * Builds the long-press menu for one cell; each item carries a ContextMenuListener bound to
	 * the cell content and the item's string id, so the listener can tell which action was picked.
	 */
	@Override public void onCreateContextMenu(
			ContextMenu menu, View view,
			ContextMenu.ContextMenuInfo menuInfo
	) {
		super.onCreateContextMenu(menu, view, menuInfo);
		// Only the LinearLayout wrappers made by addFieldText, addValueText and addValueImage
		// qualify; their first child is the TextView or ImageView holding the field info.
		if (!(view instanceof LinearLayout)) return;
		LinearLayout fieldView = (LinearLayout) view;
		if (fieldView.getChildCount() == 0) return;
		View content = fieldView.getChildAt(0);
		FieldInfo field = getFieldInfo(content);
		if (field == null) return;
		// A non-null tag on the content marks a heading cell; value cells fall to the else branch.
		if (content.getTag() != null) { // on a header field
			setMenuHeaderTitle(menu, field.name);
			menu.add(R.string.search).
					setOnMenuItemClickListener(
							new ContextMenuListener(content, R.string.search)
					);
			// Structural column changes are offered only while the view is unlocked; search stays
			// available when locked.
			if (!locked) {
				menu.add(R.string.delete_column).
						setOnMenuItemClickListener(
								new ContextMenuListener(content, R.string.delete_column)
						);
				menu.add(R.string.rename_column).
						setOnMenuItemClickListener(
								new ContextMenuListener(content, R.string.rename_column)
						);
				// field.pos is 1-based here: column 1 has no left move and column field.count has
				// no right move, so with 4 columns, column 1 offers only right and column 4 only
				// left.
				if (field.pos > 1) {
					menu.add(R.string.move_column_left).
							setOnMenuItemClickListener(
									new ContextMenuListener(content, R.string.move_column_left)
							);
				}
				if (field.pos < field.count) {
					menu.add(R.string.move_column_right).
							setOnMenuItemClickListener(
									new ContextMenuListener(content, R.string.move_column_right)
							);
				}
				// Image columns never get a type change entry.
				if (field.type != DataType.IMAGE) {
					menu.add(R.string.change_column_type).
							setOnMenuItemClickListener(
									new ContextMenuListener(content, R.string.change_column_type)
							);
				}
			}
		} else {
			setMenuHeaderTitle(menu, R.string.options);
			if (content instanceof TextView) {
				TextView valueField = (TextView) content;
				if (valueField != null) {
					if (!locked) {
						menu.add(R.string.edit_formula).
								setOnMenuItemClickListener(
										new ContextMenuListener(content, R.string.edit_formula)
								);
					}
					menu.add(R.string.copy_value).
							setOnMenuItemClickListener(
									new ContextMenuListener(content, R.string.copy_value)
							);
					// Type-specific actions: PHONE adds dial, ADDRESS and URL both add
					// navigate_to, EMAIL adds email_to; other types get only edit and copy.
					if (field.type == DataType.PHONE) {
						menu.add(R.string.dial_number).
								setOnMenuItemClickListener(
										new ContextMenuListener(content, R.string.dial_number)
								);
					} else if (field.type == DataType.ADDRESS) {
						menu.add(R.string.navigate_to).
								setOnMenuItemClickListener(
										new ContextMenuListener(content, R.string.navigate_to)
								);
					} else if (field.type == DataType.URL) {
						menu.add(R.string.navigate_to).
								setOnMenuItemClickListener(
										new ContextMenuListener(content, R.string.navigate_to)
								);
					} else if (field.type == DataType.EMAIL) {
						menu.add(R.string.email_to).
								setOnMenuItemClickListener(
										new ContextMenuListener(content, R.string.email_to)
								);
					}
				}
			}
			// Image cells offer only formula editing, and only when unlocked; there is no copy
			// entry for them.
			if (content instanceof ImageView) {
				ImageView imageField = (ImageView) content;
				if (imageField != null) {
					if (!locked) {
						menu.add(R.string.edit_formula).
								setOnMenuItemClickListener(
										new ContextMenuListener(content, R.string.edit_formula)
								);
					}
				}
			}
		}
	}

	/**
	 * Table-only items are added before the base class's items and the rest after, so they keep
	 * that order in the menu; each MenuItem is kept in an inherited field.
	 */
	@Override public boolean onCreateOptionsMenu(Menu menu) {
		newFieldMenuItem = menu.add(R.string.new_column);
		refreshMenuItem = menu.add(R.string.refresh);
		lockMenuItem = menu.add(R.string.lock);
		unlockMenuItem = menu.add(R.string.unlock);
		super.onCreateOptionsMenu(menu);
		viewMenuItem = menu.add(R.string.form_view);
		copyAllRowsMenuItem = menu.add(R.string.copy_all_rows);
		copySearchedRowsMenuItem = menu.add(R.string.copy_searched_rows);
		exportAllRowsMenuItem = menu.add(R.string.export_all_rows);
		exportSearchedRowsMenuItem = menu.add(R.string.export_searched_rows);
		sortRowsMenuItem = menu.add(R.string.sort_rows);
		settingsMenuItem = menu.add(R.string.settings);
		return true;
	}

	/**
	 * Rebuilds the week-day line under a value after its text changes; the cell's LinearLayout
	 * keeps the value as child 0, so every later child is removed before a fresh week-day line is
	 * added.
	 */
	@Override protected void displayFooterText(DisplayMetrics metrics, View view, FieldInfo field) {
		if (settings.showWeekDay) {
			@SuppressWarnings("RedundantCast")
			LinearLayout valueView = (LinearLayout) view.getParent();
			// Counts down to index 1 so removals don't shift the indexes still to visit and child
			// 0 stays.
			for (int i = valueView.getChildCount() - 1; i > 0; i--) {
				valueView.removeViewAt(i);
			}
			if (settings.showWeekDay) {
				if (field.type == DataType.DATE || field.type == DataType.DATE_TIME) {
					if (view instanceof TextView) {
						CharSequence chars = ((TextView) view).getText();
						if (chars != null) {
							String text = chars.toString();
							addWeekDayText(metrics, valueView, text);
						}
					}
				}
			}
		}
	}

	/**
	 * Maps a value cell to its column heading: finds the index of the cell's wrapper in its
	 * TableRow and returns the TextView at the same index of rowsView's first row, e.g. a wrapper
	 * at index 2 yields the heading TextView inside child 2 of the heading row.
	 */
	@Override protected TextView findColumn(View view) {
		if (rowsView.getChildCount() == 0) return null;
		ViewParent viewParent = view.getParent();
		LinearLayout viewLayout = (viewParent instanceof LinearLayout) ? (LinearLayout) viewParent : null;
		if (viewLayout == null) return null;
		TableRow viewRow = findRow(view);
		if (viewRow == null) return null;
		int viewColumn = viewRow.indexOfChild(viewLayout);
		if (viewColumn == -1) return null;
		TableRow headingRow = (TableRow) rowsView.getChildAt(0);
		LinearLayout headingLayout = (LinearLayout) headingRow.getChildAt(viewColumn);
		if (headingLayout == null) return null;
		if (headingLayout.getChildCount() > 0) {
			return (TextView) headingLayout.getChildAt(0);
		}
		return null;
	}

	/**
	 * A null view means the field could not be created; otherwise the whole table is redrawn from
	 * the database.
	 */
	@Override protected void finishCreateField(ViewInfo view, String fieldName) {
		if (view == null) {
			message(fieldName, R.string.invalid_column_name);
		} else {
			updateState(view);
			display(false);
		}
	}

	/**
	 * Rebuilds the grid from a cursor; this method owns the cursor and closes it in the finally
	 * block whether rows load or an SQLException occurs.
	 */
	@Override protected void finishDisplay(ViewInfo view, Cursor cursor, DataSource dataSource) {
		updateState(view);
		if (view == null) {
			noDataView.setText(R.string.invalid_view_name);
			noDataView.setVisibility(View.VISIBLE);
		} else if (view.fields.isEmpty()) {
			noDataView.setVisibility(View.VISIBLE);
		} else {
			noDataView.setVisibility(View.GONE);
		}
		// All old rows, including the heading row, are cleared before rebuilding, so later lookups
		// of child 0 always find the new heading row.
		if (headingView != null) headingView.removeAllViews();
		rowsView.removeAllViews();
		pagingView.setVisibility(View.GONE);
		updateSearchView();
		try {
			// The frozen heading is hidden during the rebuild and shown again in the finally block
			// through post, so it reappears only after the queued layout work.
			if (headingView != null) headingView.setVisibility(View.INVISIBLE);
			if (view != null && !view.fields.isEmpty()) {
				// LinkedHashMap keeps pairs in column order; keys are heading texts in rowsView,
				// values their copies in headingView.
				Map<TextView, TextView> coupledHeadings = new LinkedHashMap<>();
				// The first rowLayout becomes the heading row inside rowsView; a second heading
				// row is built only when a separate headingView exists.
				TableRow rowLayout = new TableRow(this), headingRowLayout = null;
				if (headingView != null) headingRowLayout = new TableRow(this);
				DisplayMetrics metrics = getResources().getDisplayMetrics();
				for (FieldInfo field : view.fields.values()) {
					TextView valueText = addFieldText(metrics, rowLayout, field);
					if (headingRowLayout != null) {
						TextView headingText = addFieldText(metrics, headingRowLayout, field);
						((LinearLayout) headingText.getParent()).setTag(valueText);
						coupledHeadings.put(valueText, headingText);
					}
				}
				rowsView.addView(rowLayout);
				if (headingRowLayout != null) headingView.addView(headingRowLayout);
				if (cursor != null) {
					// start and the done checks of the loop decide which cursor rows are laid out;
					// the loop advances with moveToNext at the end of each pass.
					start(view, cursor);
					Collection<BaseDataActivity.RowData> emptyRows = new LinkedList<>();
					boolean alternate = false;
					while (!done(view, cursor)) {
						// Each row is first collected into a RowData so emptiness can be judged
						// before any view is built.
						BaseDataActivity.RowData rowData = new BaseDataActivity.RowData(-1, view.fields.size());
						boolean isEmptyRow = true;
						// pos is the cursor column index; it advances in step with the iteration
						// order of view.fields.
						int pos = 0;
						for (FieldInfo modifiableField : view.fields.values()) {
							if (modifiableField.type == DataType.IMAGE) {
								byte[] bytes = (byte[]) dataSource.getFieldRaw(modifiableField, cursor, pos);
								// A row stays empty only if every image is null or zero-length and
								// every text is null or zero-length.
								if (isEmptyRow && bytes != null && bytes.length > 0) isEmptyRow = false;
								rowData.values.put(modifiableField, bytes);
							} else {
								String str = dataSource.getFieldValue(modifiableField, cursor, pos);
								if (isEmptyRow && str != null && str.length() > 0) isEmptyRow = false;
								rowData.values.put(modifiableField, str);
							}
							pos++;
						}
						// Empty rows are held back and appended after all others; cursor rows A
						// (empty), B, C show as B, C, A.
						if (isEmptyRow) {
							emptyRows.add(rowData);
						} else {
							rowLayout = new TableRow(this);
							for (Map.Entry<BaseColumnInfo, Object> entry : rowData.values.entrySet()) {
								FieldInfo modifiableField = (FieldInfo) entry.getKey();
								Object value = entry.getValue();
								if (modifiableField.type == DataType.IMAGE) {
									addValueImage(metrics, rowLayout, (byte[]) value, modifiableField, alternate);
								} else {
									addValueText(metrics, rowLayout, (String) value, modifiableField, alternate);
								}
							}
							rowsView.addView(rowLayout);
							// alternate flips once per row added, and the empty rows below
							// continue the same stripe pattern.
							alternate = !alternate;
						}
						cursor.moveToNext();
					}
					for (BaseDataActivity.RowData row : emptyRows) {
						rowLayout = new TableRow(this);
						for (Map.Entry<BaseColumnInfo, Object> entry : row.values.entrySet()) {
							FieldInfo modifiableField = (FieldInfo) entry.getKey();
							Object value = entry.getValue();
							if (modifiableField.type == DataType.IMAGE) {
								addValueImage(metrics, rowLayout, (byte[]) value, modifiableField, alternate);
							} else {
								addValueText(metrics, rowLayout, (String) value, modifiableField, alternate);
							}
						}
						rowsView.addView(rowLayout);
						alternate = !alternate;
					}
					// Each frozen heading takes the width and height of its rowsView twin, and
					// trackSize and trackText keep the pair in step afterwards.
					for (TextView valueText : coupledHeadings.keySet()) {
						TextView headingText = coupledHeadings.get(valueText);
						if (valueText.getWidth() != headingText.getWidth()) {
							headingText.setWidth(valueText.getWidth());
						}
						if (valueText.getHeight() != headingText.getHeight()) {
							headingText.setHeight(valueText.getHeight());
						}
						trackSize(valueText, headingText);
						trackText(valueText, headingText);
					}
					// Scrolling to the top is posted so it runs after the new rows have been
					// queued for layout.
					post(new Runnable() {
						@Override public void run() {
							tableVScroller.fullScroll(android.widget.ScrollView.FOCUS_UP);
						}
					});
				}
			}
		} catch (SQLException ex) {
			logException(ex);
		} finally {
			if (headingView != null) {
				post(new Runnable() {
					@Override public void run() {
						headingView.setVisibility(View.VISIBLE);
					}
				});
			}
			if (cursor != null) cursor.close();
		}
	}

	/**
	 * A null path reports export failure; otherwise the message shows where the rows were written.
	 */
	@Override protected void finishExport(String filePath) {
		if (filePath != null) {
			message(R.string.rows_exported, filePath);
		} else
			message(R.string.export_failure);
	}

	/**
	 * On success walks the heading row of rowsView and renames every heading whose FieldInfo name
	 * equals the old or the new name, updating both the shown text and that FieldInfo, then the
	 * passed field itself.
	 */
	@Override protected void finishFieldRename(boolean success, FieldInfo field, String newFieldName) {
		if (success) {
			if (rowsView.getChildCount() > 0) {
				TableRow headingRow = (TableRow) rowsView.getChildAt(0);
				if (headingRow != null) {
					String oldFieldName = field.name;
					for (int pos = 0, size = headingRow.getChildCount(); pos < size; pos++) {
						View header = headingRow.getChildAt(pos);
						LinearLayout headerView = (header instanceof LinearLayout) ? (LinearLayout) header : null;
						if (headerView != null) {
							View headerText = headerView.getChildAt(0);
							if (headerText instanceof TextView) {
								TextView headingField = (TextView) headerText;
								FieldInfo headingFieldInfo = getFieldInfo(headingField);
								if (headingFieldInfo != null) {
									if (headingFieldInfo.name.equals(newFieldName) || headingFieldInfo.name.equals(oldFieldName)) {
										headingField.setText(newFieldName);
										headingFieldInfo.name = newFieldName;
									}
								}
							}
						}
					}
				}
			}
			field.name = newFieldName;
		} else {
			message(newFieldName, R.string.invalid_column_name);
		}
	}

	@Override protected void finishSetFieldType(boolean success) {
		if (success) {
			display(false);
		} else {
			message(R.string.database_error);
		}
	}

	/**
	 * Opens the form view on the same database, view and query and closes this activity, so the
	 * form view takes its place.
	 */
	@Override protected void finishSetViewType(boolean success, int startRow, int rowLimit) {
		if (success) {
			Intent intent = new Intent(this, FormViewActivity.class);
			intent.putExtra(ActivityAttribute.DATABASE_NAME.value(), databaseName);
			intent.putExtra(ActivityAttribute.VIEW_NAME.value(), viewName);
			intent.putExtra(ActivityAttribute.QUERY.value(), query);
			// Page for the form view: (page * startRow) / rowLimit with integer division, e.g.
			// page 2, startRow 50, rowLimit 25 gives 4; a rowLimit of 0 throws
			// ArithmeticException.
			intent.putExtra(ActivityAttribute.PAGE.value(), (page * startRow) / rowLimit);
			startActivity(intent);
			finish();
		} else {
			message(R.string.database_error);
		}
	}

	/**
	 * Shows the sort dialog: one row of field and direction spinners per sort level, prefilled
	 * from view.sort, then blank rows up to DataSource.getMaxSort().
	 */
	@Override protected void finishSortRows1(final ViewInfo view) {
		updateState(view);
		// With no fields there is nothing to sort on, so only a message is shown.
		if (view.fields.isEmpty()) {
			message(viewName, R.string.no_columns);
		} else {
			View sortView = getLayoutInflater().inflate(R.layout.sort_rows, null);
			final TableLayout tableView = sortView.findViewById(R.id.sort_table);
			final LinkedList<String> fields = new LinkedList<>();
			for (FieldInfo field : view.fields.values()) fields.add(field.name);
			// Field names are sorted alphabetically and the "none" entry is put at index 0, so
			// spinner positions index this list directly.
			Collections.sort(fields);
			fields.addFirst(getString(R.string.none));
			ArrayAdapter<String> fieldAdapter = new ArrayAdapter<>(this,
					android.R.layout.simple_spinner_item, fields);
			fieldAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			final List<String> orders = Arrays.asList(
					getString(R.string.ascending),
					getString(R.string.descending)
			);
			ArrayAdapter<String> orderAdapter = new ArrayAdapter<>(this,
					android.R.layout.simple_spinner_item, orders);
			orderAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			TableRow.LayoutParams layoutParams = new TableRow.LayoutParams();
			layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
			layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
			layoutParams.weight = 1;
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			setMargins(metrics, layoutParams, 0, 10, 0, 0);
			// curRow starts at 1 and counts rows already added, so prefilled plus blank rows total
			// maxSort; with maxSort 3 and one existing sort entry, one prefilled and two blank
			// rows are built.
			int curRow = 1;
			// Sort entries with a null direction or a field id missing from view.fields are
			// skipped and don't use up a row.
			for (Integer k : view.sort.keySet()) {
				SortDirection v = view.sort.get(k);
				if (v == null) continue;
				String order = (v == SortDirection.ASC) ? getString(R.string.ascending) : getString(R.string.descending);
				FieldInfo field = view.fields.get(k);
				if (field == null) continue;
				String fieldName = field.name;
				Spinner fieldSpinner = new Spinner(this);
				fieldSpinner.setAdapter(fieldAdapter);
				int fieldPos = fields.indexOf(fieldName);
				if (fieldPos != -1) fieldSpinner.setSelection(fieldPos);
				Spinner orderSpinner = new Spinner(this);
				orderSpinner.setAdapter(orderAdapter);
				int orderPos = orders.indexOf(order);
				if (orderPos != -1) orderSpinner.setSelection(orderPos);
				TableRow fieldRow = new TableRow(this);
				fieldRow.addView(fieldSpinner, layoutParams);
				fieldRow.addView(orderSpinner, layoutParams);
				tableView.addView(fieldRow, layoutParams);
				curRow++;
			}
			// If view.sort already yielded more rows than maxSort, this loop adds none.
			int maxSort = DataSource.getMaxSort();
			for (; curRow <= maxSort; curRow++) {
				Spinner fieldSpinner = new Spinner(this);
				fieldSpinner.setAdapter(fieldAdapter);
				Spinner orderSpinner = new Spinner(this);
				orderSpinner.setAdapter(orderAdapter);
				TableRow fieldRow = new TableRow(this);
				fieldRow.addView(fieldSpinner, layoutParams);
				fieldRow.addView(orderSpinner, layoutParams);
				tableView.addView(fieldRow, layoutParams);
			}
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setView(sortView);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override public void onClick(DialogInterface dialog, int which) {
					Map<Integer, SortDirection> sort = new LinkedHashMap<>();
					// Reads spinner rows from child index 2 on, so the sort table's first two
					// children are not treated as sort rows.
					for (int pos = 2, size = tableView.getChildCount(); pos < size; pos++) {
						TableRow fieldRow = (TableRow) tableView.getChildAt(pos);
						Spinner fieldSpinner = (Spinner) fieldRow.getChildAt(0);
						Spinner orderSpinner = (Spinner) fieldRow.getChildAt(1);
						int fieldIndex = fieldSpinner.getSelectedItemPosition();
						int orderIndex = orderSpinner.getSelectedItemPosition();
						// Index 0 maps to "none", which matches no field name unless a column
						// bears that same name, so such rows add nothing to the sort.
						String fieldName = fields.get(fieldIndex);
						SortDirection direction = orders.get(orderIndex).equals(getString(R.string.ascending)) ?
								SortDirection.ASC : SortDirection.DESC;
						// The map's insertion order is the sort priority; a field chosen twice
						// keeps its first direction, and every field sharing the chosen name is
						// added.
						for (FieldInfo modifiableField : view.fields.values()) {
							if (modifiableField.name.equals(fieldName) &&
								!sort.containsKey(modifiableField.id)
							) {
								sort.put(modifiableField.id, direction);
							}
						}
					}
					sortRows(sort);
				}
			});
			builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
				@Override public void onClick(DialogInterface dialog, int which) {
				}
			});
			showNoKeyboard(builder);
		}
	}

	@Override protected ViewType getViewType() {
		return ViewType.TABLE;
	}

	/**
	 * Preselects the column's current type by a case-insensitive match of its enum name against
	 * the type_values array; with no match no dialog is shown.
	 */
	@Override protected void handleChangeType(final TextView valueView, final FieldInfo field) {
		View typeView = getLayoutInflater().inflate(R.layout.column_type1, null);
		final Spinner typeSpinner = typeView.findViewById(R.id.column_type_type);
		final String[] typeNames = getResources().getStringArray(R.array.type_values);
		int fieldTypeIndex = -1;
		for (int typeIndex = 0; typeIndex < typeNames.length; typeIndex++) {
			if (typeNames[typeIndex].equalsIgnoreCase(field.type.name())) {
				fieldTypeIndex = typeIndex;
				break;
			}
		}
		if (fieldTypeIndex == -1) return;
		typeSpinner.setSelection(fieldTypeIndex);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(typeView);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface dialog, int which) {
				int dataTypeIndex = typeSpinner.getSelectedItemPosition();
				// A spinner with no selection falls back to the first type in the array.
				if (dataTypeIndex == -1) dataTypeIndex = 0;
				// Upper-casing uses Locale.ENGLISH so a device locale such as Turkish can't change
				// letter casing and break the enum lookup.
				final DataType type = DataType.getValueOf(typeNames[dataTypeIndex].toUpperCase(Locale.ENGLISH));
				// The type change runs only after the user confirms it in a second dialog.
				confirm(R.string.confirm_change_column_type, field.name, new Runnable() {
					@Override public void run() {
						setFieldType(valueView, field, type);
					}
				});
			}
		});
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface dialog, int which) {
			}
		});
		showNoKeyboard(builder);
	}

	/**
	 * Asks for confirmation, then deletes the column by its field id.
	 */
	@Override protected void handleDeleteField(final TextView valueView, final FieldInfo field) {
		confirm(R.string.confirm_deletion,
				getString(R.string.the_column).toLowerCase(Locale.ENGLISH),
				new Runnable() {
					@Override public void run() {
						deleteField(field.id);
				}
			}
		);
	}

	/**
	 * Creates a column from a name and a type; the name is trimmed, a blank name only shows a
	 * message, and the type comes from the spinner position in type_values.
	 */
	@Override protected void handleNewField() {
		final View inputBox = getLayoutInflater().inflate(R.layout.field_props1, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(inputBox);
		final Spinner typeSpinner = inputBox.findViewById(R.id.field_props_type);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface dialog, int which) {
				CharSequence chars = ((TextView) inputBox.findViewById(R.id.field_props_name)).getText();
				String fieldName = (chars == null) ? "" : chars.toString().trim();
				int dataTypeIndex = typeSpinner.getSelectedItemPosition();
				if (dataTypeIndex == -1) dataTypeIndex = 0;
				DataType type = DataType.getValueOf(
						getResources().getStringArray(R.array.type_values)[dataTypeIndex].toUpperCase(Locale.ENGLISH)
				);
				if (fieldName.length() > 0) {
					createField(fieldName, type);
				} else {
					message(R.string.invalid_column_name);
				}
			}
		});
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface dialog, int which) {
			}
		});
		show(builder);
	}

	/**
	 * When the wrapper's tag is set, the cell is a frozen heading and the rename targets its
	 * rowsView twin; otherwise valueView itself is renamed.
	 */
	@Override protected void handleRename(TextView valueView, final FieldInfo field) {
		Object tag = ((LinearLayout) valueView.getParent()).getTag();
		final TextView headingField = (tag != null) ? (TextView) tag : valueView;
		View nameInputBox = getLayoutInflater().inflate(R.layout.heading1, null);
		final EditText editText = nameInputBox.findViewById(R.id.heading_column_name);
		final CharSequence oldFieldName = headingField.getText();
		editText.setText(oldFieldName);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(nameInputBox);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface dialog, int which) {
				CharSequence chars = editText.getText();
				String newFieldName = (chars == null) ? "" : chars.toString().trim();
				// Blank names are rejected, and an unchanged name skips renameField entirely.
				if (newFieldName.length() > 0) {
					if (!oldFieldName.equals(newFieldName)) {
						renameField(headingField, field, newFieldName);
					}
				} else {
					message(R.string.invalid_column_name);
				}
			}
		});
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override public void onClick(DialogInterface dialog, int which) {
			}
		});
		show(builder);
	}

	/**
	 * Asks the base class to switch to form view; the outcome arrives in finishSetViewType.
	 */
	@Override protected void handleView() {
		setViewType(ViewType.FORM);
	}

	/**
	 * freezeHeader picks which layout is inflated, data2 when set and data1 otherwise.
	 */
	@Override protected void setContent() {
		if (settings.freezeHeader) {
			setContentView(R.layout.data2, R.id.data_root);
		} else {
			setContentView(R.layout.data1, R.id.data_root);
		}
	}

	/**
	 * Hands each heading TextView in the heading row of rowsView to the visitor in column order
	 * and returns true as soon as one visit returns true; false for an empty table or when none
	 * does.
	 */
	@Override protected boolean visitColumns(ColumnVisitor columnVisitor) {
		if (rowsView.getChildCount() == 0) return false;
		TableRow headingRow = (TableRow) rowsView.getChildAt(0);
		for (int pos = 0, size = headingRow.getChildCount(); pos < size; pos++) {
			View header = headingRow.getChildAt(pos);
			//noinspection RedundantCast
			LinearLayout headerView = (header instanceof LinearLayout) ? (LinearLayout) header : null;
			if (headerView != null && headerView.getChildCount() != 0) {
				TextView headerText = (TextView) headerView.getChildAt(0);
				if (columnVisitor.visit(headerText)) return true;
			}
		}
		return false;
	}

	/**
	 * Builds one heading cell with the field name and the field info attached, and returns the
	 * TextView so finishDisplay can couple rowsView headings with frozen ones.
	 */
	private TextView addFieldText(
			DisplayMetrics metrics, TableRow rowLayout, FieldInfo field
	) {
		LinearLayout valueLayout = new LinearLayout(this);
		valueLayout.setClickable(true);
		valueLayout.setBackgroundResource(R.drawable.heading);
		registerForContextMenu(valueLayout);
		valueLayout.setOnClickListener(clickListener);
		TextView valueView = new TextView(this);
		valueView.setTextSize(settings.textSize);
		valueView.setTypeface(Typeface.defaultFromStyle(settings.textStyle));
		valueView.setTextColor(getColorValue(R.color.white));
		valueView.setText(field.name);
		valueView.setMinimumHeight(settings.textSize + 2);
		setFieldInfo(valueView, field);
		DataType type = field.type;
		// Numbers are right-aligned and booleans and images centred, matching the alignment of
		// value cells in addValueText.
		if (type == DataType.BOOLEAN) {
			valueView.setGravity(Gravity.CENTER_HORIZONTAL);
		} else if (type == DataType.INTEGER) {
			valueView.setGravity(Gravity.RIGHT);
		} else if (type == DataType.REAL) {
			valueView.setGravity(Gravity.RIGHT);
		} else if (type == DataType.IMAGE) {
			valueView.setGravity(Gravity.CENTER_HORIZONTAL);
		}
		TableRow.LayoutParams layoutParams = new TableRow.LayoutParams();
		setMargins(metrics, layoutParams, 10, 5, 10, 5);
		valueLayout.addView(valueView, layoutParams);
		// Every cell has a right margin of 1 and only the first column also a left margin of 1, so
		// neighbouring cells are separated by a single 1-unit gap.
		if (field.pos == 1) {
			layoutParams = new TableRow.LayoutParams();
			setMargins(metrics, layoutParams, 1, 1, 1, 1);
			layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
			layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
		} else {
			layoutParams = new TableRow.LayoutParams();
			setMargins(metrics, layoutParams, 0, 1, 1, 1);
			layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
			layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
		}
		rowLayout.addView(valueLayout, layoutParams);
		return valueView;
	}

	/**
	 * Builds one image cell: the bytes go through ImageUtil.createScaledImage and are shown
	 * centred inside, with the stripe background chosen by alternate and the dark setting.
	 */
	private void addValueImage(
			DisplayMetrics metrics, TableRow rowLayout, byte[] bytes, FieldInfo field, boolean alternate
	) {
		LinearLayout valueLayout = new LinearLayout(this);
		valueLayout.setOrientation(LinearLayout.VERTICAL);
		valueLayout.setClickable(true);
		if (alternate) {
			valueLayout.setBackgroundResource(
					settings.isDark() ? R.drawable.dark_row2 : R.drawable.light_row2
			);
		} else {
			valueLayout.setBackgroundResource(
					settings.isDark() ? R.drawable.dark_row1 : R.drawable.light_row1
			);
		}
		registerForContextMenu(valueLayout);
		valueLayout.setOnClickListener(clickListener);
		ImageView valueView = new ImageView(this);
		valueView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		setImage(valueView, ImageUtil.createScaledImage(bytes));
		TableRow.LayoutParams layoutParams = new TableRow.LayoutParams();
		setMargins(metrics, layoutParams, 10, 10, 10, 10);
		valueLayout.addView(valueView, layoutParams);
		// Value cells have top margin 0 and bottom 1, so stacked rows share one 1-unit gap, while
		// heading cells also keep a top margin of 1.
		if (field.pos == 1) {
			layoutParams = new TableRow.LayoutParams();
			setMargins(metrics, layoutParams, 1, 0, 1, 1);
			layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
			layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
		} else {
			layoutParams = new TableRow.LayoutParams();
			setMargins(metrics, layoutParams, 0, 0, 1, 1);
			layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
			layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
		}
		rowLayout.addView(valueLayout, layoutParams);
	}

	/**
	 * Builds one text cell; the value TextView is always child 0 of the wrapper, which
	 * displayFooterText and onCreateContextMenu rely on.
	 */
	private void addValueText(
			DisplayMetrics metrics, TableRow rowLayout, String value, FieldInfo field, boolean alternate
	) {
		LinearLayout valueLayout = new LinearLayout(this);
		valueLayout.setOrientation(LinearLayout.VERTICAL);
		valueLayout.setClickable(true);
		if (alternate) {
			valueLayout.setBackgroundResource(
					settings.isDark() ? R.drawable.dark_row2 : R.drawable.light_row2
			);
		} else {
			valueLayout.setBackgroundResource(
					settings.isDark() ? R.drawable.dark_row1 : R.drawable.light_row1
			);
		}
		registerForContextMenu(valueLayout);
		valueLayout.setOnClickListener(clickListener);
		TextView valueView = new TextView(this);
		valueView.setTextSize(settings.textSize);
		valueView.setTypeface(Typeface.defaultFromStyle(settings.textStyle));
		valueView.setTextColor(getColorValue(settings.isDark() ? R.color.white : R.color.black));
		valueView.setText(value);
		valueView.setMinimumHeight(settings.textSize + 2);
		DataType type = field.type;
		if (type == DataType.BOOLEAN) {
			valueView.setGravity(Gravity.CENTER_HORIZONTAL);
		} else if (type == DataType.INTEGER) {
			valueView.setGravity(Gravity.RIGHT);
		} else if (type == DataType.REAL) {
			valueView.setGravity(Gravity.RIGHT);
		}
		TableRow.LayoutParams layoutParams = new TableRow.LayoutParams();
		setMargins(metrics, layoutParams, 10, 5, 10, 5);
		valueLayout.addView(valueView, layoutParams);
		// The week-day line goes below the value as child 1, the child displayFooterText removes
		// and rebuilds.
		if (settings.showWeekDay) {
			if (field.type == DataType.DATE || field.type == DataType.DATE_TIME) {
				addWeekDayText(metrics, valueLayout, value);
			}
		}
		if (field.pos == 1) {
			layoutParams = new TableRow.LayoutParams();
			setMargins(metrics, layoutParams, 1, 0, 1, 1);
			layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
			layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
		} else {
			layoutParams = new TableRow.LayoutParams();
			setMargins(metrics, layoutParams, 0, 0, 1, 1);
			layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
			layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
		}
		rowLayout.addView(valueLayout, layoutParams);
	}

	/**
	 * Adds a smaller grey week-day line under a date value; nothing is added when the helper
	 * returns null or an empty string.
	 */
	private void addWeekDayText(
			DisplayMetrics metrics, LinearLayout valueLayout, String text
	) {
		String weekDay = getDateTimeHelper().getWeekDay(text);
		if (weekDay != null && weekDay.length() != 0) {
			TextView weekDayView = new TextView(this);
			// Integer arithmetic: text size 16 gives 64 / 5 = 12 and 15 gives 12, so the week day
			// is about four fifths of the value's size.
			weekDayView.setTextSize(settings.textSize * 4 / 5);
			weekDayView.setTypeface(Typeface.defaultFromStyle(settings.textStyle));
			weekDayView.setTextColor(getColorValue(
					settings.isDark() ? R.color.light_gray : R.color.dark_gray
			));
			weekDayView.setText(weekDay);
			TableRow.LayoutParams layoutParams = new TableRow.LayoutParams();
			setMargins(metrics, layoutParams, 10, 0, 10, 5);
			valueLayout.addView(weekDayView, layoutParams);
		}
	}
}
