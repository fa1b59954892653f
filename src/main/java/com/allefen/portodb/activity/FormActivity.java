/*
 * Shows the records of one table as a vertical form: each record becomes a group of two-cell
 * TableRows in rowsView, one per field, with the field name in cell 0 and the value in cell 1. A
 * record may be led by a record-id row spanning both cells, and separator rows stand between
 * records. finishDisplay2 builds this layout from a cursor and finishCreateRow appends one new
 * record, while select, deselect, rename, footer and visit methods all walk the same row and cell
 * structure and depend on it staying fixed. Menu choices are routed through ContextMenuListener
 * and inherited menu-item fields, and the finish callbacks redraw the form or show a message once
 * a result comes back. Switching to table view hands the database, table, query, pass and position
 * to TableActivity and closes this activity.
 */
package com.allefen.portodb.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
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
import com.allefen.portodb.db.ColumnInfo;
import com.allefen.portodb.db.DataSource;
import com.allefen.portodb.db.DataType;
import com.allefen.portodb.db.SortDirection;
import com.allefen.portodb.db.TableInfo;
import com.allefen.portodb.db.ViewType;
import com.allefen.portodb.util.DateTimeHelper;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class FormActivity extends BaseEditableDataActivity {

    /**
     * Builds the menu for a long-pressed cell layout from the view at child 0. A row id of 0 is
     * treated as a field-name cell and gets field commands; any other id gets value and record
     * commands for that record. Form wording maps onto the table-view commands, so moving a field
     * up or down sends move_column_left or move_column_right.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (v instanceof LinearLayout) {
            LinearLayout layout = (LinearLayout)v;
            int count = layout.getChildCount();
            // Cells built here always hold their view at child 0, so an empty layout gets nothing
            // beyond what the superclass added.
            if (count == 0) return;
            View child = layout.getChildAt(0);
            int id = getRowId(child);
            ColumnInfo info = getColumnInfo(child);
            // Without ColumnInfo attached, the view is neither a field-name cell nor a value cell,
            // and no items are added.
            if (info == null) return;
            if (id == 0) setMenuHeaderTitle(menu, info.name); else
                setMenuHeaderTitle(menu, R.string.options);
            TextView tv = null;
            if (child instanceof TextView) tv = (TextView)child;
            ImageView iv = null;
            if (child instanceof ImageView) iv = (ImageView)child;
            if (id == 0) {
                // Search is offered only while pass is null.
                if (pass == null) {
                    MenuItem mi = menu.add(R.string.search);
                    mi.setOnMenuItemClickListener(
                            new ContextMenuListener(child, id, R.string.search));
                }
                // Every structural change to the field is left out while the form is locked.
                if (! locked) {
                    MenuItem mi = menu.add(R.string.delete_field);
                    mi.setOnMenuItemClickListener(
                            new ContextMenuListener(child, id, R.string.delete_column));
                    mi = menu.add(R.string.rename_field);
                    mi.setOnMenuItemClickListener(
                            new ContextMenuListener(child, id, R.string.rename_column));
                    // Move up needs info.pos above 1 and move down needs it below info.count; with
                    // pos 1 of 3 only move down is offered, and with pos 3 of 3 only move up.
                    if (info.pos > 1) {
                        mi = menu.add(R.string.move_field_up);
                        mi.setOnMenuItemClickListener(
                                new ContextMenuListener(child, id, R.string.move_column_left));
                    }
                    if (info.pos < info.count) {
                        mi = menu.add(R.string.move_field_down);
                        mi.setOnMenuItemClickListener(
                                new ContextMenuListener(child, id, R.string.move_column_right));
                    }
                    // A relationship field offers a new related field instead of a type change;
                    // image fields offer neither.
                    if (info.type == DataType.RELATIONSHIP) {
                        mi = menu.add(R.string.change_related_field);
                        mi.setOnMenuItemClickListener(
                                new ContextMenuListener(child, id, R.string.change_related_column));
                    } else if (info.type != DataType.IMAGE) {
                        mi = menu.add(R.string.change_field_type);
                        mi.setOnMenuItemClickListener(
                                new ContextMenuListener(child, id, R.string.change_column_type));
                    }
                }
            } else {
                if (tv != null) {
                    if (! locked) {
                        // A value with relDigest set comes from a related record, so it can be
                        // cleared but not edited in place.
                        if (info.relDigest == null) {
                            MenuItem mi = menu.add(R.string.edit_value);
                            mi.setOnMenuItemClickListener(
                                    new ContextMenuListener(child, id, R.string.edit_value));
                        }
                        MenuItem mi = menu.add(R.string.clear_value);
                        mi.setOnMenuItemClickListener(
                                new ContextMenuListener(child, id, R.string.clear_value));
                    }
                    MenuItem mi = menu.add(R.string.copy_value);
                    mi.setOnMenuItemClickListener(
                            new ContextMenuListener(child, id, R.string.copy_value));
                    // One extra action follows the field type; address and URL both use the
                    // navigate command.
                    if (info.type == DataType.PHONE) {
                        mi = menu.add(R.string.dial_number);
                        mi.setOnMenuItemClickListener(
                                new ContextMenuListener(child, id, R.string.dial_number));
                    } else if (info.type == DataType.ADDRESS) {
                        mi = menu.add(R.string.navigate_to);
                        mi.setOnMenuItemClickListener(
                                new ContextMenuListener(child, id, R.string.navigate_to));
                    } else if (info.type == DataType.URL) {
                        mi = menu.add(R.string.navigate_to);
                        mi.setOnMenuItemClickListener(
                                new ContextMenuListener(child, id, R.string.navigate_to));
                    } else if (info.type == DataType.EMAIL) {
                        mi = menu.add(R.string.email_to);
                        mi.setOnMenuItemClickListener(
                                new ContextMenuListener(child, id, R.string.email_to));
                    }
                }
                // Image cells get only edit and clear, and only while unlocked.
                if (iv != null && ! locked) {
                    if (info.relDigest == null) {
                        MenuItem mi = menu.add(R.string.edit_image);
                        mi.setOnMenuItemClickListener(
                                new ContextMenuListener(child, id, R.string.edit_value));
                    }
                    MenuItem mi = menu.add(R.string.clear_image);
                    mi.setOnMenuItemClickListener(
                            new ContextMenuListener(child, id, R.string.clear_value));
                }
                MenuItem mi = menu.add(R.string.table_view);
                mi.setOnMenuItemClickListener(
                        new ContextMenuListener(child, id, R.string.table_view));
                if (! locked) {
                    mi = menu.add(R.string.delete_record);
                    mi.setOnMenuItemClickListener(
                            new ContextMenuListener(child, id, R.string.delete_row));
                    mi = menu.add(R.string.copy_record);
                    mi.setOnMenuItemClickListener(
                            new ContextMenuListener(child, id, R.string.copy_row));
                    mi = menu.add(R.string.move_record);
                    mi.setOnMenuItemClickListener(
                            new ContextMenuListener(child, id, R.string.move_row));
                    // Selecting is offered only while no selection exists, that is while selected
                    // is null.
                    if (selected == null) {
                        mi = menu.add(R.string.select_record);
                        mi.setOnMenuItemClickListener(
                                new ContextMenuListener(child, id, R.string.select_row));
                    }
                }
            }
        }
    }

    /**
     * Creates every option item and keeps each in an inherited field. Only the new-record item
     * gets an icon and may appear in the action bar. Returning true lets the menu be shown.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        newColumnMenuItem = menu.add(R.string.new_field);
        newRowMenuItem = menu.add(R.string.new_record);
        newRowMenuItem.setIcon(R.drawable.ic_add_white_24dp);
        newRowMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        refreshMenuItem = menu.add(R.string.refresh);
        lockMenuItem = menu.add(R.string.lock);
        unlockMenuItem = menu.add(R.string.unlock);
        viewMenuItem = menu.add(R.string.table_view);
        deleteAllRowsMenuItem = menu.add(R.string.delete_all_records);
        deleteSelectedRowsMenuItem = menu.add(R.string.delete_selected_records);
        deleteSearchedRowsMenuItem = menu.add(R.string.delete_searched_records);
        copyAllRowsMenuItem = menu.add(R.string.copy_all_records);
        copySelectedRowsMenuItem = menu.add(R.string.copy_selected_records);
        copySearchedRowsMenuItem = menu.add(R.string.copy_searched_records);
        moveAllRowsMenuItem = menu.add(R.string.move_all_records);
        moveSelectedRowsMenuItem = menu.add(R.string.move_selected_records);
        moveSearchedRowsMenuItem = menu.add(R.string.move_searched_records);
        exportAllRowsMenuItem = menu.add(R.string.export_all_records);
        exportSelectedRowsMenuItem = menu.add(R.string.export_selected_records);
        exportSearchedRowsMenuItem = menu.add(R.string.export_searched_records);
        importRowsMenuItem = menu.add(R.string.import_records);
        sortRowsMenuItem = menu.add(R.string.sort_records);
        settingsMenuItem = menu.add(R.string.settings);
        return true;
    }

    /**
     * The import runs only after the user confirms the dialog.
     */
    @Override
    protected void confirmImportFromExport(final String exportName) {
        confirm(
                R.string.confirm_import, getString(R.string.the_records).toLowerCase(Locale.ENGLISH),
                new Runnable() {
                    @Override
                    public void run() {
                        importFileFromExport(exportName);
                    }
                });
    }

    /**
     * Same confirmation as for an export, for a file picked by Uri.
     */
    @Override
    protected void confirmImportFromOther(final Uri uri) {
        confirm(
                R.string.confirm_import, getString(R.string.the_records).toLowerCase(Locale.ENGLISH),
                new Runnable() {
                    @Override
                    public void run() {
                        importFileFromOther(uri);
                    }
                });
    }

    /**
     * Restores the normal background of every value cell of record id: the current record (rowId)
     * gets row4, any other row1. The inner loop starts at child 1, so name cells are skipped, and
     * id rows and separator rows, which hold only one child, are never entered.
     */
    @Override
    protected void deselect(View v, int id) {
        int vcount = rowsView.getChildCount();
        for (int r = 0; r < vcount; r++) {
            TableRow row = (TableRow) rowsView.getChildAt(r);
            if (row != null) {
                int ccount = row.getChildCount();
                for (int c = 1; c < ccount; c++) {
                    View cell = row.getChildAt(c);
                    LinearLayout layout = null;
                    if (cell instanceof LinearLayout) layout = (LinearLayout) cell;
                    if (layout != null) {
                        View child = layout.getChildAt(0);
                        if (child instanceof TextView || child instanceof ImageView) {
                            if (getRowId(child) == id) {
                                if (id == rowId)
                                    layout.setBackgroundResource(
                                            settings.isDark() ? R.drawable.dark_row4 : R.drawable.light_row4);
                                else
                                    layout.setBackgroundResource(
                                            settings.isDark() ? R.drawable.dark_row1 : R.drawable.light_row1);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Same walk as deselect, applied to every record, so any selection highlight is lost while the
     * current-record highlight is kept.
     */
    @Override
    protected void deselectAll() {
        int vcount = rowsView.getChildCount();
        for (int r = 0; r < vcount; r++) {
            TableRow row = (TableRow) rowsView.getChildAt(r);
            if (row != null) {
                int ccount = row.getChildCount();
                for (int c = 1; c < ccount; c++) {
                    View v = row.getChildAt(c);
                    LinearLayout layout = null;
                    if (v instanceof LinearLayout) layout = (LinearLayout) v;
                    if (layout != null) {
                        View child = layout.getChildAt(0);
                        if (child instanceof TextView || child instanceof ImageView) {
                            if (getRowId(child) == rowId)
                                layout.setBackgroundResource(
                                        settings.isDark() ? R.drawable.dark_row4 : R.drawable.light_row4);
                            else
                                layout.setBackgroundResource(
                                        settings.isDark() ? R.drawable.dark_row1 : R.drawable.light_row1);
                        }
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the extra lines under a value view after its value changed. Every child of the
     * value layout after index 0 is removed, from the end backwards so the indices still to remove
     * stay valid, then week day and related-record id lines are added again as the settings ask.
     * With both settings off nothing is touched.
     */
    @Override
    protected void displayFooterText(DisplayMetrics metrics, View footer,
                                     ColumnInfo info, int relRowId) {
        if (settings.showWeekDay || settings.showRelatedRecordIds) {
            LinearLayout layout = (LinearLayout)footer.getParent();
            int count = layout.getChildCount();
            for (int i = count - 1; i > 0; i--) {
                layout.removeViewAt(i);
            }
            // The week day is derived from the shown text, so it only applies to date and
            // date-time text views.
            if (settings.showWeekDay &&
                    (info.type == DataType.DATE || info.type == DataType.DATE_TIME) &&
                    footer instanceof TextView) {
                CharSequence cs = ((TextView)footer).getText();
                if (cs != null) addWeekDayText(metrics, layout, cs.toString());
            }
            // relRowId -1 means there is no related record, so no id line is added.
            if (settings.showRelatedRecordIds && relRowId != -1)
                addRelatedRowIdText(metrics, layout, relRowId);
        }
    }

    /**
     * Returns the field-name TextView in the same TableRow as value view v: the layout holding v
     * is located in its row and the cell one to its left is taken. If v's layout is already the
     * name cell at index 0, the index becomes -1, getChildAt returns null and so does this method.
     */
    @Override
    protected TextView findColumn(View v) {
        if (rowsView.getChildCount() == 0) return null;
        LinearLayout layout = null;
        ViewParent vp = v.getParent();
        if (vp instanceof LinearLayout) layout = (LinearLayout)vp;
        if (layout == null) return null;
        TableRow row = findRow(v);
        if (row == null) return null;
        int id = row.indexOfChild(layout);
        if (id == -1) return null;
        id--;
        layout = (LinearLayout)row.getChildAt(id);
        if (layout == null) return null;
        int count = layout.getChildCount();
        if (count > 0) return (TextView)layout.getChildAt(0);
        return null;
    }

    /**
     * Each record shows its own name cell per field, so every name cell whose ColumnInfo carries
     * the old name is renamed. Matching the new name as well covers cells that share one
     * ColumnInfo object: the first match renames that object, and the later cells then only match
     * by the new name. info itself is renamed last. A false result only shows the invalid-name
     * message.
     */
    @Override
    protected void finishColumnRename(boolean result, ColumnInfo info, String name) {
        if (result) {
            String origName = info.name;
            int count = rowsView.getChildCount();
            for (int r = 0; r < count; r++) {
                TableRow row = (TableRow)rowsView.getChildAt(r);
                if (row != null) {
                    View cell = row.getChildAt(0);
                    LinearLayout layout = null;
                    if (cell instanceof LinearLayout) layout = (LinearLayout)cell;
                    if (layout != null) {
                        cell = layout.getChildAt(0);
                        if (cell instanceof TextView) {
                            TextView textView = (TextView)cell;
                            ColumnInfo col = getColumnInfo(textView);
                            if (col != null && (col.name.equals(name) || col.name.equals(origName))) {
                                textView.setText(name);
                                col.name = name;
                            }
                        }
                    }
                }
            }
            info.name = name;
        } else message(name, R.string.invalid_field_name);
    }

    /**
     * A null table means the name was rejected; otherwise the new state is stored and the whole
     * form redrawn.
     */
    @Override
    protected void finishCreateColumn1(TableInfo table, String name) {
        if (table == null) message(name, R.string.invalid_field_name); else {
            updateState(table);
            display(false);
        }
    }

    /**
     * Same handling as finishCreateColumn1.
     */
    @Override
    protected void finishCreateColumn2(TableInfo table, String name) {
        if (table == null) message(name, R.string.invalid_field_name); else {
            updateState(table);
            display(false);
        }
    }

    /**
     * Appends a newly created record to the end of rowsView instead of redrawing everything. id -1
     * means the insert failed. When timestamp is not null, date, time and date-time fields start
     * with it formatted for their type; other fields, and every field when timestamp is null,
     * start empty.
     */
    @Override
    protected void finishCreateRow(int id, TableInfo info, Date timestamp) {
        if (id == -1) message(R.string.database_error); else {
            // With no fields there is nothing to show, so the empty notice replaces all rows.
            if (info.columns.isEmpty()) {
                noDataView.setVisibility(View.VISIBLE);
                rowsView.removeAllViews();
            } else {
                noDataView.setVisibility(View.GONE);
                DisplayMetrics metrics = getResources().getDisplayMetrics();
                // A separator is needed only when some record is already shown.
                if (rowsView.getChildCount() > 0) addSeparator(metrics);
                if (settings.showRecordIds) {
                    TableRow row = new TableRow(this);
                    addIdText(row, id);
                    rowsView.addView(row);
                }
                DateTimeHelper dateTimeHelper = getDateTimeHelper();
                for (ColumnInfo column: info.columns.values()) {
                    TableRow row = new TableRow(this);
                    addColumnText(metrics, row, column);
                    // A relationship whose related field is an image is shown as an image cell
                    // too.
                    if (column.type == DataType.IMAGE ||
                            column.relType == DataType.IMAGE)
                        addValueImage(metrics, row, null, column, id, -1, new FoundView());
                    else if (timestamp == null)
                        addValueText(metrics, row, null, column, id, -1, new FoundView());
                    else if (column.type == DataType.DATE)
                        addValueText(metrics, row, dateTimeHelper.getDateStr(timestamp),
                                column, id, -1, new FoundView());
                    else if (column.type == DataType.TIME)
                        addValueText(metrics, row, dateTimeHelper.getTimeStr(timestamp),
                                column, id, -1, new FoundView());
                    else if (column.type == DataType.DATE_TIME)
                        addValueText(metrics, row, dateTimeHelper.getDateTimeStr(timestamp),
                                column, id, -1, new FoundView());
                    else
                        addValueText(metrics, row, null, column, id, -1, new FoundView());
                    rowsView.addView(row);
                }
                // Posted so the scroll runs after the new rows are laid out; scrolling down brings
                // the new record into view.
                post(new Runnable() {
                    @Override
                    public void run() {
                        tableVScroller.fullScroll(View.FOCUS_DOWN);
                    }
                });
            }
        }
    }

    /**
     * Redraws every record from cursor. The cursor is closed on each path: directly when info is
     * null, otherwise in the finally block, which also runs on the early returns for no fields or
     * a null cursor.
     */
    @Override
    protected void finishDisplay2(TableInfo info, Cursor cursor, DataSource source, boolean restore) {
        updateState(info);
        if (info == null) {
            noDataView.setText(R.string.invalid_table_name);
            noDataView.setVisibility(View.VISIBLE);
        } else {
            if (info.columns.isEmpty()) noDataView.setVisibility(View.VISIBLE); else
                noDataView.setVisibility(View.GONE);
        }
        rowsView.removeAllViews();
        pagingView.setVisibility(View.GONE);
        updateSearchView();
        updateSelectView();
        if (info == null) {
            if (cursor != null) cursor.close();
        } else try {
            if (info.columns.isEmpty()) {
                return;
            }
            if (cursor == null) {
                return;
            }
            // Column 1 is the value cell of each two-cell row, so it takes the spare width.
            rowsView.setColumnStretchable(1, true);
            // After start, the loop runs until done reports the end; each pass reads the current
            // record and then moves the cursor by one.
            start(info, cursor, restore);
            Collection<Collection<TableRow>> emptyRows = new LinkedList<Collection<TableRow>>();
            final FoundView found = new FoundView();
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            boolean separate = false;
            while (! done(info, cursor)) {
                // Cursor column 0 holds the record id, so field values are read from column 1 on.
                int id = cursor.getInt(0);
                Collection<TableRow> rows = new LinkedList<TableRow>();
                if (settings.showRecordIds) {
                    TableRow row = new TableRow(this);
                    addIdText(row, id);
                    rows.add(row);
                }
                // records without any value are shown after the others
                boolean blank = true;
                int c = 1;
                for (ColumnInfo column : info.columns.values()) {
                    // A relationship field takes two cursor columns: the related record id at c
                    // and its value at c + 1. With fields A text, B relationship, C image, A is
                    // read at 1, B's id at 2 and its value at 3, and C at 4.
                    int relId = -1;
                    if (column.type == DataType.RELATIONSHIP) {
                        relId = source.getRelatedRowId(column, cursor, c);
                        c++;
                    }
                    TableRow row = new TableRow(this);
                    addColumnText(metrics, row, column);
                    if (column.type == DataType.IMAGE ||
                            column.relType == DataType.IMAGE) {
                        byte[] value =
                                (byte[]) source.getColumnRaw(column, cursor, c, pass);
                        // blank stays true only while every field so far is null or empty; a
                        // related record id alone does not make a record non-blank.
                        blank = blank && (value == null || value.length == 0);
                        addValueImage(metrics, row, value, column, id, relId, found);
                    } else {
                        String value =
                                source.getColumnValue(column, cursor, c, pass);
                        blank = blank && (value == null || value.length() == 0);
                        addValueText(metrics, row, value, column, id, relId, found);
                    }
                    rows.add(row);
                    c++;
                }
                // Records with no value at all are held back in emptyRows and placed after every
                // other record.
                if (blank) emptyRows.add(rows); else {
                    // separate puts a separator before every record except the first one placed;
                    // blank records appended later use the same flag, so if all records are blank
                    // the first of them has none.
                    if (separate) addSeparator(metrics); else separate = true;
                    for (TableRow row : rows) rowsView.addView(row);
                }
                cursor.moveToNext();
            }
            for (Collection<TableRow> rows : emptyRows) {
                if (separate) addSeparator(metrics); else separate = true;
                for (TableRow row : rows) rowsView.addView(row);
            }
            // found.row is the value row matching the remembered columnId and rowId. Scrolling to
            // its top minus its own height leaves one row above it; a row at top 600 and height 40
            // scrolls to 560. Otherwise the form starts at the top. Both are posted so the
            // positions are final.
            if (restore && found.row != null)
                post(new Runnable() {
                    @Override
                    public void run() {
                        tableVScroller.scrollTo(0,
                                found.row.getTop() - found.row.getHeight());
                    }
                });
            else post(new Runnable() {
                @Override
                public void run() {
                    tableVScroller.fullScroll(View.FOCUS_UP);
                }
            });
        } catch(SQLException e) {
            logException(e);
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    @Override
    protected void finishExport(String filename) {
        // A null filename reports failure.
        if (filename != null) message(R.string.records_exported, filename);
        else message(R.string.export_failure);
    }

    @Override
    protected void finishImport(int rows) {
        // -1 means the import failed; otherwise the count is shown and the form redrawn to include
        // the new records.
        if (rows != -1) {
            message(R.string.records_imported, Integer.toString(rows));
            display(false);
        } else message(R.string.import_failure);
    }

    @Override
    protected void finishSetColumnType(boolean result) {
        // On success the form is redrawn with the new type.
        if (result) display(false);
        else message(R.string.database_error);
    }

    @Override
    protected void finishSetRelatedColumn2(TableInfo table, String name) {
        // A null table means the name was rejected; otherwise state is stored and the form
        // redrawn.
        if (table == null) message(name, R.string.invalid_field_name); else {
            updateState(table);
            display(false);
        }
    }

    /**
     * On success opens TableActivity with the same database, table, query and pass. The page is
     * scaled by pageSize / pageSize0 with integer division: page 3, pageSize 5 and pageSize0 20
     * give 15 / 20 = 0. columnId and rowId are passed only when not -1. finish() closes this form
     * so it does not stay beneath the table view.
     */
    @Override
    protected void finishSetViewType(boolean result, int pageSize0, int pageSize, int columnId, int rowId) {
        if (result) {
            Intent intent = new Intent(this, TableActivity.class);
            intent.putExtra(ActivityAttribute.DATABASE_NAME.value(), databaseName);
            intent.putExtra(ActivityAttribute.TABLE_NAME.value(), tableName);
            intent.putExtra(ActivityAttribute.QUERY.value(), query);
            intent.putExtra(ActivityAttribute.PASS.value(), pass);
            intent.putExtra(ActivityAttribute.PAGE.value(), page * pageSize / pageSize0);
            if (columnId != -1)
                intent.putExtra(ActivityAttribute.COLUMN_ID.value(), columnId);
            if (rowId != -1)
                intent.putExtra(ActivityAttribute.ROW_ID.value(), rowId);
            startActivity(intent);
            finish();
        } else message(R.string.database_error);
    }

    /**
     * Shows a sort dialog with one row per sort key, each holding a column spinner and a direction
     * spinner, up to DataSource.getMaxSort rows. Existing sort entries come first with their
     * choices preselected, and empty rows fill the rest.
     */
    @Override
    protected void finishSortRows1(final TableInfo info) {
        updateState(info);
        if (info.columns.isEmpty()) message(tableName, R.string.no_columns); else {
            LayoutInflater inflater = getLayoutInflater();
            View layout = inflater.inflate(R.layout.sort_records, null);
            final TableLayout tableView = layout.findViewById(R.id.sort_table);
            final LinkedList<String> columns = new LinkedList<String>();
            // Field names are offered only while pass is null. The names are sorted, then Id and
            // None are put in front: fields Price and Name give None, Id, Name, Price.
            if (pass == null) for (ColumnInfo column: info.columns.values())
                columns.add(column.name);
            Collections.sort(columns);
            columns.addFirst(getString(R.string.id));
            columns.addFirst(getString(R.string.none));
            ArrayAdapter<String> cAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, columns);
            cAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            final List<String> orders = Arrays.asList(getString(R.string.ascending), getString(R.string.descending));
            ArrayAdapter<String> oAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, orders);
            oAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            TableRow.LayoutParams params = new TableRow.LayoutParams();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            params.weight = 1;
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            setMargins(metrics, params, 0, 10, 0, 0);
            // i ends one above the number of prefilled rows, so the loop below adds rows i to max;
            // with 2 entries and max 3, one empty row is added.
            int i = 1;
            for (Integer colId: info.sort.keySet()) {
                SortDirection dir = info.sort.get(colId);
                if (dir == null) continue;
                String order = dir == SortDirection.ASC ? getString(R.string.ascending) :
                        getString(R.string.descending);
                String column;
                // Key -1 stands for the record id; a key with no matching field is skipped and not
                // counted.
                if (colId == -1) column = getString(R.string.id); else {
                    ColumnInfo ci = info.columns.get(colId);
                    if (ci == null) continue;
                    column = ci.name;
                }
                Spinner cSpinner = new Spinner(this);
                cSpinner.setAdapter(cAdapter);
                int pos = columns.indexOf(column);
                if (pos != -1) cSpinner.setSelection(pos);
                Spinner oSpinner = new Spinner(this);
                oSpinner.setAdapter(oAdapter);
                pos = orders.indexOf(order);
                if (pos != -1) oSpinner.setSelection(pos);
                TableRow row = new TableRow(this);
                row.addView(cSpinner, params);
                row.addView(oSpinner, params);
                tableView.addView(row, params);
                i++;
            }
            int max = DataSource.getMaxSort();
            // Empty rows start on item 0, which is None, and ascending.
            for (int j = i; j <= max; j++) {
                Spinner cSpinner = new Spinner(this);
                cSpinner.setAdapter(cAdapter);
                Spinner oSpinner = new Spinner(this);
                oSpinner.setAdapter(oAdapter);
                TableRow row = new TableRow(this);
                row.addView(cSpinner, params);
                row.addView(oSpinner, params);
                tableView.addView(row, params);
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(layout);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // The LinkedHashMap keeps row order as sort priority. Reading starts at child
                    // 2, skipping the first two children of the inflated table. None matches
                    // neither Id nor a field name unless a field is named the same, so such rows
                    // add nothing, and a column chosen twice keeps only its first direction.
                    Map<Integer, SortDirection> sort = new LinkedHashMap<Integer, SortDirection>();
                    int vcount = tableView.getChildCount();
                    for (int r = 2; r < vcount; r++) {
                        TableRow row = (TableRow) tableView.getChildAt(r);
                        Spinner cSpinner = (Spinner) row.getChildAt(0);
                        Spinner oSpinner = (Spinner) row.getChildAt(1);
                        int cpos = cSpinner.getSelectedItemPosition();
                        int opos = oSpinner.getSelectedItemPosition();
                        String column = columns.get(cpos);
                        SortDirection dir;
                        String order = orders.get(opos);
                        if (order.equals(getString(R.string.ascending))) dir = SortDirection.ASC; else
                            dir = SortDirection.DESC;
                        if (column.equals(getString(R.string.id)) && ! sort.containsKey(-1))
                            sort.put(-1, dir);
                        for (ColumnInfo column1 : info.columns.values()) {
                            if (column1.name.equals(column)) {
                                if (! sort.containsKey(column1.id))
                                    sort.put(column1.id, dir);
                            }
                        }
                    }
                    // The map may be empty when every row is None.
                    sortRows(sort);
                }
            });
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });
            showNoKeyboard(builder);
        }
    }

    @Override
    protected ViewType getViewType() {
        return ViewType.FORM;
    }

    /**
     * Preselects the field's current type by finding its name, ignoring case, in type_values; when
     * no entry matches, no dialog opens. On OK the chosen entry, uppercased, becomes a DataType,
     * and the change runs only after a second confirmation.
     */
    @Override
    protected void handleChangeType(final TextView view, final ColumnInfo column) {
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.column_type2, null);
        final Spinner spinner = layout.findViewById(R.id.column_type_type);
        final String[] types = getResources().getStringArray(R.array.type_values);
        int type0 = -1;
        for (int i = 0; i < types.length; i++) {
            if (types[i].equalsIgnoreCase(column.type.name())) {
                type0 = i;
                break;
            }
        }
        if (type0 == -1) return;
        spinner.setSelection(type0);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(layout);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                int pos = spinner.getSelectedItemPosition();
                // Position -1 means nothing is selected and falls back to the first type.
                if (pos == -1) pos = 0;
                final DataType type = DataType.getValueOf(types[pos].toUpperCase(Locale.ENGLISH));
                confirm(
                        R.string.confirm_change_field_type, column.name,
                        new Runnable() {
                            @Override
                            public void run() {
                                setColumnType(view, column, type);
                            }
                        });
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {}
        });
        showNoKeyboard(builder);
    }

    /**
     * Both filters null: every record of the table is deleted after confirmation.
     */
    @Override
    protected void handleDeleteAllRows() {
        confirm(
                R.string.confirm_deletion, getString(R.string.all_records).toLowerCase(Locale.ENGLISH),
                new Runnable() {
                    @Override
                    public void run() {
                        deleteRows(null, null);
                    }
                });
    }

    /**
     * The field is deleted by its id only after confirmation.
     */
    @Override
    protected void handleDeleteColumn(TextView view, final ColumnInfo column) {
        confirm(
                R.string.confirm_deletion, getString(R.string.the_field).toLowerCase(Locale.ENGLISH),
                new Runnable() {
                    @Override
                    public void run() {
                        deleteColumn(column.id);
                    }
                });
    }

    /**
     * The single record is deleted only after confirmation.
     */
    @Override
    protected void handleDeleteRow(View view, final int id) {
        confirm(
                R.string.confirm_deletion, getString(R.string.the_record).toLowerCase(Locale.ENGLISH),
                new Runnable() {
                    @Override
                    public void run() {
                        deleteRow(id);
                    }
                });
    }

    /**
     * The current query as filter: only records matching the search are deleted.
     */
    @Override
    protected void handleDeleteSearchResults() {
        confirm(
                R.string.confirm_deletion, getString(R.string.the_records).toLowerCase(Locale.ENGLISH),
                new Runnable() {
                    @Override
                    public void run() {
                        deleteRows(query, null);
                    }
                });
    }

    /**
     * The selected ids as filter: only the selected records are deleted.
     */
    @Override
    protected void handleDeleteSelectedRows() {
        confirm(
                R.string.confirm_deletion, getString(R.string.the_records).toLowerCase(Locale.ENGLISH),
                new Runnable() {
                    @Override
                    public void run() {
                        deleteRows(null, selected);
                    }
                });
    }

    /**
     * Asks for a name and a type for a new field. The trimmed name must not be empty; a
     * relationship goes through requestColumn with that name, any other type is created at once,
     * and the result comes back in finishCreateColumn1 or finishCreateColumn2.
     */
    @Override
    protected void handleNewColumn() {
        LayoutInflater inflater = getLayoutInflater();
        final View inputBox = inflater.inflate(R.layout.column_props2, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(inputBox);
        final Spinner spinner = inputBox.findViewById(R.id.column_props_type);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                CharSequence name = ((TextView)inputBox.findViewById(
                        R.id.column_props_name)).getText();
                String newName;
                if (name == null) newName = ""; else newName = name.toString().trim();
                int pos = spinner.getSelectedItemPosition();
                // Position -1 means no type is selected and falls back to the first entry.
                if (pos == -1) pos = 0;
                String[] types = getResources().getStringArray(R.array.type_values);
                DataType type = DataType.getValueOf(types[pos].toUpperCase(Locale.ENGLISH));
                if (newName.length() > 0) {
                    if (type == DataType.RELATIONSHIP)
                        requestColumn(newName); else createColumn(newName, type);
                } else message(R.string.invalid_field_name);
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {}
        });
        show(builder);
    }

    /**
     * Offers the field's shown name for editing. renameColumn is called only for a trimmed,
     * non-empty name that differs from the shown text; its result comes back in
     * finishColumnRename.
     */
    @Override
    protected void handleRename(final TextView view, final ColumnInfo column) {
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.heading2, null);
        final EditText word = layout.findViewById(R.id.heading_column_name);
        final CharSequence origName = view.getText();
        word.setText(origName);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(layout);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                CharSequence name = word.getText();
                String newName;
                if (name == null) newName = ""; else newName = name.toString().trim();
                if (newName.length() > 0) {
                    if (! origName.equals(newName))
                        renameColumn(view, column, newName);
                } else message(R.string.invalid_field_name);
            }
        });
        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {}
        });
        show(builder);
    }

    /**
     * Switches to table view keeping field info.id and record id as the position to show.
     */
    @Override
    protected void handleTableView(View v, int id, ColumnInfo info) {
        setViewType(ViewType.TABLE, info.id, id);
    }

    @Override
    protected void handleView() {
        // -1 for both means no field or record is kept, so finishSetViewType adds neither extra.
        setViewType(ViewType.TABLE, -1, -1);
    }

    /**
     * Marks every value cell of record id with the row3 background; same walk as deselect,
     * skipping name cells at child 0.
     */
    @Override
    protected void select(View v, int id) {
        int vcount = rowsView.getChildCount();
        for (int r = 0; r < vcount; r++) {
            TableRow row = (TableRow) rowsView.getChildAt(r);
            if (row != null) {
                int ccount = row.getChildCount();
                for (int c = 1; c < ccount; c++) {
                    View cell = row.getChildAt(c);
                    LinearLayout layout = null;
                    if (cell instanceof LinearLayout) layout = (LinearLayout)cell;
                    if (layout != null) {
                        View child = layout.getChildAt(0);
                        if (child instanceof TextView || child instanceof ImageView) {
                            if (getRowId(child) == id) {
                                layout.setBackgroundResource(
                                        settings.isDark() ? R.drawable.dark_row3 : R.drawable.light_row3);
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void setContent() {
        setContentView(R.layout.data3, R.id.data_root);
    }

    /**
     * Offers each field-name TextView, child 0 of the layout in cell 0, to visitor in row order
     * and returns true as soon as the visitor does. Name cells repeat per record, so a field may
     * be visited once per record. Rows whose cell 0 is not a LinearLayout, such as id rows, are
     * passed over, but a layout whose first child is not a TextView ends the walk with false.
     */
    @Override
    protected boolean visitColumns(ColumnVisitor visitor) {
        int count = rowsView.getChildCount();
        for (int r = 0; r < count; r++) {
            TableRow row = (TableRow)rowsView.getChildAt(r);
            if (row != null) {
                View cell = row.getChildAt(0);
                LinearLayout layout = null;
                if (cell instanceof LinearLayout) layout = (LinearLayout)cell;
                if (layout != null) {
                    cell = layout.getChildAt(0);
                    if (! (cell instanceof TextView)) return false;
                    boolean result = visitor.visit((TextView)cell);
                    if (result) return true;
                }
            }
        }
        return false;
    }

    /**
     * Builds the field-name cell: clickable, registered for the context menu and the shared
     * clickListener. ColumnInfo is attached to the text so menus, renames and visits can find the
     * field from the view. Minimum height is textSize + 2.
     */
    private void addColumnText(DisplayMetrics metrics, TableRow row, ColumnInfo column) {
        LinearLayout layout = new LinearLayout(this);
        layout.setClickable(true);
        layout.setBackgroundResource(settings.isDark() ? R.drawable.dark_row5 : R.drawable.light_row5);
        this.registerForContextMenu(layout);
        layout.setOnClickListener(clickListener);
        TextView word = new TextView(this);
        word.setTextSize(settings.textSize);
        word.setTypeface(Typeface.defaultFromStyle(settings.textStyle));
        word.setTextColor(getColorValue(settings.isDark() ?
                R.color.light_gray : R.color.dark_gray));
        word.setText(column.name);
        word.setMinimumHeight(settings.textSize + 2);

        setColumnInfo(word, column);
        TableRow.LayoutParams params = new TableRow.LayoutParams();
        setMargins(metrics, params, 5, 5, 5, 5);
        layout.addView(word, params);
        params = new TableRow.LayoutParams();
        setMargins(metrics, params, 5, 5, 5, 5);
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        row.addView(layout, params);
    }

    /**
     * Adds a record-id cell spanning both columns; id -1 leaves it blank.
     */
    private void addIdText(TableRow row, int id) {
        TextView word = new TextView(this);
        word.setBackgroundResource(settings.isDark() ? R.drawable.dark_row5 : R.drawable.light_row5);
        word.setTextSize(settings.textSize);
        word.setTypeface(Typeface.defaultFromStyle(settings.textStyle));
        word.setTextColor(getColorValue(settings.isDark() ?
                R.color.light_gray : R.color.dark_gray));
        if (id != -1) {
            word.setText(Integer.toString(id));
            word.setGravity(Gravity.CENTER_HORIZONTAL);
        }
        TableRow.LayoutParams params = new TableRow.LayoutParams();
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        params.span = 2;
        row.addView(word, params);
    }

    /**
     * Adds the related record id below a value, right-aligned at two thirds of the text size: size
     * 18 gives 12.
     */
    private void addRelatedRowIdText(DisplayMetrics metrics, LinearLayout layout, int id) {
        TextView word = new TextView(this);
        word.setTextSize(settings.textSize * 2 / 3);
        word.setTypeface(Typeface.defaultFromStyle(settings.textStyle));
        word.setTextColor(getColorValue(settings.isDark() ?
                R.color.light_gray : R.color.dark_gray));
        word.setText(Integer.toString(id));
        word.setGravity(Gravity.RIGHT);
        TableRow.LayoutParams params = new TableRow.LayoutParams();
        setMargins(metrics, params, 5, 0, 5, 5);
        layout.addView(word, params);
    }

    /**
     * Appends a separator row straight to rowsView: a 2-pixel line in a layout spanning both
     * columns with 15 of margin above and below.
     */
    private void addSeparator(DisplayMetrics metrics) {
        LinearLayout layout = new LinearLayout(this);
        TableRow row = new TableRow(this);
        View v = new View(this);
        v.setBackgroundColor(getColorValue(settings.isDark() ?
                R.color.medium_blue : R.color.dark_blue));
        TableRow.LayoutParams params = new TableRow.LayoutParams();
        params.height = 2;
        layout.addView(v, params);
        params = new TableRow.LayoutParams();
        setMargins(metrics, params, 0, 15, 0, 15);
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        params.span = 2;
        row.addView(layout, params);
        rowsView.addView(row);
    }

    /**
     * Builds the value cell for an image; value may be null for a new record. The row is stored in
     * found when it matches columnId and rowId. Background priority is selected (row3), then
     * current record (row4), then row1, matching select and deselect. Record id and ColumnInfo are
     * attached to the ImageView for menus and selection walks.
     */
    private void addValueImage(DisplayMetrics metrics, TableRow row,
                              byte[] value, ColumnInfo column, int id, int relId, FoundView found) {
        LinearLayout layout = new LinearLayout(this);
        if (column.id == columnId && id == rowId) found.row = row;
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setClickable(true);
        if (selected != null && selected.contains(id)) {
            layout.setBackgroundResource(
                    settings.isDark() ? R.drawable.dark_row3 : R.drawable.light_row3);
        } else if (id == rowId)
            layout.setBackgroundResource(
                    settings.isDark() ? R.drawable.dark_row4 : R.drawable.light_row4);
        else
            layout.setBackgroundResource(
                    settings.isDark() ? R.drawable.dark_row1 : R.drawable.light_row1);
        this.registerForContextMenu(layout);
        layout.setOnClickListener(clickListener);
        ImageView view = new ImageView(this);
        view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        setImage(view, ImageUtil.createScaledImage(value));
        setRowInfo(view, column, id);
        TableRow.LayoutParams params = new TableRow.LayoutParams();
        setMargins(metrics, params, 5, 5, 5, 5);
        layout.addView(view, params);
        if (settings.showRelatedRecordIds && relId != -1)
            addRelatedRowIdText(metrics, layout, relId);
        params = new TableRow.LayoutParams();
        setMargins(metrics, params, 0, 5, 10, 5);
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        row.addView(layout, params);
    }

    /**
     * Builds the value cell for text, with the same found, background and listener rules as
     * addValueImage. Record id and ColumnInfo go on the TextView. Under the value come the week
     * day for date fields, then the related record id, in the order displayFooterText rebuilds
     * them.
     */
    private void addValueText(DisplayMetrics metrics, TableRow row,
                              String value, ColumnInfo column, int id, int relId, FoundView found) {
        LinearLayout layout = new LinearLayout(this);
        if (column.id == columnId && id == rowId) found.row = row;
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setClickable(true);
        if (selected != null && selected.contains(id)) {
            layout.setBackgroundResource(
                    settings.isDark() ? R.drawable.dark_row3 : R.drawable.light_row3);
        } else if (id == rowId)
            layout.setBackgroundResource(
                    settings.isDark() ? R.drawable.dark_row4 : R.drawable.light_row4);
        else
            layout.setBackgroundResource(
                    settings.isDark() ? R.drawable.dark_row1 : R.drawable.light_row1);
        this.registerForContextMenu(layout);
        layout.setOnClickListener(clickListener);
        TextView word = new TextView(this);
        word.setTextSize(settings.textSize);
        word.setTypeface(Typeface.defaultFromStyle(settings.textStyle));
        word.setTextColor(getColorValue(settings.isDark() ?
                R.color.white : R.color.black));
        word.setText(value);
        word.setMinimumHeight(settings.textSize + 2);
        setRowInfo(word, column, id);
        TableRow.LayoutParams params = new TableRow.LayoutParams();
        setMargins(metrics, params, 5, 5, 5, 5);
        layout.addView(word, params);
        if (settings.showWeekDay &&
                (column.type == DataType.DATE || column.type == DataType.DATE_TIME))
            addWeekDayText(metrics, layout, value);
        if (settings.showRelatedRecordIds && relId != -1)
            addRelatedRowIdText(metrics, layout, relId);
        params = new TableRow.LayoutParams();
        setMargins(metrics, params, 0, 5, 10, 5);
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        row.addView(layout, params);
    }

    /**
     * Adds the week day of dateString below a value at four fifths of the text size (20 gives 16);
     * no line is added when the helper returns null or an empty string.
     */
    private void addWeekDayText(DisplayMetrics metrics, LinearLayout layout, String dateString) {
        String value = getDateTimeHelper().getWeekDay(dateString);
        if (value == null || value.length() == 0) return;
        TextView word = new TextView(this);
        word.setTextSize(settings.textSize * 4 / 5);
        word.setTypeface(Typeface.defaultFromStyle(settings.textStyle));
        word.setTextColor(getColorValue(settings.isDark() ?
                R.color.light_gray : R.color.dark_gray));
        word.setText(value);
        TableRow.LayoutParams params = new TableRow.LayoutParams();
        setMargins(metrics, params, 5, 0, 5, 5);
        layout.addView(word, params);
    }

    /**
     * Left empty because the records are already shown as a form.
     */
    @Override
    protected void handleFormView(View v, int id, ColumnInfo info) {}
}
