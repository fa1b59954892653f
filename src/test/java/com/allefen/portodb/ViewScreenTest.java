/*
 * Robolectric tests for views, which are field lists laid over a table, through the same screen
 * helpers as the table tests. Most tests build the view with summary, open it with openView in its
 * table or form screen, and then add, rename, retype, move and delete fields. Other tests sort,
 * search, lock, export to CSV, copy rows into a table and open the formula screen. The checks read
 * the view definition back from the data source through fields and compare it with the headings
 * shown.
 */
package com.allefen.portodb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.allefen.portodb.activity.ActivityAttribute;
import com.allefen.portodb.activity.DatabaseActivity;
import com.allefen.portodb.activity.FormViewActivity;
import com.allefen.portodb.activity.FormulaActivity;
import com.allefen.portodb.activity.TableViewActivity;
import com.allefen.portodb.activity.TargetTableSelectionActivity;
import com.allefen.portodb.db.DataType;
import com.allefen.portodb.db.FieldInfo;
import com.allefen.portodb.db.ViewType;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** View Summary on table Items (three rows), with fields Label (text) and Count (integer). */
public class ViewScreenTest extends DataScreenTest {

    /**
     * pageSize is the first value passed to setViewPageSizes, so a size of 10 puts all three rows
     * of Items on a single page.
     */
    private void summary(int pageSize) {
        items(3);
        source.createView("Summary", "Items");
        source.createField("Summary", "Label", DataType.TEXT);
        source.createField("Summary", "Count", DataType.INTEGER);
        source.setViewPageSizes("Summary", pageSize, 1);
    }

    /**
     * The view is named only by the database and view extras, so any activity that reads those two
     * extras can be opened here.
     */
    private <A extends Activity> A openView(Class<A> type) {
        Intent intent = new Intent(app(), type)
                .putExtra(ActivityAttribute.DATABASE_NAME.value(), "Shop")
                .putExtra(ActivityAttribute.VIEW_NAME.value(), "Summary");
        return start(type, intent);
    }

    /**
     * Each field is rendered as name:type in the order the view's fields map returns them. The
     * tests compare this list with the column order shown, so a move or delete has to show up in
     * this order too.
     */
    private List<String> fields() {
        List<String> names = new ArrayList<>();
        for (FieldInfo field : source.getView("Summary").fields.values()) {
            names.add(field.name + ":" + field.type);
        }
        return names;
    }

    @Test
    public void showsRecordsOfViewMadeWithNewView() {
        items(7);
        // The view is created from the database screen's new-view menu. It gets a field and a page
        // size of 5 through the source before it is opened from the list, so seven rows span two
        // pages: five rows, then two rows on page 2.
        Intent intent = new Intent(app(), DatabaseActivity.class).putExtra(ActivityAttribute.DATABASE_NAME.value(), "Shop");
        DatabaseActivity database = start(DatabaseActivity.class, intent);
        menu(database, R.string.new_view);
        answer(database, "Summary");
        source.createField("Summary", "Label", DataType.TEXT);
        source.setViewPageSizes("Summary", 5, 1);
        click(database, (ListView) database.findViewById(R.id.database_table_list), "Summary");
        TableViewActivity view = start(TableViewActivity.class, shadowOf(database).getNextStartedActivity());
        assertEquals(Arrays.asList("Label"), headings(view));
        assertEquals(5, grid(view).size());
        assertEquals(View.VISIBLE, view.findViewById(R.id.data_paging).getVisibility());
        tap(view, view.findViewById(R.id.data_next));
        assertEquals(2, grid(view).size());
        assertEquals("2", ((TextView) view.findViewById(R.id.data_goto)).getText().toString());
    }

    @Test
    public void addsRenamesRetypesMovesAndDeletesFields() {
        summary(10);
        TableViewActivity view = openView(TableViewActivity.class);
        // The type list for a view field must not offer a relationship type. A second field named
        // "Label" is refused with the invalid-column-name message, so the headings stay Label,
        // Count, Due.
        menu(view, R.string.new_column);
        assertFalse(offersRelationship((Spinner) dialog().findViewById(R.id.field_props_type)));
        chooseType((Spinner) dialog().findViewById(R.id.field_props_type), DataType.DATE);
        answer(view, "Due");
        menu(view, R.string.new_column);
        answer(view, "Label");
        assertTrue(dialogText().contains(view.getString(R.string.invalid_column_name)));
        assertEquals(Arrays.asList("Label", "Count", "Due"), headings(view));
        contextMenu(view, cell(view, 0, "Due"), R.string.rename_column);
        answer(view, "When");
        // Moving When one place left puts it before Count. The change of Count to REAL needs two
        // OKs: one for the type dialog and one to confirm it.
        contextMenu(view, cell(view, 0, "When"), R.string.move_column_left);
        assertEquals(Arrays.asList("Label", "When", "Count"), headings(view));
        contextMenu(view, cell(view, 0, "Count"), R.string.change_column_type);
        assertFalse(offersRelationship((Spinner) dialog().findViewById(R.id.column_type_type)));
        chooseType((Spinner) dialog().findViewById(R.id.column_type_type), DataType.REAL);
        ok(view);
        ok(view);
        contextMenu(view, cell(view, 0, "Label"), R.string.delete_column);
        ok(view);
        assertEquals(Arrays.asList("When:DATE", "Count:REAL"), fields());
        assertEquals(Arrays.asList("When", "Count"), headings(view));
    }

