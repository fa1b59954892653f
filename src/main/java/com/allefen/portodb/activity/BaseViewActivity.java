/*
 * Abstract base for an activity that shows the rows and fields of one database view. It handles
 * the options menu, paging and per-cell actions, and it defines the hooks that concrete screens
 * fill in. Each database operation is a static nested Task: the constructor captures the database
 * name, the view name and any arguments, run() calls the DataSource, and finish() passes the
 * result to a finish method on the activity. The state and locked fields are set from the last
 * ViewInfo loaded. They decide which menu items are visible and whether a tap on a cell opens the
 * editor.
 */
package com.allefen.portodb.activity;

import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.allefen.portodb.PortoDbApplication;
import com.allefen.portodb.R;
import com.allefen.portodb.db.BaseTableInfo;
import com.allefen.portodb.db.DataSource;
import com.allefen.portodb.db.DataType;
import com.allefen.portodb.db.FieldInfo;
import com.allefen.portodb.db.SortDirection;
import com.allefen.portodb.db.ViewInfo;
import com.allefen.portodb.db.ViewType;
import com.allefen.portodb.util.FileUtil;
import com.allefen.portodb.util.Task;

import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;

public abstract class BaseViewActivity extends BaseDataActivity {
    /**
     * Read from the intent in initialize and used as the key for every DataSource call and as the
     * screen title.
     */
    protected String viewName = null;
    /**
     * These menu items are dereferenced without null checks in onPrepareOptionsMenu and compared
     * by equals in onOptionsItemSelected, so they must be assigned before the menu is first
     * prepared.
     */
    protected MenuItem newFieldMenuItem = null, refreshMenuItem = null, lockMenuItem = null, unlockMenuItem = null;
    protected MenuItem viewMenuItem = null, copyAllRowsMenuItem = null, copySearchedRowsMenuItem = null;
    protected MenuItem exportAllRowsMenuItem = null, exportSearchedRowsMenuItem = null, sortRowsMenuItem = null;
    protected MenuItem settingsMenuItem = null;
    /**
     * Starts as INVALID and is reset to INVALID on each initialize, so the menu and search stay
     * disabled until updateState receives a valid ViewInfo.
     */
    protected State state = State.INVALID;
    /**
     * Mirrors the view's stored lock flag. While it is true, taps do not open the editor and the
     * editing, copy, export and sort menu items are hidden.
     */
    protected boolean locked = false;
    /**
     * The clicked view is expected to be a LinearLayout whose first child is the cell carrying the
     * FieldInfo. Without that child cast, getFieldInfo would look up the wrong view.
     */
    protected final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override public void onClick(final View v) {
            final View view = ((LinearLayout)v).getChildAt(0);

            final FieldInfo field = getFieldInfo(view);

            // The wrapper may hold no field info, and then the tap is ignored.
            if (field == null) {
                return;
            }

            // A child with a tag is sent to search whether or not the view is locked. An untagged
            // child opens the editor only when the view is unlocked.
            if (view.getTag() != null) {
                handleSearch((TextView)view);
            } else if (!locked) {
                handleEdit(view, field);
            }
        }
    };

    /**
     * Handles results from the target-table picker and the settings screen. A cancelled result
     * also re-reads settings, so a change saved before cancelling still triggers a refresh.
     */
    @Override public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        if (resultCode == RESULT_OK) {
            if (requestCode == R.id.target_table_request) {
                final String dbName = data.getStringExtra(ActivityAttribute.DATABASE_NAME.value());

                // The picker returns its own database name, and a copy is allowed only into the
                // database this activity shows. A null or different name produces an error message
                // and nothing is copied.
                if (!databaseName.equals(dbName)) {
                    message(dbName, R.string.invalid_database_name);
                    return;
                }

                final String tableName = data.getStringExtra(ActivityAttribute.TABLE_NAME.value());
                // The returned query selects the rows to copy. For "copy all" it was null when
                // sent to the picker.
                final String q = cleanString(data.getStringExtra(ActivityAttribute.QUERY.value()));

                copyRows(q, tableName, data.getBooleanExtra(ActivityAttribute.CREATE.value(), false));
            } else if (requestCode == R.id.settings_request) {
                // readSettings returns true when a refresh is wanted. Otherwise the current
                // display is kept.
                if (settings.readSettings()) {
                    refresh();
                }
            }
        } else if (resultCode == RESULT_CANCELED && settings.readSettings()) {
            refresh();
        }
    }

    /**
     * The superclass handles its own items first. Every branch then returns false, and nothing
     * here runs while the view is INVALID.
     */
    @Override public boolean onOptionsItemSelected(final MenuItem item) {
        super.onOptionsItemSelected(item);

        if (state == State.INVALID) {
            return false;
        }

        if (item.equals(newFieldMenuItem)) {
            handleNewField();
        } else if (item.equals(viewMenuItem)) {
            handleView();
        } else if (item.equals(refreshMenuItem)) {
            handleRefresh();
        } else if (item.equals(lockMenuItem)) {
            handleLock();
        } else if (item.equals(unlockMenuItem)) {
            handleUnlock();
        } else if (item.equals(copySearchedRowsMenuItem)) {
            handleCopySearchResults();
        } else if (item.equals(copyAllRowsMenuItem)) {
            handleCopyAllRows();
        } else if (item.equals(exportSearchedRowsMenuItem)) {
            handleExportSearchResults();
        } else if (item.equals(exportAllRowsMenuItem)) {
            handleExportAllRows();
        } else if (item.equals(sortRowsMenuItem)) {
            handleSortRows();
        } else if (item.equals(settingsMenuItem)) {
            handleSettings();
        }

        return false;
    }

    /**
     * Visibility follows from state and locked. For example, a valid view with no fields and not
     * locked shows new-field, view, refresh, lock and settings, but hides search, copy, export and
     * sort.
     */
    @Override public boolean onPrepareOptionsMenu(final Menu menu) {
        if (!super.onPrepareOptionsMenu(menu)) {
            return false;
        }

        final boolean hasViewName = state != State.INVALID, hasFields = state == State.HAS_FIELDS;
        final boolean hasFieldsAndNotLocked = hasFields && !locked;

        newFieldMenuItem.setVisible(hasViewName && !locked);
        viewMenuItem.setVisible(hasViewName);
        refreshMenuItem.setVisible(hasViewName);
        // Lock and unlock ignore state, so exactly one of them is visible even for an invalid
        // view.
        lockMenuItem.setVisible(!locked);
        unlockMenuItem.setVisible(locked);
        searchMenuItem.setVisible(hasFields);

        // An active search query swaps the "all rows" copy and export items for their "searched
        // rows" versions, so only one of each pair ever shows.
        if (query != null) {
            copyAllRowsMenuItem.setVisible(false);
            copySearchedRowsMenuItem.setVisible(hasFieldsAndNotLocked);
            exportAllRowsMenuItem.setVisible(false);
            exportSearchedRowsMenuItem.setVisible(hasFieldsAndNotLocked);
        } else {
            copyAllRowsMenuItem.setVisible(hasFieldsAndNotLocked);
            copySearchedRowsMenuItem.setVisible(false);
            exportAllRowsMenuItem.setVisible(hasFieldsAndNotLocked);
            exportSearchedRowsMenuItem.setVisible(false);
        }

        sortRowsMenuItem.setVisible(hasFieldsAndNotLocked);
        settingsMenuItem.setVisible(hasViewName);

        return true;
    }

    /**
     * Blocks the search UI until the view has been loaded as valid.
     */
    @Override public boolean onSearchRequested() {
        if (state == State.INVALID) {
            return false;
        }

        return super.onSearchRequested();
    }

    /**
     * Runs CreateFieldTask, whose finish hands the reloaded ViewInfo, or null on failure, to
     * finishCreateField.
     */
    protected void createField(final String name, final DataType type) {
        new CreateFieldTask(getApp(), this, databaseName, viewName, name, type).execute();
    }

    protected void deleteField(final int id) {
        new DeleteFieldTask(getApp(), this, databaseName, viewName, id).execute();
    }

    /**
     * The load flag is not used here. With both names present the rows are loaded by DisplayTask.
     * Otherwise finishDisplay gets all nulls, so the subclass handles a missing view the same way
     * as a failed load.
     */
    @Override protected void display(final boolean load) {
        if (databaseName != null && viewName != null) {
            new DisplayTask(getApp(), this, databaseName, viewName, query).execute();
        } else {
            finishDisplay(null, null, null);
        }
    }

    /**
     * Called after RefreshTask has closed the database, and redraws only when the close reported
     * success.
     */
    protected void finishRefresh(final boolean result) {
        if (result) {
            display(false);
        }
    }

    protected FieldInfo getFieldInfo(final View field) {
        return (FieldInfo)super.getBaseColumnInfo(field);
    }

    /**
     * Returns the database and view names straight from the launching intent, in that order.
     */
    @Override protected String[] getIds() {
        final Intent intent = getIntent();
        return new String[] { intent.getStringExtra(ActivityAttribute.DATABASE_NAME.value()),
                intent.getStringExtra(ActivityAttribute.VIEW_NAME.value()) };
    }

    @Override protected String getTitleText() {
        return viewName;
    }

    /**
     * Names, query and page come from the intent each time, so whatever restoreInstanceState wrote
     * back into the intent is picked up here.
     */
    @Override protected void initialize() {
        super.initialize();

        state = State.INVALID;

        final Intent intent = getIntent();

        databaseName = intent.getStringExtra(ActivityAttribute.DATABASE_NAME.value());

        viewName = intent.getStringExtra(ActivityAttribute.VIEW_NAME.value());
        // cleanString normalises the query before the menu and search logic test it against null.
        query = cleanString(intent.getStringExtra(ActivityAttribute.QUERY.value()));
        page = intent.getIntExtra(ActivityAttribute.PAGE.value(), 0);
    }

    protected void setFieldInfo(final TextView field, final FieldInfo info) {
        super.setBaseColumnInfo(field, info);
    }

    /**
     * Runs SetViewTypeTask, which passes the view's stored table and form page numbers to
     * finishSetViewType.
     */
    protected void setViewType(final ViewType viewType) {
        new SetViewTypeTask(getApp(), this, databaseName, viewName, viewType).execute();
    }

    protected void renameField(final TextView field, final FieldInfo info, final String newName) {
        new RenameFieldTask(getApp(), this, databaseName, viewName, info, newName).execute();
    }

    /**
     * Copies the restored query and page back into the launching intent, because initialize reads
     * them from there rather than from the bundle.
     */
    @Override protected void restoreInstanceState(final Bundle bundle) {
        super.restoreInstanceState(bundle);

        final Intent intent = getIntent();

        if (intent != null) {
            intent.putExtra(ActivityAttribute.QUERY.value(), query);
            intent.putExtra(ActivityAttribute.PAGE.value(), page);
        }
    }

    @Override protected void saveInstanceState(final Bundle bundle) {
        super.saveInstanceState(bundle);
    }

    protected void setFieldType(final TextView field, final FieldInfo info, final DataType newType) {
        new SetFieldTypeTask(getApp(), this, databaseName, viewName, info, newType).execute();
    }

    /**
     * The map is keyed by integer and gives a SortDirection for each key. It is stored by
     * SortRowsTask2 through sortView, and the rows are redrawn on success.
     */
    protected void sortRows(final Map<Integer, SortDirection> sort) {
        new SortRowsTask2(getApp(), this, databaseName, viewName, sort).execute();
    }

    /**
     * Clamps the current page to the rows in the cursor, sets up the paging controls, and leaves
     * the cursor on the first row of that page. For example, 45 rows with a page size of 20 give
     * max = 44 / 20 = 2, so pages 0 to 2 exist. Page 2 then starts at position 40.
     */
    protected void start(final BaseTableInfo info, final Cursor cursor) {
        final int rowCount = cursor.getCount();

        // Integer division truncates toward zero, so an empty cursor gives (0 - 1) / size = 0 and
        // page is clamped to 0.
        max = (rowCount - 1)/info.page;

        if (page < 0) {
            page = 0;
        }

        if (page > max) {
            page = max;
        }

        // The paging bar is touched only when there is more than one page. With a single page its
        // visibility is left as it was.
        if (rowCount > info.page) {
            pagingView.setVisibility(View.VISIBLE);

            progressBar.setMax(max);
            progressBar.setProgress(page);

            // On the first page the first and previous buttons are hidden and disabled. On the
            // last page the next and last buttons are, so a single click can never move past
            // either end.
            if (page == 0) {
                firstButton.setVisibility(View.INVISIBLE);
                prevButton.setVisibility(View.INVISIBLE);

                firstButton.setEnabled(false);
                prevButton.setEnabled(false);
            } else {
                firstButton.setVisibility(View.VISIBLE);
                prevButton.setVisibility(View.VISIBLE);

                firstButton.setEnabled(true);
                prevButton.setEnabled(true);
            }

            if (page == max) {
                nextButton.setVisibility(View.INVISIBLE);
                lastButton.setVisibility(View.INVISIBLE);

                nextButton.setEnabled(false);
                lastButton.setEnabled(false);
            } else {
                nextButton.setVisibility(View.VISIBLE);
                lastButton.setVisibility(View.VISIBLE);

                nextButton.setEnabled(true);
                lastButton.setEnabled(true);
            }

            // The go-to button shows a 1-based page number, while page itself is 0-based.
            gotoButton.setText(Integer.toString(page + 1));
        }

        cursor.moveToPosition(page*info.page);
    }

    /**
     * An id of -1 marks a view that does not exist and is treated like null. A valid view is
     * NO_FIELDS or HAS_FIELDS depending on whether its field map is empty. A null info also clears
     * locked.
     */
    protected void updateState(final ViewInfo info) {
        state = info == null || info.id == -1 ? State.INVALID
                : info.fields.isEmpty() ? State.NO_FIELDS : State.HAS_FIELDS;
        locked = info != null && info.locked;
    }

    protected abstract void displayFooterText(final DisplayMetrics metrics, final View row, final FieldInfo field);
    protected abstract void finishCreateField(final ViewInfo info, final String name);
    protected abstract void finishDisplay(final ViewInfo info, final Cursor cursor, final DataSource dataSource);
    protected abstract void finishExport(final String filePath);
    protected abstract void finishFieldRename(final boolean result, final FieldInfo field, final String newName);
    protected abstract void finishSetFieldType(boolean result);
    protected abstract void finishSetViewType(final boolean result, final int tablePage, final int formPage);
    protected abstract void finishSortRows1(final ViewInfo info);
    protected abstract ViewType getViewType();
    protected abstract void handleChangeType(final TextView field, final FieldInfo info);
    protected abstract void handleDeleteField(final TextView field, final FieldInfo info);
    protected abstract void handleNewField();
    protected abstract void handleRename(final TextView field, final FieldInfo info);
    protected abstract void handleView();

    /**
     * The copy is done by DataSource.copyRows. A create flag of true comes from the picker's
     * result, and finishCopyRows reports only failures.
     */
    private void copyRows(final String query, final String targetTableName, final boolean create) {
        new CopyRowsTask(getApp(), this, databaseName, viewName, query, targetTableName, create).execute();
    }

    private void exportRows(final String query) {
        new ExportRowsTask(getApp(), this, databaseName, viewName, query).execute();
    }

    /**
     * Success is silent. The source view is not redisplayed, because only the target table
     * changes.
     */
    private void finishCopyRows(final boolean result) {
        if (!result) {
            message(R.string.database_error);
        }
    }

    private void finishDeleteField(final boolean result) {
        if (result) {
            display(false);
        } else {
            message(R.string.database_error);
        }
    }

    /**
     * Offers the exported file to any app that accepts a send action with a generic binary type. A
     * null URI means the export failed.
     */
    private void finishExportRows(final Uri fileUri) {
        if (fileUri != null) {
            final Intent intent = new Intent();

            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, fileUri);
            intent.setType("application/octet-stream");

            startActivity(Intent.createChooser(intent, null));
        } else {
            message(databaseName, R.string.invalid_file);
        }
    }

    /**
     * Shared by LockTask and UnlockTask. A null info means the lock change or the reload failed,
     * and then the current state and menu are left unchanged.
     */
    private void finishLock(final ViewInfo info) {
        if (info == null) {
            return;
        }

        updateState(info);
        invalidateOptionsMenuAndUpdateProgress();
    }

    /**
     * The collection is freshly loaded, so the field is matched by id and not by reference. The
     * loop keeps the element just before the match, and the two fields swap their pos values. For
     * example, with A at 0, B at 1 and C at 2, moving C left gives C a pos of 1 and B a pos of 2.
     * The result is then saved through reorderFields.
     */
    private void finishMoveLeft(final Collection<FieldInfo> fields, final FieldInfo field) {
        if (fields.isEmpty()) {
            message(viewName, R.string.no_columns);
            return;
        }

        FieldInfo field1 = null, field2 = null;

        for (final FieldInfo info: fields) {
            if (info.id == field.id) {
                field1 = info;
                break;
            }

            field2 = info;
        }

        // Nothing happens if the field was not found or is already first, because then there is no
        // earlier neighbour to swap with.
        if (field1 == null || field2 == null) {
            return;
        }

        final int n = field1.pos;

        field1.pos = field2.pos;
        field2.pos = n;

        reorderFields(fields);
    }

    /**
     * Mirror of finishMoveLeft. After the match the loop continues to the next element and swaps
     * pos values with it. A field that is last, or not found, leaves the order unchanged.
     */
    private void finishMoveRight(final Collection<FieldInfo> fields, final FieldInfo field) {
        if (fields.isEmpty()) {
            message(viewName, R.string.no_columns);
            return;
        }

        FieldInfo field1 = null, field2 = null;

        for (final FieldInfo info: fields) {
            if (info.id == field.id) {
                field1 = info;
                continue;
            }

            if (field1 != null) {
                field2 = info;
                break;
            }
        }

        if (field1 == null || field2 == null) {
            return;
        }

        final int n = field1.pos;

        field1.pos = field2.pos;
        field2.pos = n;

        reorderFields(fields);
    }

    private void finishReorderFields(final boolean result, final Collection<FieldInfo> fields) {
        if (result) {
            display(false);
        } else {
            message(R.string.database_error);
        }
    }

    private void finishSortRows2(final boolean result) {
        if (result) {
            display(false);
        } else {
            message(R.string.database_error);
        }
    }

    /**
     * Opens the target-table picker with this view's name under the table-name key. Both callers
     * pass false for move. The picker's answer comes back to onActivityResult under the same
     * request code.
     */
    private void getTargetTable(final String query, final boolean move) {
        final Intent intent = new Intent(this, TargetTableSelectionActivity.class);

        intent.putExtra(ActivityAttribute.DATABASE_NAME.value(), databaseName);
        intent.putExtra(ActivityAttribute.TABLE_NAME.value(), viewName);
        intent.putExtra(ActivityAttribute.QUERY.value(), query);
        intent.putExtra(ActivityAttribute.MOVE.value(), move);
        intent.putExtra(ActivityAttribute.VIEW_TYPE.value(), getViewType());

        startActivityForResult(intent, R.id.target_table_request);
    }

    /**
     * Copies the cell's displayed text. Views that are not TextViews and empty text are ignored.
     */
    private void handleCopy(final View view, final FieldInfo info) {
        if (view instanceof TextView) {
            final CharSequence text = ((TextView)view).getText();

            if (text != null && text.length() > 0) {
                copyToClipboard(text);
            }
        }
    }

    private void handleCopyAllRows() {
        getTargetTable(null, false);
    }

    private void handleCopySearchResults() {
        getTargetTable(query, false);
    }

    /**
     * Acts only on PHONE fields with non-empty text and opens the dialer through a tel: URI. Any
     * exception, for example when no app handles the intent, is shown as a message instead of
     * crashing the activity.
     */
    private void handleDialNumber(final View view, final FieldInfo info) {
        if (view instanceof TextView && info != null && info.type == DataType.PHONE) {
            final CharSequence text = ((TextView)view).getText();

            if (text != null && text.length() > 0) {
                try {
                    final Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse("tel:" + text));
                    startActivity(intent);
                } catch (final Exception e) {
                    message(e.getMessage());
                }
            }
        }
    }

    /**
     * Opens FormulaActivity for the field, identified by both name and id within this database and
     * view.
     */
    private void handleEdit(final View view, final FieldInfo field) {
        final Intent intent = new Intent(this, FormulaActivity.class);

        intent.putExtra(ActivityAttribute.DATABASE_NAME.value(), databaseName);
        intent.putExtra(ActivityAttribute.VIEW_NAME.value(), viewName);
        intent.putExtra(ActivityAttribute.FIELD_NAME.value(), field.name);
        intent.putExtra(ActivityAttribute.FIELD_ID.value(), field.id);

        startActivityForResult(intent, R.id.browse_request);
    }

    /**
     * Acts only on EMAIL fields. The rfc822 type limits the chooser to mail apps, and the cell
     * text becomes the single recipient.
     */
    private void handleEmailTo(final View view, final FieldInfo info) {
        if (view instanceof TextView && info != null && info.type == DataType.EMAIL) {
            final CharSequence text = ((TextView)view).getText();

            if (text != null && text.length() > 0) {
                try {
                    final Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("message/rfc822");
                    intent.putExtra(Intent.EXTRA_EMAIL, new String[] { text.toString() });
                    startActivity(intent);
                } catch (final Exception e) {
                    message(e.getMessage());
                }
            }
        }
    }

    private void handleExportAllRows() {
        exportRows(null);
    }

    private void handleExportSearchResults() {
        exportRows(query);
    }

    private void handleLock() {
        new LockTask(getApp(), this, databaseName, viewName).execute();
    }

    /**
     * MoveLeftTask only loads the current fields. The swap and the save happen afterwards, in
     * finishMoveLeft and reorderFields.
     */
    private void handleMoveLeft(final TextView field, final FieldInfo info) {
        new MoveLeftTask(getApp(), this, databaseName, viewName, info).execute();
    }

    private void handleMoveRight(final TextView view, final FieldInfo info) {
        new MoveRightTask(getApp(), this, databaseName, viewName, info).execute();
    }

    private void handleNavigateTo(final View view, final FieldInfo info) {
        if (view instanceof TextView && info != null) {
            final CharSequence text = ((TextView)view).getText();

            if (text != null && text.length() > 0) {
                try {
                    if (info.type == DataType.ADDRESS) {
                        final Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse("http://maps.google.com/maps?daddr=" + URLEncoder.encode(text.toString().
                                replace('\n', ' '), "UTF-8")));
                        startActivity(intent);
                    } else if (info.type == DataType.URL) {
                        final Intent intent = new Intent(Intent.ACTION_VIEW);
                        final String url = text.toString().trim();
                        final String lurl = url.toLowerCase(Locale.ENGLISH);

                        intent.setData(Uri.parse(lurl.startsWith("http://") || lurl.startsWith("https://") ? url :
                            "http://" + url));
                        startActivity(intent);
                    }
                } catch (final Exception e) {
                    message(e.getMessage());
                }
            }
        }
    }

    /**
     * RefreshTask closes the database through the application, and finishRefresh redraws on
     * success.
     */
    private void handleRefresh() {
        new RefreshTask(getApp(), this, databaseName).execute();
    }

    /**
     * First stage of sorting. It loads the view for finishSortRows1, and the subclass is expected
     * to call sortRows with the chosen order.
     */
    private void handleSortRows() {
        new SortRowsTask1(getApp(), this, databaseName, viewName).execute();
    }

    private void handleUnlock() {
        new UnlockTask(getApp(), this, databaseName, viewName).execute();
    }

    private void reorderFields(final Collection<FieldInfo> fields) {
        new ReorderFieldsTask(getApp(), this, databaseName, viewName, fields).execute();
    }

    /**
     * Menu listener bound to one cell and one action. The action is a string resource id that
     * names the command.
     */
    protected class ContextMenuListener implements MenuItem.OnMenuItemClickListener
    {
        private final View view;
        private final int action;

        public ContextMenuListener(final View view, final int action) {
            this.view = view;
            this.action = action;
        }

        @Override public boolean onMenuItemClick(final MenuItem item) {
            // Without field info the click is not handled. Handlers that take a TextView get null
            // when the cell is some other kind of view.
            final FieldInfo field = view == null ? null : getFieldInfo(view);

            if (field == null) {
                return false;
            }

            final TextView v = view instanceof TextView ? (TextView)view : null;

            if (action == R.string.search) {
                handleSearch(v);
            } else if (action == R.string.delete_column) {
                handleDeleteField(v, field);
            } else if (action == R.string.edit_formula) {
                handleEdit(view, field);
            } else if (action == R.string.copy_value) {
                handleCopy(view, field);
            } else if (action == R.string.dial_number) {
                handleDialNumber(view, field);
            } else if (action == R.string.navigate_to) {
                handleNavigateTo(view, field);
            } else if (action == R.string.email_to) {
                handleEmailTo(view, field);
            } else if (action == R.string.rename_column) {
                handleRename(v, field);
            } else if (action == R.string.change_column_type) {
                handleChangeType(v, field);
            } else if (action == R.string.move_column_left) {
                handleMoveLeft(v, field);
            } else if (action == R.string.move_column_right) {
                handleMoveRight(v, field);
            } else {
                // Any action id not listed above is a programming error and fails at once.
                throw new IllegalStateException();
            }

            return false;
        }
    }

    /**
     * Copies the view's rows, filtered by the query when it is not null, into the target table.
     * The create flag is passed through to copyRows.
     */
    private static class CopyRowsTask extends Task<Boolean, BaseViewActivity> {
        private final String databaseName;
        private final String viewName;
        private final String query;
        private final String targetTableName;
        private final boolean create;

        public CopyRowsTask(final PortoDbApplication app, final BaseViewActivity target, final String dbName,
                final String viewName, final String query, final String targetTableName, final boolean create) {
            super(app, target);

            this.databaseName = dbName;
            this.viewName = viewName;
            this.query = query;
            this.targetTableName = targetTableName;
            this.create = create;
        }

        @Override public void finish(final Boolean result) {
            getActivity().finishCopyRows(result);
        }

        @Override public Boolean run() {
            return getDataSource(databaseName).copyRows(viewName, query, targetTableName, create);
        }
    }

    private static class CreateFieldTask extends Task<ViewInfo, BaseViewActivity> {
        private final String databaseName;
        private final String viewName;
        private final String fieldName;
        private final DataType fieldType;

        public CreateFieldTask(final PortoDbApplication app, final BaseViewActivity target, final String dbName,
                final String viewName, final String fieldName, final DataType fieldType) {
            super(app, target);

            this.databaseName = dbName;
            this.viewName = viewName;
            this.fieldName = fieldName;
            this.fieldType = fieldType;
        }

        @Override public void finish(final ViewInfo info) {
            getActivity().finishCreateField(info, fieldName);
        }

        /**
         * Reloads the view only after a successful create, so the finish hook receives the new
         * field list or null.
         */
        @Override public ViewInfo run() {
            final DataSource ds = getDataSource(databaseName);

            return ds.createField(viewName, fieldName, fieldType) ? ds.getView(viewName) : null;
        }
    }

    private static class DeleteFieldTask extends Task<Boolean, BaseViewActivity> {
        private final String databaseName;
        private final String viewName;
        private final int fieldId;

        public DeleteFieldTask(final PortoDbApplication app, final BaseViewActivity target, final String dbName,
                final String viewName, final int fieldId) {
            super(app, target);

            this.databaseName = dbName;
            this.viewName = viewName;
            this.fieldId = fieldId;
        }

        @Override public void finish(final Boolean result) {
            getActivity().finishDeleteField(result);
        }

        @Override public Boolean run() {
            return getDataSource(databaseName).deleteField(viewName, fieldId);
        }
    }

    /**
     * Keeps the DataSource and ViewInfo it loaded in fields, so finish can hand them to
     * finishDisplay together with the cursor.
     */
    private static class DisplayTask extends Task<Cursor, BaseViewActivity> {
        private DataSource dataSource = null;
        private ViewInfo view;
        private final String databaseName;
        private final String viewName;
        private final String query;

        public DisplayTask(final PortoDbApplication app, final BaseViewActivity target, final String dbName,
                final String viewName, final String query) {
            super(app, target);

            this.databaseName = dbName;
            this.viewName = viewName;
            this.query = query;
        }

        @Override public void finish(final Cursor result) {
            getActivity().finishDisplay(view, result, dataSource);
        }

        @Override public Cursor run() {
            this.view = (dataSource = getDataSource(databaseName)).getView(viewName);

            // A missing view returns null before any row query is run.
            if (view == null) {
                return null;
            }

            try {
                final Cursor cursor = dataSource.getViewData(viewName, view.fields.values(), query, true);

                if (cursor == null) {
                    return null;
                }

                // An empty result is closed and returned as null. finishDisplay therefore receives
                // null both for no rows and for a failure, while view still tells whether the view
                // exists.
                if (cursor.getCount() == 0) {
                    cursor.close();
                    return null;
                }

                return cursor;
            } catch (final SQLException e) {
                logException(e);
            }

            return null;
        }
    }

    private static class ExportRowsTask extends Task<Uri, BaseViewActivity> {
        private final String databaseName;
        private final String viewName;
        private final String query;

        public ExportRowsTask(final PortoDbApplication app, final BaseViewActivity target, final String dbName,
                final String viewName, final String query) {
            super(app, target);

            this.databaseName = dbName;
            this.viewName = viewName;
            this.query = query;
        }

        @Override public void finish(final Uri fileUri) {
            getActivity().finishExportRows(fileUri);
        }

        /**
         * The fields are read before the rows are queried, so the export's columns match the
         * cursor's projection.
         */
        @Override public Uri run() {
            final DataSource ds = getDataSource(databaseName);

            try {
                final Collection<FieldInfo> fields = ds.getFields(viewName);

                return exportRows(ds, databaseName, viewName, fields, ds.getViewData(viewName, fields, query, true),
                        false);
            } catch (final SQLException e) {
                logException(e);
            }

            return null;
        }

        /**
         * Writes the rows to a file named after the database and the validated view name, through
         * the content resolver. Any failure sets the result to null: no URI, no stream, a -1 from
         * exportViewRows, or an exception.
         */
        private Uri exportRows(final DataSource ds, final String dbName, final String viewName,
                final Collection<FieldInfo> fields, final Cursor cursor, final boolean includeRowIds) {
            Uri fileUri = getApp().getExportFileUri(dbName + "_" + FileUtil.validate(viewName));

            if (fileUri != null) {
                OutputStream stream = null;

                try {
                    stream = getActivity().getContentResolver().openOutputStream(fileUri);

                    if (stream == null || ds.exportViewRows(stream, fields, cursor, includeRowIds) == -1) {
                        fileUri = null;
                    }
                } catch (final Exception e) {
                    fileUri = null;
                } finally {
                    // An error while closing the stream is ignored, so it does not change the
                    // result.
                    try {
                        if (stream != null) {
                            stream.close();
                        }
                    } catch (final Exception e) {
                    }
                }
            }

            if (fileUri == null && cursor != null) {
                cursor.close(); // The export failed, so nothing else will read this cursor
            }

            return fileUri;
        }
    }

    private static class LockTask extends Task<ViewInfo, BaseViewActivity> {
        private final String databaseName;
        private final String viewName;

        public LockTask(final PortoDbApplication app, final BaseViewActivity target, final String dbName,
                final String viewName) {
            super(app, target);

            this.databaseName = dbName;
            this.viewName = viewName;
        }

        @Override public void finish(final ViewInfo info) {
            getActivity().finishLock(info);
        }

        @Override public ViewInfo run() {
            final DataSource ds = getDataSource(databaseName);

            // The view is reloaded only when setting the lock succeeds. Otherwise null makes
            // finishLock keep the current state.
            return ds.setViewLocked(viewName, true) ? ds.getView(viewName) : null;
        }
    }

    private static class MoveLeftTask extends Task<Collection<FieldInfo>, BaseViewActivity> {
        private final String databaseName;
        private final String viewName;
        private final FieldInfo field;

        public MoveLeftTask(final PortoDbApplication app, final BaseViewActivity target, final String dbName,
                final String viewName, final FieldInfo field) {
            super(app, target);

            this.databaseName = dbName;
            this.viewName = viewName;
            this.field = field;
        }

        @Override public void finish(final Collection<FieldInfo> fields) {
            getActivity().finishMoveLeft(fields, field);
        }

        /**
         * Returns the fields in the order DataSource.getFields gives them. finishMoveLeft relies
         * on that order to find the neighbour.
         */
        @Override public Collection<FieldInfo> run() {
            return getDataSource(databaseName).getFields(viewName);
        }
    }

    private static class MoveRightTask extends Task<Collection<FieldInfo>, BaseViewActivity> {
        private final String databaseName;
        private final String viewName;
        private final FieldInfo field;

        public MoveRightTask(final PortoDbApplication app, final BaseViewActivity target, final String dbName,
                final String viewName, final FieldInfo field) {
            super(app, target);

            this.databaseName = dbName;
            this.viewName = viewName;
            this.field = field;
        }

        @Override public void finish(final Collection<FieldInfo> fields) {
            getActivity().finishMoveRight(fields, field);
        }

        @Override public Collection<FieldInfo> run() {
            return getDataSource(databaseName).getFields(viewName);
        }
    }

    private static class RefreshTask extends Task<Boolean, BaseViewActivity> {
        private final String databaseName;

        public RefreshTask(final PortoDbApplication app, final BaseViewActivity target, final String dbName) {
            super(app, target);

            this.databaseName = dbName;
        }

        @Override public void finish(final Boolean result) {
            getActivity().finishRefresh(result);
        }

        /**
         * The result of closing the named database is what decides whether the screen is redrawn.
         */
        @Override public Boolean run() {
            return getApp().close(databaseName);
        }
    }

    private static class RenameFieldTask extends Task<Boolean, BaseViewActivity> {
        private final String databaseName;
        private final String viewName;
        private final FieldInfo field;
        private final String fieldName;

        public RenameFieldTask(final PortoDbApplication app, final BaseViewActivity target, final String dbName,
                final String viewName, final FieldInfo field, final String fieldName) {
            super(app, target);

            this.databaseName = dbName;
            this.viewName = viewName;
            this.field = field;
            this.fieldName = fieldName;
        }

        @Override public void finish(final Boolean result) {
            getActivity().finishFieldRename(result, field, fieldName);
        }

        @Override public Boolean run() {
            // The field is renamed by id. The new name and the original FieldInfo are both handed
            // back so the subclass can update the cell.
            return getDataSource(databaseName).renameField(viewName, field.id, fieldName);
        }
    }

    private static class ReorderFieldsTask extends Task<Boolean, BaseViewActivity> {
        private final String databaseName;
        private final String viewName;
        private final Collection<FieldInfo> fields;

        public ReorderFieldsTask(final PortoDbApplication app, final BaseViewActivity target, final String dbName,
                final String viewName, final Collection<FieldInfo> fields) {
            super(app, target);

            this.databaseName = dbName;
            this.viewName = viewName;
            this.fields = fields;
        }

        @Override public void finish(final Boolean result) {
            getActivity().finishReorderFields(result, fields);
        }

        @Override public Boolean run() {
            // Saves the pos values that finishMoveLeft or finishMoveRight has just swapped.
            return getDataSource(databaseName).reorderFields(viewName, fields);
        }
    }

    private static class SetFieldTypeTask extends Task<Boolean, BaseViewActivity> {
        private final String databaseName;
        private final String viewName;
        private final FieldInfo field;
        private final DataType type;

        public SetFieldTypeTask(final PortoDbApplication app, final BaseViewActivity target, final String dbName,
                final String viewName, final FieldInfo field, final DataType type) {
            super(app, target);

            this.databaseName = dbName;
            this.viewName = viewName;
            this.field = field;
            this.type = type;
        }

        @Override public void finish(final Boolean result) {
            getActivity().finishSetFieldType(result);
        }

        @Override public Boolean run() {
            // Changes the field's type by id. The finish hook receives only the success flag.
            return getDataSource(databaseName).setFieldType(viewName, field.id, type);
        }
    }

    private static class SetViewTypeTask extends Task<Boolean, BaseViewActivity> {
        private ViewInfo view = null;
        private final String databaseName;
        private final String viewName;
        private final ViewType viewType;

        public SetViewTypeTask(final PortoDbApplication app, final BaseViewActivity target, final String dbName,
                final String viewName, final ViewType viewType) {
            super(app, target);

            this.databaseName = dbName;
            this.viewName = viewName;
            this.viewType = viewType;
        }

        @Override public void finish(final Boolean result) {
            getActivity().finishSetViewType(result, view.tablePage, view.formPage);
        }

        /**
         * The view is read before its type changes, so finish passes the table and form page
         * numbers stored beforehand.
         */
        @Override public Boolean run() {
            final DataSource ds = getDataSource(databaseName);

            this.view = ds.getView(viewName);

            return ds.setViewViewType(viewName, viewType);
        }
    }

    private static class SortRowsTask1 extends Task<ViewInfo, BaseViewActivity> {
        private final String databaseName;
        private final String viewName;

        public SortRowsTask1(final PortoDbApplication app, final BaseViewActivity target, final String dbName,
                final String viewName) {
            super(app, target);

            this.databaseName = dbName;
            this.viewName = viewName;
        }

        @Override public void finish(final ViewInfo result) {
            getActivity().finishSortRows1(result);
        }

        @Override public ViewInfo run() {
            return getDataSource(databaseName).getView(viewName);
        }
    }

    private static class SortRowsTask2 extends Task<Boolean, BaseViewActivity> {
        private final String databaseName;
        private final String viewName;
        private final Map<Integer, SortDirection> sort;

        public SortRowsTask2(final PortoDbApplication app, final BaseViewActivity target, final String dbName,
                final String viewName, final Map<Integer, SortDirection> sort) {
            super(app, target);

            this.databaseName = dbName;
            this.viewName = viewName;
            this.sort = sort;
        }

        @Override public void finish(final Boolean result) {
            getActivity().finishSortRows2(result);
        }

        @Override public Boolean run() {
            // Saves the chosen sort order for the view. finishSortRows2 redraws the rows on
            // success.
            return getDataSource(databaseName).sortView(viewName, sort);
        }
    }

    private static class UnlockTask extends Task<ViewInfo, BaseViewActivity> {
        private final String databaseName;
        private final String viewName;

        public UnlockTask(final PortoDbApplication app, final BaseViewActivity target, final String dbName,
                final String viewName) {
            super(app, target);

            this.databaseName = dbName;
            this.viewName = viewName;
        }

        @Override public void finish(final ViewInfo info) {
            getActivity().finishLock(info);
        }

        @Override public ViewInfo run() {
            final DataSource ds = getDataSource(databaseName);

            // Same as LockTask but clears the flag, and it also reports through finishLock.
            return ds.setViewLocked(viewName, false) ? ds.getView(viewName) : null;
        }
    }

    /**
     * INVALID means no usable view. NO_FIELDS means the view exists but has no fields. HAS_FIELDS
     * enables search and row operations.
     */
    private enum State {
        INVALID, NO_FIELDS, HAS_FIELDS
    }
}
