/*
 * Robolectric tests that drive the table screen and its form counterpart against a "Shop" database
 * through the shared helpers of DataScreenTest. Each test seeds the Items table (items(n) yields
 * rows named n01, n02 and so on), opens the screen, and then performs taps, dialog answers and
 * menu or context-menu choices. It then checks what the grid or form shows against the row counts
 * kept by the data source. Each test builds its own data, so none depends on the order the tests
 * run in.
 */
package com.allefen.portodb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.allefen.portodb.activity.FormActivity;
import com.allefen.portodb.activity.TableActivity;
import com.allefen.portodb.db.DataSource;
import com.allefen.portodb.db.DataType;
import com.allefen.portodb.db.ViewType;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class TableScreenTest extends DataScreenTest {

    /**
     * Twelve rows fit on more than one page, so the paging bar shows, the page box reads 1 and the
     * grid holds the first five rows, each row as wide as COLUMNS.
     */
    @Test
    public void showsRowsAPageAtATime() {
        items(12);
        TableActivity activity = open(TableActivity.class, "Items");
        assertEquals(Arrays.asList("n01", "n02", "n03", "n04", "n05"), names(activity));
        assertEquals(COLUMNS.length, grid(activity).get(0).size());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.data_paging).getVisibility());
        assertEquals("1", ((TextView) activity.findViewById(R.id.data_goto)).getText().toString());
    }

    /**
     * With twelve rows at five a page there are three pages: n01–n05, n06–n10 and n11–n12. The
     * last page shows only two rows and hides the next button. Going to page 9, past the end,
     * leaves page 1 in place, while page 2 starts at n06.
     */
    @Test
    public void pagesForwardBackAndToAPage() {
        items(12);
        TableActivity activity = open(TableActivity.class, "Items");
        tap(activity, activity.findViewById(R.id.data_next));
        assertEquals("n06", names(activity).get(0));
        tap(activity, activity.findViewById(R.id.data_last));
        assertEquals(Arrays.asList("n11", "n12"), names(activity));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.data_next).getVisibility());
        tap(activity, activity.findViewById(R.id.data_prev));
        assertEquals("n06", names(activity).get(0));
        tap(activity, activity.findViewById(R.id.data_first));
        assertEquals("n01", names(activity).get(0));
        tap(activity, activity.findViewById(R.id.data_goto));
        answer(activity, "9");
        assertEquals("n01", names(activity).get(0));
        tap(activity, activity.findViewById(R.id.data_goto));
        answer(activity, "2");
        assertEquals("n06", names(activity).get(0));
    }

    /**
     * Moving to page 2 before switching views checks that the current record travels in the
     * intent. The form opens on n06, and switching back opens the table with n06 first. The table
     * activity finishes rather than staying on the back stack.
     */
    @Test
    public void switchesBetweenTableAndForm() {
        items(12);
        TableActivity table = open(TableActivity.class, "Items");
        tap(table, table.findViewById(R.id.data_next));
        menu(table, R.string.form_view);
        assertTrue(table.isFinishing());
        Intent intent = shadowOf(table).getNextStartedActivity();
        assertEquals(FormActivity.class.getName(), intent.getComponent().getClassName());
        FormActivity form = start(FormActivity.class, intent);
        assertTrue(dataTexts(form).contains("n06"));
        menu(form, R.string.table_view);
        intent = shadowOf(form).getNextStartedActivity();
        assertEquals(TableActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("n06", names(start(TableActivity.class, intent)).get(0));
    }

    /**
     * With the form view stored for Items, one record is shown at a time; items(3) gives n01 a Qty
     * of 3, so the first page holds the labels and n01's values but not n02. Adding a record
     * raises the row count from three to four.
     */
    @Test
    public void formShowsOneRecordAPage() {
        items(3).setTableViewType("Items", ViewType.FORM);
        FormActivity form = open(FormActivity.class, "Items");
        List<String> texts = dataTexts(form);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Name", "n01", "Qty", "3")));
        assertFalse(texts.contains("n02"));
        tap(form, form.findViewById(R.id.data_next));
        assertTrue(dataTexts(form).contains("n02"));
        menu(form, R.string.new_record);
        assertEquals(4, source.getTableRowCount("Items"));
        assertEquals(2, java.util.Collections.frequency(dataTexts(form), "Name"));
    }

    @Test
    public void addsRow() {
        items(2);
        TableActivity activity = open(TableActivity.class, "Items");
        menu(activity, R.string.new_row);
        assertEquals(3, grid(activity).size());
        assertEquals(3, source.getTableRowCount("Items"));
    }

    /**
     * Each text-like column gets a value typed into a dialog, and it shows at once. After a
     * refresh the value is read back from the source. Answering an empty string stores an empty
     * value, so n01 no longer matches any search while n02 still does.
     */
    @Test
    public void editsTextCellsAndClearsEmptyOnes() {
        items(2);
        TableActivity activity = open(TableActivity.class, "Items");
        String[][] edits = {{"Name", "apple"}, {"Phone", "+1 555 0100"}, {"Addr", "1 Main St"}, {"Web", "example.org"}, {"Mail", "a@b.c"}};
        for (String[] edit : edits) {
            tap(activity, cell(activity, 1, edit[0]));
            answer(activity, edit[1]);
            assertEquals(edit[1], text(activity, 1, edit[0]));
        }
        menu(activity, R.string.refresh);
        assertEquals("apple", text(activity, 1, "Name"));
        tap(activity, cell(activity, 1, "Name"));
        answer(activity, "");
        menu(activity, R.string.refresh);
        assertEquals("", text(activity, 1, "Name"));
        assertEquals(1, source.getMatchingTableRowCount("Items", "n02"));
        assertEquals(0, source.getMatchingTableRowCount("Items", "n01"));
    }

    /**
     * items(2) gives row 2 a Qty of 1. Typing "many" into that integer cell is refused with the
     * invalid-value message, so after the refresh row 2 still reads 1 while the integer and real
     * edits on row 1 were kept.
     */
    @Test
    public void editsNumbersAndRefusesOtherText() {
        items(2);
        TableActivity activity = open(TableActivity.class, "Items");
        tap(activity, cell(activity, 1, "Qty"));
        answer(activity, "42");
        tap(activity, cell(activity, 1, "Price"));
        answer(activity, "2.5");
        tap(activity, cell(activity, 2, "Qty"));
        answer(activity, "many");
        assertTrue(dialogText().contains(activity.getString(R.string.invalid_value)));
        menu(activity, R.string.refresh);
        assertEquals("42", text(activity, 1, "Qty"));
        assertEquals("2.5", text(activity, 1, "Price"));
        assertEquals("1", text(activity, 2, "Qty"));
    }

    /**
     * A boolean cell flips on each tap with no dialog: the first tap shows the true text and the
     * second clears it to empty.
     */
    @Test
    public void togglesBooleanCell() {
        items(2);
        TableActivity activity = open(TableActivity.class, "Items");
        tap(activity, cell(activity, 1, "Done"));
        assertEquals(DataSource.getBooleanText(true), text(activity, 1, "Done"));
        tap(activity, cell(activity, 1, "Done"));
        menu(activity, R.string.refresh);
        assertEquals("", text(activity, 1, "Done"));
    }

    @Test
    public void editsDatesAndTimesWithPickers() {
        items(2);
        TableActivity activity = open(TableActivity.class, "Items");
        // DatePicker months count from zero, so month 1 day 29 is February 29, 2024, and later
        // month 11 day 31 is December 31, 2025.
        tap(activity, cell(activity, 1, "Day"));
        ((DatePicker) dialog().findViewById(R.id.cell_date_contents)).updateDate(2024, 1, 29);
        ok(activity);
        tap(activity, cell(activity, 1, "At"));
        // The time is set to 13:07, and the check looks only for "07" so that it holds under
        // either clock format.
        TimePicker time = (TimePicker) dialog().findViewById(R.id.cell_time_contents);
        time.setHour(13);
        time.setMinute(7);
        ok(activity);
        // The date-time cell first shows a date picker; its pick-time button switches the same
        // dialog to a time picker before one OK saves both parts.
        tap(activity, cell(activity, 1, "When"));
        ((DatePicker) dialog().findViewById(R.id.cell_date_contents)).updateDate(2025, 11, 31);
        dialog().findViewById(R.id.cell_date_pick_time).performClick();
        ((TimePicker) dialog().findViewById(R.id.cell_time_contents)).setMinute(42);
        ok(activity);
        menu(activity, R.string.refresh);
        String day = text(activity, 1, "Day");
        assertTrue(day, day.contains("2024") && day.contains("29"));
        assertTrue(text(activity, 1, "At"), text(activity, 1, "At").contains("07"));
        assertTrue(text(activity, 1, "When"), text(activity, 1, "When").contains("2025") && text(activity, 1, "When").contains("42"));
    }

    @Test
    public void clearsAndCopiesValues() {
        items(2);
        TableActivity activity = open(TableActivity.class, "Items");
        // Copying needs no confirmation and puts the raw cell text on the system clipboard.
        // Clearing opens a dialog that needs OK, and it empties only row 1's Name.
        contextMenu(activity, cell(activity, 1, "Name"), R.string.copy_value);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("n01", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        contextMenu(activity, cell(activity, 1, "Name"), R.string.clear_value);
        ok(activity);
        menu(activity, R.string.refresh);
        assertEquals("", text(activity, 1, "Name"));
        assertEquals("n02", text(activity, 2, "Name"));
    }

    @Test
    public void actsOnValuesInOtherApps() {
        items(1);
        // The values are written straight through the data source, so the screen opens with them
        // already in place and the test needs no edit dialogs.
        source.setText("Items", 1, column(source.getTable("Items", null), "Phone"), "555-0100", null);
        source.setText("Items", 1, column(source.getTable("Items", null), "Addr"), "1 Main St", null);
        source.setText("Items", 1, column(source.getTable("Items", null), "Web"), "example.org", null);
        source.setText("Items", 1, column(source.getTable("Items", null), "Mail"), "a@b.c", null);
        TableActivity activity = open(TableActivity.class, "Items");
        contextMenu(activity, cell(activity, 1, "Phone"), R.string.dial_number);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, intent.getAction());
        assertEquals("tel:555-0100", intent.getDataString());
        contextMenu(activity, cell(activity, 1, "Addr"), R.string.navigate_to);
        assertTrue(shadowOf(activity).getNextStartedActivity().getDataString().endsWith("daddr=1+Main+St"));
        contextMenu(activity, cell(activity, 1, "Web"), R.string.navigate_to);
        assertEquals("http://example.org", shadowOf(activity).getNextStartedActivity().getDataString());
        contextMenu(activity, cell(activity, 1, "Mail"), R.string.email_to);
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("a@b.c", intent.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void deletesRowsOneSelectedSearchedAndAll() {
        // With eleven rows the last page holds only n11. Deleting it leaves ten rows, so the
        // screen steps back to page 2 (n06–n10) instead of showing an empty page.
        items(11);
        TableActivity activity = open(TableActivity.class, "Items");
        tap(activity, activity.findViewById(R.id.data_last));
        contextMenu(activity, cell(activity, 1, "Name"), R.string.delete_row);
        ok(activity);
        assertEquals(Arrays.asList("n06", "n07", "n08", "n09", "n10"), names(activity));
        assertEquals("2", ((TextView) activity.findViewById(R.id.data_goto)).getText().toString());
        tap(activity, activity.findViewById(R.id.data_first));
        contextMenu(activity, cell(activity, 1, "Name"), R.string.delete_row);
        ok(activity);
        assertEquals("n02", names(activity).get(0));
        // Selecting n02 and then tapping n03 marks two rows, so deleting the selection makes n04
        // the first row.
        contextMenu(activity, cell(activity, 1, "Name"), R.string.select_row);
        tap(activity, cell(activity, 2, "Name"));
        menu(activity, R.string.delete_selected_rows);
        ok(activity);
        assertEquals("n04", names(activity).get(0));
        search(activity, "n05");
        menu(activity, R.string.delete_searched_rows);
        ok(activity);
        activity.findViewById(R.id.data_search_close).performClick();
        idle(activity);
        assertEquals(Arrays.asList("n04", "n06", "n07", "n08", "n09"), names(activity));
        // An image column is added, and tapping its heading (row 0) starts a column search for
        // "n". Deleting the rows it found must not raise a database error and leaves all six rows:
        // eleven minus n11, n01, n02, n03 and n05.
        source.createColumn("Items", "Photo", DataType.IMAGE, null);
        menu(activity, R.string.refresh);
        tap(activity, cell(activity, 0, "Photo"));
        answer(activity, "n");
        menu(activity, R.string.delete_searched_rows);
        ok(activity);
        assertFalse(dialogText().contains(activity.getString(R.string.database_error)));
        assertEquals(6, source.getTableRowCount("Items"));
        activity.findViewById(R.id.data_search_close).performClick();
        idle(activity);
        // Deleting all rows still leaves one blank row, so the grid shows a single empty name and
        // the source counts one row.
        menu(activity, R.string.delete_all_rows);
        ok(activity);
        assertEquals(Arrays.asList(""), names(activity));
        assertEquals(1, source.getTableRowCount("Items"));
    }

    @Test
    public void selectsRowsWithTapsUntilClosed() {
        items(4);
        TableActivity activity = open(TableActivity.class, "Items");
        // Once selection mode starts from the context menu, a tap anywhere in a row toggles that
        // row. Row 3's Qty tap adds it (count 2), and its Name tap removes it again (count 1).
        // Closing the bar hides it, and taps then open the text editor again.
        contextMenu(activity, cell(activity, 2, "Name"), R.string.select_row);
        TextView count = (TextView) activity.findViewById(R.id.data_select_text);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.data_select).getVisibility());
        assertEquals("1", count.getText().toString());
        tap(activity, cell(activity, 3, "Qty"));
        assertEquals("2", count.getText().toString());
        tap(activity, cell(activity, 3, "Name"));
        assertEquals("1", count.getText().toString());
        activity.findViewById(R.id.data_select_close).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.data_select).getVisibility());
        tap(activity, cell(activity, 1, "Name"));
        assertTrue(dialog().findViewById(R.id.cell_text_contents) != null);
    }

    @Test
    public void searchesAllColumnsOrOneColumn() {
        items(12);
        TableActivity activity = open(TableActivity.class, "Items");
        // A search across all columns for "n1" matches only n10, n11 and n12 among twelve rows.
        search(activity, "n1");
        assertEquals(Arrays.asList("n10", "n11", "n12"), names(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.data_search).getVisibility());
        // Tapping the Qty heading narrows the search to that column. With twelve rows Qty runs
        // from 12 for n01 down to 1 for n12, so the quantities that contain "1" are 12, 11, 10 and
        // 1, which gives n01, n02, n03 and n12. Closing the search restores the full first page of
        // five.
        tap(activity, cell(activity, 0, "Qty"));
        answer(activity, "1");
        assertEquals(Arrays.asList("n01", "n02", "n03", "n12"), names(activity).subList(0, 4));
        activity.findViewById(R.id.data_search_close).performClick();
        idle(activity);
        assertEquals(View.GONE, activity.findViewById(R.id.data_search).getVisibility());
        assertEquals("n01", names(activity).get(0));
        assertEquals(5, names(activity).size());
    }

    @Test
    public void sortsRowsByChosenColumns() {
        // items(6) gives n01 a Qty of 6 down to n06 with 1. The first sort choice puts n06 first,
        // so it orders Qty from low to high, and the second puts n01 first.
        items(6);
        TableActivity activity = open(TableActivity.class, "Items");
        menu(activity, R.string.sort_rows);
        sortBy("Qty", 0);
        ok(activity);
        assertEquals(Arrays.asList("n06", "n05", "n04", "n03", "n02"), names(activity));
        menu(activity, R.string.sort_rows);
        sortBy("Qty", 1);
        ok(activity);
        assertEquals("n01", names(activity).get(0));
    }

    @Test
    public void lockHidesEditing() {
        items(2);
        TableActivity activity = open(TableActivity.class, "Items");
        // While the table is locked, the editing menu items are hidden and a cell tap opens no
        // dialog. Unlocking brings the new-row item back.
        menu(activity, R.string.lock);
        assertFalse(item(activity, R.string.new_row).isVisible());
        assertFalse(item(activity, R.string.delete_all_rows).isVisible());
        assertTrue(item(activity, R.string.unlock).isVisible());
        tap(activity, cell(activity, 1, "Name"));
        assertNull(ShadowDialog.getLatestDialog());
        menu(activity, R.string.unlock);
        assertTrue(item(activity, R.string.new_row).isVisible());
    }

    @Test
    public void refreshShowsChangesMadeElsewhere() {
        items(2);
        TableActivity activity = open(TableActivity.class, "Items");
        // A change written straight to the source stays off the grid until a refresh reloads it.
        source.setText("Items", 2, column(source.getTable("Items", null), "Name"), "pear", null);
        assertEquals("n02", text(activity, 2, "Name"));
        menu(activity, R.string.refresh);
        assertEquals("pear", text(activity, 2, "Name"));
    }

    @Test
    public void protectedTableAsksForPassword() {
        // The "Safe" table is created with a password and no columns. A wrong answer shows the
        // invalid-password message, and its OK finishes the activity. The right password keeps the
        // screen open, where new column is offered and search is not.
        source = database("Shop");
        source.createTable("Safe", "secret");
        TableActivity wrong = open(TableActivity.class, "Safe");
        answer(wrong, "guess");
        assertTrue(dialogText().contains(wrong.getString(R.string.invalid_password)));
        ok(wrong);
        assertTrue(wrong.isFinishing());

        TableActivity right = open(TableActivity.class, "Safe");
        answer(right, "secret");
        assertFalse(right.isFinishing());
        assertTrue(item(right, R.string.new_column).isVisible());
        assertFalse(item(right, R.string.search).isVisible());
    }
}
