/*
 * Shared fixtures and view lookups for the data screen tests. items builds the database described
 * above and keeps it in source, and open starts any screen on one table of Shop. The other helpers
 * read and act on the data_rows TableLayout, where child 0 is the heading row and each later child
 * is a data row whose cells hold the shown view as their first child. Finders throw AssertionError
 * naming what they could not find.
 */
package com.allefen.portodb;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.allefen.portodb.activity.ActivityAttribute;
import com.allefen.portodb.db.DataSource;
import com.allefen.portodb.db.DataType;
import com.allefen.portodb.db.TableInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Table Items of database Shop: twelve rows n01..n12 with Qty 12..1, five rows a page, and a column
 * of each kind that a cell edits.
 */
public abstract class DataScreenTest extends ScreenTest {

    /**
     * COLUMNS and TYPES are parallel, eleven entries each: index i gives one column's name and
     * type, so both arrays must change together.
     */
    static final String[] COLUMNS = {"Name", "Qty", "Price", "Done", "Day", "At", "When", "Phone", "Addr", "Web", "Mail"};
    static final DataType[] TYPES = {DataType.TEXT, DataType.INTEGER, DataType.REAL, DataType.BOOLEAN, DataType.DATE,
            DataType.TIME, DataType.DATE_TIME, DataType.PHONE, DataType.ADDRESS, DataType.URL, DataType.EMAIL};

    /**
     * The current test's database, replaced by items or by a subclass's own builder.
     */
    protected DataSource source;

    protected DataSource items(int rows) {
        source = database("Shop");
        source.createTable("Items", null);
        for (int i = 0; i < COLUMNS.length; i++) {
            source.createColumn("Items", COLUMNS[i], TYPES[i], null);
        }
        TableInfo table = source.getTable("Items", null);
        int name = column(table, "Name");
        int qty = column(table, "Qty");
        for (int row = 1; row <= rows; row++) {
            if (row > 1) {
                source.createRow(table, null, null);
            }
            // Zero-padded names keep text order equal to row order: row 3 is n03 and row 12 is
            // n12.
            source.setText("Items", row, name, String.format("n%02d", row), null);
            // Qty counts down, so with 12 rows row 1 has 12 and row 12 has 1, and sorting by Qty
            // reverses the name order.
            source.setInteger("Items", row, qty, rows + 1 - row, null);
        }
        // Five rows to a page in the table view and one in the form view.
        source.setTablePageSizes("Items", 5, 1);
        return source;
    }

    /**
     * Linear search over the column map that returns the id key of the first column with that
     * name.
     */
    protected static int column(TableInfo table, String name) {
        for (int id : table.columns.keySet()) {
            if (table.columns.get(id).name.equals(name)) {
                return id;
            }
        }
        throw new AssertionError(name);
    }

    /**
     * Every screen opened here works on database Shop; only the table name varies.
     */
    protected <A extends Activity> A open(Class<A> type, String table) {
        Intent intent = new Intent(app(), type)
                .putExtra(ActivityAttribute.DATABASE_NAME.value(), "Shop")
                .putExtra(ActivityAttribute.TABLE_NAME.value(), table);
        return start(type, intent);
    }

    protected TableLayout rows(Activity activity) {
        return (TableLayout) activity.findViewById(R.id.data_rows);
    }

    /** The grid's data rows (the heading row left out), each as its cells' first texts. */
    protected List<List<String>> grid(Activity activity) {
        List<List<String>> grid = new ArrayList<>();
        TableLayout rows = rows(activity);
        for (int i = 1; i < rows.getChildCount(); i++) {
            TableRow row = (TableRow) rows.getChildAt(i);
            List<String> cells = new ArrayList<>();
            for (int j = 0; j < row.getChildCount(); j++) {
                View first = ((ViewGroup) row.getChildAt(j)).getChildAt(0);
                // Cells whose first child is not a TextView, such as image cells, are recorded as
                // [image].
                cells.add(first instanceof TextView ? ((TextView) first).getText().toString() : "[image]");
            }
            grid.add(cells);
        }
        return grid;
    }