    @Test
    public void formViewEditsFieldsAndSwitchesToTable() {
        summary(10);
        source.setViewViewType("Summary", ViewType.FORM);
        FormViewActivity form = openView(FormViewActivity.class);
        assertTrue(dataTexts(form).containsAll(Arrays.asList("Label", "Count")));
        // A new field is added at the end (Label, Count, Note), and moving it up gives Label,
        // Note, Count. The renamed Title is then deleted, so Note and Count remain, and Count is
        // now text. The table view then shows those two headings.
        menu(form, R.string.new_field);
        assertFalse(offersRelationship((Spinner) dialog().findViewById(R.id.field_props_type)));
        answer(form, "Note");
        contextMenu(form, formCell(form, "Note"), R.string.move_field_up);
        contextMenu(form, formCell(form, "Label"), R.string.rename_field);
        answer(form, "Title");
        contextMenu(form, formCell(form, "Count"), R.string.change_field_type);
        assertFalse(offersRelationship((Spinner) dialog().findViewById(R.id.column_type_type)));
        chooseType((Spinner) dialog().findViewById(R.id.column_type_type), DataType.TEXT);
        ok(form);
        ok(form);
        contextMenu(form, formCell(form, "Title"), R.string.delete_field);
        ok(form);
        assertEquals(Arrays.asList("Note:TEXT", "Count:TEXT"), fields());
        menu(form, R.string.table_view);
        Intent intent = shadowOf(form).getNextStartedActivity();
        assertEquals(TableViewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(Arrays.asList("Note", "Count"), headings(start(TableViewActivity.class, intent)));
    }

    @Test
    public void sortsSearchesAndLocksRecords() {
        summary(10);
        TableViewActivity view = openView(TableViewActivity.class);
        menu(view, R.string.sort_rows);
        sortBy("Count", 1);
        ok(view);
        // The sort is stored on the view definition itself, one entry for the one column chosen.
        assertEquals(1, source.getView("Summary").sort.size());
        // A search with no match empties the grid but keeps the search bar shown, and closing it
        // brings back all three rows.
        search(view, "zzz");
        assertEquals(View.VISIBLE, view.findViewById(R.id.data_search).getVisibility());
        assertEquals(0, grid(view).size());
        view.findViewById(R.id.data_search_close).performClick();
        idle(view);
        assertEquals(3, grid(view).size());
        menu(view, R.string.lock);
        assertFalse(item(view, R.string.new_column).isVisible());
        menu(view, R.string.unlock);
        assertTrue(item(view, R.string.new_column).isVisible());
        menu(view, R.string.form_view);
        assertEquals(FormViewActivity.class.getName(), shadowOf(view).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void exportsViewRowsAsCsv() throws Exception {
        summary(10);
        TableViewActivity view = openView(TableViewActivity.class);
        menu(view, R.string.export_all_rows);
        // The started activity is a chooser whose EXTRA_INTENT carries the send intent, and the
        // CSV is read back through the shared stream URI.
        Intent send = shadowOf(view).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // split drops trailing empty strings, so four lines means one heading line plus the three
        // rows. The heading starts with an empty first cell before Label and Count, and the fields
        // have no values, so each row is just two commas.
        String[] lines = new String(readAll(view, uri), StandardCharsets.UTF_8).split("\n");
        assertEquals(4, lines.length);
        assertEquals(",Label,Count", lines[0]);
        assertEquals(",,", lines[1]);
    }

    @Test
    public void copiesViewRowsIntoTable() {
        summary(10);
        source.createTable("Archive", null);
        source.createColumn("Archive", "Label", DataType.TEXT, null);
        source.createTable("Other", null);
        source.createColumn("Other", "Else", DataType.TEXT, null);
        TableViewActivity view = openView(TableViewActivity.class);
        menu(view, R.string.copy_all_rows);
        // The target list shows the tables in alphabetical order and leaves out the view itself.
        // Other has no column in common with the view and is refused. Archive shares Label, so
        // only Count is listed as left over.
        TargetTableSelectionActivity target = child(view, TargetTableSelectionActivity.class);
        ListView tables = (ListView) target.findViewById(R.id.database_table_list);
        assertEquals(Arrays.asList("Archive", "Items", "Other"), texts(tables));
        click(target, tables, "Other");
        assertTrue(dialogText().contains(view.getString(R.string.tables_do_not_match)));
        click(target, tables, "Archive");
        assertEquals("Count", ((TextView) dialog().findViewById(R.id.move_mismatch_info)).getText().toString());
        ok(target);
        returnResult(view, target);
        // The assertion expects four rows in Archive after the copy.
        assertEquals(4, source.getTableRowCount("Archive"));
    }

    @Test
    public void formulaScreenShowsField() {
        summary(10);
        TableViewActivity view = openView(TableViewActivity.class);
        // Tapping a view cell opens the formula screen for that field instead of an editor. It
        // shows the field as name then type, and the edit-formula context item opens the same
        // screen for Label.
        tap(view, cell(view, 1, "Count"));
        FormulaActivity formula = child(view, FormulaActivity.class);
        List<String> texts = new ArrayList<>();
        for (TextView text : textViews(formula.findViewById(R.id.formula_formula))) {
            texts.add(text.getText().toString());
        }
        assertEquals(Arrays.asList("Count INTEGER"), texts);
        contextMenu(view, cell(view, 2, "Label"), R.string.edit_formula);
        formula = child(view, FormulaActivity.class);
        assertEquals("Label TEXT", textViews(formula.findViewById(R.id.formula_formula)).get(0).getText().toString());
    }

    /**
     * Gathers every TextView under root through the shared collect helper, so the formula test can
     * read the texts shown.
     */
    private List<TextView> textViews(View root) {
        List<TextView> views = new ArrayList<>();
        collect(root, TextView.class, views);
        return views;
    }
}
