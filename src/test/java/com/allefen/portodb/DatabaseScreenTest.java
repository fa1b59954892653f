/*
 * Robolectric tests of the database screen, which lists the tables and views of database Shop.
 * They cover the empty notice, creating tables with and without a password, creating views,
 * opening each kind by its view type, renaming, duplicating, deleting, page sizes and details, CSV
 * import from a file or an export result, search, and password checks. Each test starts the screen
 * through open, changes data either directly through source or through menus and dialogs, and then
 * compares list texts, dialog texts or stored table info.
 */
package com.allefen.portodb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.allefen.portodb.activity.ActivityAttribute;
import com.allefen.portodb.activity.DatabaseActivity;
import com.allefen.portodb.activity.FormActivity;
import com.allefen.portodb.activity.TableActivity;
import com.allefen.portodb.activity.TableViewActivity;
import com.allefen.portodb.db.DataSource;
import com.allefen.portodb.db.DataType;
import com.allefen.portodb.db.TableInfo;
import com.allefen.portodb.db.ViewType;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class DatabaseScreenTest extends ScreenTest {

    /**
     * The Shop database of the current test, set by open.
     */
    private DataSource source;

    /** Shop with table Items (column Name, rows apple and pear) and view Summary on it. */
    private DatabaseActivity open(boolean withData) {
        source = database("Shop");
        if (withData) {
            source.createTable("Items", null);
            source.createColumn("Items", "Name", DataType.TEXT, null);
            TableInfo items = source.getTable("Items", null);
            // Items has only the Name column, so the first key of its column map is Name's id.
            int column = items.columns.keySet().iterator().next();
            // Row 1 already exists in a new table; only pear needs createRow.
            source.setText("Items", 1, column, "apple", null);
            int row = source.createRow(items, null, null);
            source.setText("Items", row, column, "pear", null);
            source.createView("Summary", "Items");
        }
        Intent intent = new Intent(app(), DatabaseActivity.class).putExtra(ActivityAttribute.DATABASE_NAME.value(), "Shop");
        return start(DatabaseActivity.class, intent);
    }

    private ListView tables(Activity activity) {
        return (ListView) activity.findViewById(R.id.database_table_list);
    }

    /**
     * Reads the size label of the list row that shows name, using the position row finds as a
     * child index.
     */
    private String size(DatabaseActivity activity, String name) {
        View row = tables(activity).getChildAt(row(tables(activity), name));
        return ((TextView) row.findViewById(R.id.table_item_size)).getText().toString();
    }

    @Test
    public void listsTablesAndViews() {
        DatabaseActivity empty = open(false);
        // With no tables, the no-tables notice is shown.
        assertEquals(View.VISIBLE, empty.findViewById(R.id.database_no_tables).getVisibility());
        source.createTable("Items", null);
        source.createColumn("Items", "Name", DataType.TEXT, null);
        source.createView("Summary", "Items");
        source.createTable("Orders", null);
        // These changes bypass the screen, so the list shows them only after refresh.
        menu(empty, R.string.refresh);
        assertEquals(View.GONE, empty.findViewById(R.id.database_no_tables).getVisibility());
        // Tables and views are listed together in name order.
        assertEquals(Arrays.asList("Items", "Orders", "Summary"), texts(tables(empty)));
        // Items, which has a column, counts 1 Row in the singular, while Orders, which has none,
        // counts 0 Rows.
        assertEquals("1 Row", size(empty, "Items"));
        assertEquals("0 Rows", size(empty, "Orders"));
    }

    @Test
    public void createsTablesWithAndWithoutPassword() {
        DatabaseActivity activity = open(true);
        menu(activity, R.string.new_table);
        answer(activity, "Orders");
        menu(activity, R.string.new_table);
        // A second Orders repeats an existing name and is refused.
        answer(activity, "Orders");
        assertTrue(dialogText().contains(activity.getString(R.string.invalid_table_name)));
        menu(activity, R.string.new_table);
        ((CheckBox) dialog().findViewById(R.id.table_props_specify_password)).setChecked(true);
        // answer fills the name, the password and its repeat in that order; entries that differ
        // are refused.
        answer(activity, "Safe", "one", "two");
        assertTrue(dialogText().contains(activity.getString(R.string.passwords_do_not_match)));
        menu(activity, R.string.new_table);
        ((CheckBox) dialog().findViewById(R.id.table_props_specify_password)).setChecked(true);
        answer(activity, "Safe", "secret", "secret");
        assertEquals(Arrays.asList("Items", "Orders", "Safe", "Summary"), texts(tables(activity)));
        assertNull(source.getTable("Orders", null).digest);
        // The stored digest equals DataSource.getDigest(null, "secret"), and a table created
        // without a password has none.
        assertEquals(DataSource.getDigest(null, "secret"), source.getTable("Safe", null).digest);
    }

    @Test
    public void createsViewOfTable() {
        DatabaseActivity empty = open(false);
        // New view stays hidden while the database has no table to base a view on.
        assertFalse(item(empty, R.string.new_view).isVisible());
        source.createTable("Items", null);
        menu(empty, R.string.refresh);
        menu(empty, R.string.new_view);
        answer(empty, "Summary");
        assertEquals(Arrays.asList("Items", "Summary"), texts(tables(empty)));
        // The view is tied to Items through its table id.
        assertEquals(source.getTable("Items", null).id, source.getView("Summary").tableId);
    }

    @Test
    public void opensTablesAndViewsByTheirViewType() {
        DatabaseActivity activity = open(true);
        click(activity, tables(activity), "Items");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // A table opens the grid with TABLE_NAME set, while a view opens TableViewActivity with
        // VIEW_NAME set.
        assertEquals(TableActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Items", intent.getStringExtra(ActivityAttribute.TABLE_NAME.value()));
        click(activity, tables(activity), "Summary");
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(TableViewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Summary", intent.getStringExtra(ActivityAttribute.VIEW_NAME.value()));
        // The view type is changed only in storage, yet the next Open launches the form screen.
        source.setTableViewType("Items", ViewType.FORM);
        listContextMenu(activity, tables(activity), "Items", R.string.open);
        assertEquals(FormActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void renamesTablesAndViews() {
        DatabaseActivity activity = open(true);
        listContextMenu(activity, tables(activity), "Items", R.string.rename);
        answer(activity, "Goods");
        listContextMenu(activity, tables(activity), "Summary", R.string.rename);
        // Goods now names a table, so the view cannot take that name.
        answer(activity, "Goods");
        assertTrue(dialogText().contains(activity.getString(R.string.invalid_view_name)));
        listContextMenu(activity, tables(activity), "Summary", R.string.rename);
        answer(activity, "Overview");
        assertEquals(Arrays.asList("Goods", "Overview"), texts(tables(activity)));
    }

    @Test
    public void duplicatesTablesWithRowsAndViews() {
        DatabaseActivity activity = open(true);
        listContextMenu(activity, tables(activity), "Items", R.string.duplicate);
        answer(activity, "Copy");
        listContextMenu(activity, tables(activity), "Summary", R.string.duplicate);
        answer(activity, "Summary2");
        assertEquals(Arrays.asList("Copy", "Items", "Summary", "Summary2"), texts(tables(activity)));
        // The duplicate keeps both rows and the Name column.
        assertEquals("2 Rows", size(activity, "Copy"));
        assertEquals("Name", source.getTable("Copy", null).columns.values().iterator().next().name);
    }

    @Test
    public void deletesTablesAndViews() {
        DatabaseActivity activity = open(true);
        listContextMenu(activity, tables(activity), "Summary", R.string.delete);
        // Deleting a view asks for confirmation naming it as a view.
        assertTrue(dialogText().contains("Delete the view?"));
        ok(activity);
        listContextMenu(activity, tables(activity), "Items", R.string.delete);
        ok(activity);
        assertTrue(texts(tables(activity)).isEmpty());
        // The table is gone from storage as well as from the list.
        assertFalse(source.tableExists("Items"));
    }

    @Test
    public void setsPageSizesAndShowsDetails() {
        DatabaseActivity activity = open(true);
        listContextMenu(activity, tables(activity), "Items", R.string.set_page_size);
        // The two answers are the table view page size, 5, and the form view page size, 3.
        answer(activity, "5", "3");
        TableInfo items = source.getTable("Items", null);
        assertEquals(5, items.tablePage);
        assertEquals(3, items.formPage);
        listContextMenu(activity, tables(activity), "Items", R.string.details);
        // The details dialog lists label and value pairs line by line, including the row count.
        assertTrue(dialogText().contains("Table name\nItems\nRow count\n2\nTable view page size\n5\nForm view page size\n3\n"));
    }

    @Test
    public void importsCsvFileAsNewTable() throws Exception {
        DatabaseActivity activity = open(true);
        File csv = new File(app().getTempFolder(), "fruit.csv");
        // The quoted field keeps its comma, so "fig, dried" is one value.
        Files.write(csv.toPath(), ",Name,Qty\n1,plum,4\n2,\"fig, dried\",7\n".getBytes("UTF-8"));
        menu(activity, R.string.import_table);
        pickFile(activity, csv);
        answer(activity, "Fruit");
        ok(activity);
        assertTrue(dialogText().contains(activity.getString(R.string.rows_imported) + "\n2"));
        assertEquals("2 Rows", size(activity, "Fruit"));
        // Summing both counts checks plum and "fig, dried" in one assertion.
        assertEquals(2, source.getMatchingTableRowCount("Fruit", "fig, dried") + source.getMatchingTableRowCount("Fruit", "plum"));

        menu(activity, R.string.import_table);
        // A content URI that cannot be read gives the import failure message.
        pickFile(activity, Uri.parse("content://files/gone.csv"));
        answer(activity, "Gone");
        ok(activity);
        assertTrue(dialogText().contains(activity.getString(R.string.import_failure)));
    }

    @Test
    public void importsExportFileFromSelection() throws Exception {
        DatabaseActivity activity = open(true);
        File export = new File(app().getTempFolder(), "export.csv");
        Files.write(export.toPath(), ",Name\n1,cherry\n".getBytes("UTF-8"));
        Intent result = new Intent()
                .putExtra(ActivityAttribute.DATABASE_NAME.value(), "Shop")
                .putExtra(ActivityAttribute.EXPORT_NAME.value(), export.getAbsolutePath());
        // The result is delivered directly, with import_request as the request id and extras
        // naming the database and the export file path.
        activity.onActivityResult(R.id.import_request, Activity.RESULT_OK, result);
        answer(activity, "Cherries");
        ok(activity);
        assertEquals("1 Row", size(activity, "Cherries"));
        // An export from database Other does not match the open Shop and is refused.
        activity.onActivityResult(R.id.import_request, Activity.RESULT_OK, result.putExtra(ActivityAttribute.DATABASE_NAME.value(), "Other"));
        assertTrue(dialogText().contains(activity.getString(R.string.invalid_database_name)));
    }

    @Test
    public void searchFindsTablesByNameAndRows() {
        DatabaseActivity activity = open(true);
        source.createTable("Orders", null);
        // pear matches a row in Items, while ord matches the name Orders despite the different
        // case.
        search(activity, "pear");
        assertEquals(Collections.singletonList("Items"), texts(tables(activity)));
        search(activity, "ord");
        assertEquals(Collections.singletonList("Orders"), texts(tables(activity)));
        // Closing the search restores all three entries.
        activity.findViewById(R.id.data_search_close).performClick();
        idle(activity);
        assertEquals(3, texts(tables(activity)).size());
    }

    @Test
    public void setPasswordChecksEntriesAndCurrentPassword() {
        DatabaseActivity activity = open(true);
        listContextMenu(activity, tables(activity), "Items", R.string.set_password);
        // On a table without a password, the dialog asks only for a new password and its repeat;
        // different entries are refused.
        answer(activity, "one", "two");
        assertTrue(dialogText().contains(activity.getString(R.string.passwords_do_not_match)));
        source.createTable("Safe", "secret");
        menu(activity, R.string.refresh);
        listContextMenu(activity, tables(activity), "Safe", R.string.set_password);
        // A protected table's dialog also asks for the current password.
        assertNotNull(dialog().findViewById(R.id.pass_current_password));
        answer(activity, "wrong");
        // A wrong current password is refused with the invalid-password message.
        assertTrue(dialogText().contains(activity.getString(R.string.invalid_password)));
    }
}