    /**
     * The first cell of each data row, which is the first column's value.
     */
    protected List<String> names(Activity activity) {
        List<String> names = new ArrayList<>();
        for (List<String> row : grid(activity)) {
            names.add(row.get(0));
        }
        return names;
    }

    /** The cell of the given grid row (1 is the first data row, 0 the heading) and column. */
    protected View cell(Activity activity, int row, String column) {
        TableRow heading = (TableRow) rows(activity).getChildAt(0);
        for (int j = 0; j < heading.getChildCount(); j++) {
            View first = ((ViewGroup) heading.getChildAt(j)).getChildAt(0);
            if (column.contentEquals(((TextView) first).getText())) {
                // Heading index j selects the child at the same position in the requested row.
                return ((TableRow) rows(activity).getChildAt(row)).getChildAt(j);
            }
        }
        throw new AssertionError(column);
    }

    protected String text(Activity activity, int row, String column) {
        return ((TextView) ((ViewGroup) cell(activity, row, column)).getChildAt(0)).getText().toString();
    }

    /**
     * Lets the activity idle after the click so work the click queued has run before the caller
     * checks.
     */
    protected void tap(Activity activity, View view) {
        view.performClick();
        idle(activity);
    }

    /** Every visible text of the form screen's rows. */
    protected List<String> dataTexts(Activity activity) {
        List<TextView> views = new ArrayList<>();
        collect(rows(activity), TextView.class, views);
        List<String> texts = new ArrayList<>();
        for (TextView view : views) {
            texts.add(view.getText().toString());
        }
        return texts;
    }

    protected List<String> headings(Activity activity) {
        List<String> names = new ArrayList<>();
        ViewGroup heading = (ViewGroup) rows(activity).getChildAt(0);
        for (int i = 0; i < heading.getChildCount(); i++) {
            // Heading texts from left to right, read from each heading cell's first child.
            names.add(((TextView) ((ViewGroup) heading.getChildAt(i)).getChildAt(0)).getText().toString());
        }
        return names;
    }

    protected boolean offersRelationship(Spinner spinner) {
        for (int i = 0; i < spinner.getCount(); i++) {
            // Compares each spinner entry with the localized relationship label.
            if (spinner.getContext().getString(R.string.relationship).equals(spinner.getItemAtPosition(i).toString())) {
                return true;
            }
        }
        return false;
    }

    protected void chooseType(Spinner spinner, DataType type) {
        // Relies on the spinner listing types in type_values order; a type missing from the array
        // gives index -1.
        spinner.setSelection(Arrays.asList(spinner.getResources().getStringArray(R.array.type_values)).indexOf(type.name()));
    }

    /** The form's cell that shows the text, as a long press finds it. */
    protected View formCell(Activity activity, String text) {
        List<TextView> views = new ArrayList<>();
        collect(rows(activity), TextView.class, views);
        for (TextView view : views) {
            if (text.contentEquals(view.getText())) {
                return (View) view.getParent();
            }
        }
        throw new AssertionError(text);
    }

    /** Puts the column first in the sort dialog that is shown, ascending (0) or descending (1). */
    protected void sortBy(String column, int direction) {
        // Child 2 of the sort table is taken as the first sort row. Its child 0 picks the column
        // and child 1 the direction.
        TableRow first = (TableRow) ((TableLayout) dialog().findViewById(R.id.sort_table)).getChildAt(2);
        Spinner columns = (Spinner) first.getChildAt(0);
        for (int i = 0; i < columns.getCount(); i++) {
            // There is no break, so the last matching entry wins. If no entry matches, the
            // selection stays as it was.
            if (column.equals(columns.getItemAtPosition(i))) {
                columns.setSelection(i);
            }
        }
        ((Spinner) first.getChildAt(1)).setSelection(direction);
    }
}
