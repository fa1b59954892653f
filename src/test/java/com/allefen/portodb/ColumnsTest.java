/*
 * Robolectric tests for column and row handling on the table grid and the form screen. They cover
 * adding columns of each offered type and relationship columns; renaming, moving, retyping and
 * deleting columns; moving and copying rows between tables; CSV export and import; and setting,
 * rotating and clearing cell images. Each test builds its data through the shared source, drives
 * the screens through menus, dialogs and child activities, and then checks both the shown grid and
 * the stored table info. Native graphics mode makes the PNG files written and decoded here carry
 * real pixels and sizes.
 */
package com.allefen.portodb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.allefen.portodb.activity.DataSelectionActivity;
import com.allefen.portodb.activity.FormActivity;
import com.allefen.portodb.activity.ImageSelectionActivity;
import com.allefen.portodb.activity.RelatedColumnSelectionActivity;
import com.allefen.portodb.activity.RelatedTableSelectionActivity;
import com.allefen.portodb.activity.TableActivity;
import com.allefen.portodb.activity.TargetTableSelectionActivity;
import com.allefen.portodb.db.ColumnInfo;
import com.allefen.portodb.db.DataType;
import com.allefen.portodb.db.TableInfo;
import com.allefen.portodb.db.ViewType;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ColumnsTest extends DataScreenTest {

    /**
     * Names in the iteration order of the stored table's column map, which the move tests compare
     * against the expected column order.
     */
    private List<String> columns(String table) {
        List<String> names = new ArrayList<>();
        for (ColumnInfo column : source.getTable(table, null).columns.values()) {
            names.add(column.name);
        }
        return names;
    }

    /**
     * Finds the column id by name through column, which throws AssertionError naming the column if
     * none matches.
     */
    private ColumnInfo info(String table, String column) {
        TableInfo info = source.getTable(table, null);
        return info.columns.get(column(info, column));
    }

    /**
     * Replaces source with a fresh Shop database holding Items (Name TEXT, Qty INTEGER) with rows
     * n1 to n<rows>, where Qty equals the row number, and opens its grid. Row 1 is written without
     * createRow because a new table already holds one row, so rows = 3 creates only two more.
     */
    private TableActivity twoColumns(int rows) {
        source = database("Shop");
        source.createTable("Items", null);
        source.createColumn("Items", "Name", DataType.TEXT, null);
        source.createColumn("Items", "Qty", DataType.INTEGER, null);
        TableInfo table = source.getTable("Items", null);
        for (int row = 1; row <= rows; row++) {
            if (row > 1) {
                source.createRow(table, null, null);
            }
            source.setText("Items", row, column(table, "Name"), "n" + row, null);
            source.setInteger("Items", row, column(table, "Qty"), row, null);
        }
        return open(TableActivity.class, "Items");
    }

    /** Table Colors with rows red and blue in column Name, and a relationship column Color in Items. */
    private TableActivity withColors() {
        TableActivity activity = twoColumns(2);
        source.createTable("Colors", null);
        source.createColumn("Colors", "Name", DataType.TEXT, null);
        source.createColumn("Colors", "Code", DataType.TEXT, null);
        TableInfo colors = source.getTable("Colors", null);
        source.setText("Colors", 1, column(colors, "Name"), "red", null);
        // The id that createRow returns is written to directly. The Code step below assumes that
        // id is 2, making blue the only colour with a code.
        source.setText("Colors", source.createRow(colors, null, null), column(colors, "Name"), "blue", null);
        source.setText("Colors", 2, column(colors, "Code"), "#00f", null);
        // The relationship column shows Colors.Name. changesRelatedColumn later switches it to
        // Code, where only blue has a value.
        source.createColumn("Items", "Color", "Colors", "Name", null);
        // The grid was opened before these columns existed, so it is refreshed to show Color.
        menu(activity, R.string.refresh);
        return activity;
    }

    @Test
    public void addsColumnOfEachOfferedType() {
        TableActivity activity = twoColumns(1);
        List<DataType> offered = new ArrayList<>();
        // chooseType selects by index in this same array, so each entry must be a DataType name
        // and the spinner must list types in this order.
        for (String name : activity.getResources().getStringArray(R.array.type_values)) {
            offered.add(DataType.valueOf(name));
        }
        // Relationship is left out because choosing it leads on to table and column pickers; the
        // next test covers that path.
        offered.remove(DataType.RELATIONSHIP);
        for (DataType type : offered) {
            menu(activity, R.string.new_column);
            chooseType((Spinner) dialog().findViewById(R.id.column_props_type), type);
            // Each column is named c plus the type name, for example cTEXT, so every name is
            // distinct and can be looked up afterwards.
            answer(activity, "c" + type.name());
            assertEquals(type, info("Items", "c" + type.name()).type);
        }
        // The two starting columns plus one heading per offered type.
        assertEquals(2 + offered.size(), headings(activity).size());
        // Name is already taken, so this third kind of request must be refused with the
        // invalid-column-name message.
        menu(activity, R.string.new_column);
        answer(activity, "Name");
        assertTrue(dialogText().contains(activity.getString(R.string.invalid_column_name)));
    }

    @Test
    public void addsRelationshipColumnAndLinksRows() {
        TableActivity activity = withColors();
        menu(activity, R.string.new_column);
        // The new-column dialog offers Relationship, unlike the change-type dialogs checked in
        // changesColumnType and the form test.
        assertTrue(offersRelationship((Spinner) dialog().findViewById(R.id.column_props_type)));
        chooseType((Spinner) dialog().findViewById(R.id.column_props_type), DataType.RELATIONSHIP);
        answer(activity, "Shade");
        // Choosing Relationship opens a table picker, and picking Colors opens a column picker
        // inside it. Results are handed back innermost first: columns to tables, then tables to
        // the grid.
        RelatedTableSelectionActivity tables = child(activity, RelatedTableSelectionActivity.class);
        click(tables, (ListView) tables.findViewById(R.id.database_table_list), "Colors");
        RelatedColumnSelectionActivity columns = child(tables, RelatedColumnSelectionActivity.class);
        click(columns, (ListView) columns.findViewById(R.id.table_column_list), "Code");
        returnResult(tables, columns);
        returnResult(activity, tables);
        assertEquals(DataType.RELATIONSHIP, info("Items", "Shade").type);
        // Shade is appended after the already existing relationship column Color.
        assertEquals(Arrays.asList("Name", "Qty", "Color", "Shade"), headings(activity));

        // Tapping a relationship cell opens a row picker that lists the related table's shown
        // values.
        tap(activity, cell(activity, 1, "Color"));
        DataSelectionActivity rows = child(activity, DataSelectionActivity.class);
        List<String> related = new ArrayList<>();
        collectTexts(rows(rows), related);
        assertTrue(related.toString(), related.containsAll(Arrays.asList("red", "blue")));
        tapText(rows, "blue");
        returnResult(activity, rows);
        assertEquals("blue", text(activity, 1, "Color"));
        menu(activity, R.string.refresh);
        // Checked again after refresh so the link is read back from storage, not only from the
        // edited cell.
        assertEquals("blue", text(activity, 1, "Color"));
        // Row 2 was never linked, so its cell shows the empty string.
        assertEquals("", text(activity, 2, "Color"));
    }

    /**
     * Appends the text of every TextView that collect finds under root, in the order collect
     * returns them.
     */
    private void collectTexts(View root, List<String> out) {
        List<TextView> views = new ArrayList<>();
        collect(root, TextView.class, views);
        for (TextView view : views) {
            out.add(view.getText().toString());
        }
    }

    /** Taps the grid cell of a selection screen that shows the text. */
    private void tapText(Activity activity, String text) {
        List<TextView> views = new ArrayList<>();
        collect(rows(activity), TextView.class, views);
        for (TextView view : views) {
            if (text.contentEquals(view.getText())) {
                tap(activity, (View) view.getParent());
                return;
            }
        }
        // Only the first matching text is tapped; if no view shows the text, AssertionError names
        // it.
        throw new AssertionError(text);
    }

    @Test
    public void changesRelatedColumn() {
        TableActivity activity = withColors();
        // Links Items row 1 to Colors row 2 (blue) directly in storage. The refresh that follows
        // makes the grid show it.
        source.setRelated("Items", info("Items", "Color").id, 1, 2);
        menu(activity, R.string.refresh);
        assertEquals("blue", text(activity, 1, "Color"));
        // The context menu is opened on the heading cell, which is grid row 0.
        contextMenu(activity, cell(activity, 0, "Color"), R.string.change_related_column);
        RelatedColumnSelectionActivity columns = child(activity, RelatedColumnSelectionActivity.class);
        click(columns, (ListView) columns.findViewById(R.id.table_column_list), "Code");
        returnResult(activity, columns);
        // With the related column switched to Code, the same link now shows blue's code.
        assertEquals("#00f", text(activity, 1, "Color"));
    }

    @Test
    public void renamesDeletesAndMovesColumns() {
        TableActivity activity = twoColumns(2);
        // Note is added after the screen opened, so its heading exists only after the refresh.
        source.createColumn("Items", "Note", DataType.TEXT, null);
        menu(activity, R.string.refresh);
        contextMenu(activity, cell(activity, 0, "Name"), R.string.rename_column);
        answer(activity, "Title");
        assertEquals(Arrays.asList("Title", "Qty", "Note"), headings(activity));
        contextMenu(activity, cell(activity, 0, "Title"), R.string.move_column_right);
        assertEquals(Arrays.asList("Qty", "Title", "Note"), headings(activity));
        contextMenu(activity, cell(activity, 0, "Note"), R.string.move_column_left);
        // Checked on the stored columns rather than the headings, which shows the move was saved:
        // Note passed Title to the left.
        assertEquals(Arrays.asList("Qty", "Note", "Title"), columns("Items"));
        contextMenu(activity, cell(activity, 0, "Qty"), R.string.delete_column);
        ok(activity);
        assertEquals(Arrays.asList("Note", "Title"), headings(activity));
        assertEquals(Arrays.asList("Note", "Title"), columns("Items"));
        // The renamed column keeps its row data through the moves and the deletion.
        assertEquals("n1", text(activity, 1, "Title"));
    }

    @Test
    public void changesColumnType() {
        TableActivity activity = twoColumns(2);
        contextMenu(activity, cell(activity, 0, "Qty"), R.string.change_column_type);
        // Changing the type of an existing column never offers Relationship.
        assertFalse(offersRelationship((Spinner) dialog().findViewById(R.id.column_type_type)));
        chooseType((Spinner) dialog().findViewById(R.id.column_type_type), DataType.TEXT);
        // The first OK picks the type; the second answers the confirmation that names the column.
        ok(activity);
        assertTrue(dialogText().contains("Change the type of Qty?"));
        ok(activity);
        assertEquals(DataType.TEXT, info("Items", "Qty").type);
        tap(activity, cell(activity, 1, "Qty"));
        // Once Qty is TEXT, the cell accepts non-numeric input.
        answer(activity, "plenty");
        assertEquals("plenty", text(activity, 1, "Qty"));
    }

    /**
     * Expects the activity to have opened the target-table picker and clicks the named table in
     * it. The caller then confirms and passes the result back.
     */
    private TargetTableSelectionActivity target(Activity activity, String table) {
        TargetTableSelectionActivity target = child(activity, TargetTableSelectionActivity.class);
        click(target, (ListView) target.findViewById(R.id.database_table_list), table);
        return target;
    }

    /**
     * Archive has the same columns as Items, Names has only Name, and Other shares no column at
     * all.
     */
    @Test
    public void movesOrCopiesOneRowToMatchingOrPartlyMatchingTables() {
        TableActivity activity = twoColumns(3);
        source.createTable("Archive", null);
        source.createColumn("Archive", "Name", DataType.TEXT, null);
        source.createColumn("Archive", "Qty", DataType.INTEGER, null);
        source.createTable("Names", null);
        source.createColumn("Names", "Name", DataType.TEXT, null);
        source.createTable("Other", null);
        source.createColumn("Other", "Else", DataType.TEXT, null);

        contextMenu(activity, cell(activity, 1, "Name"), R.string.copy_row);
        TargetTableSelectionActivity target = target(activity, "Other");
        // Other shares no columns, so a tables-do-not-match message appears, and Archive can still
        // be picked in the same picker.
        assertTrue(dialogText().contains(activity.getString(R.string.tables_do_not_match)));
        click(target, (ListView) target.findViewById(R.id.database_table_list), "Archive");
        ok(target);
        returnResult(activity, target);
        // Copying leaves all three Items rows in place and adds n1 to Archive.
        assertEquals(3, source.getTableRowCount("Items"));
        assertEquals(1, source.getMatchingTableRowCount("Archive", "n1"));

        contextMenu(activity, cell(activity, 2, "Name"), R.string.move_row);
        target = target(activity, "Names");
        // Names lacks Qty, which the dialog lists as the mismatch. Ticking create-missing-columns
        // adds Qty to Names during the move.
        assertEquals("Qty", ((TextView) dialog().findViewById(R.id.move_mismatch_info)).getText().toString());
        ((CheckBox) dialog().findViewById(R.id.move_create_missing_columns)).setChecked(true);
        ok(target);
        returnResult(activity, target);
        // The move removes n2 from Items.
        assertEquals(Arrays.asList("n1", "n3"), names(activity));
        assertEquals(Arrays.asList("Name", "Qty"), columns("Names"));
        assertEquals(1, source.getMatchingTableRowCount("Names", "n2"));
    }

    @Test
    public void movesSelectedAndCopiesAllRows() {
        TableActivity activity = twoColumns(4);
        source.createTable("Archive", null);
        source.createColumn("Archive", "Name", DataType.TEXT, null);
        source.createColumn("Archive", "Qty", DataType.INTEGER, null);
        // Selection starts from the context menu. The following tap adds row 3 instead of opening
        // the cell, so rows 1 and 3 are selected.
        contextMenu(activity, cell(activity, 1, "Name"), R.string.select_row);
        tap(activity, cell(activity, 3, "Name"));
        menu(activity, R.string.move_selected_rows);
        TargetTableSelectionActivity target = target(activity, "Archive");
        ok(target);
        returnResult(activity, target);
        assertEquals(Arrays.asList("n2", "n4"), names(activity));
        menu(activity, R.string.copy_all_rows);
        target = target(activity, "Archive");
        ok(target);
        returnResult(activity, target);
        // Archive started with the one row every new table holds, then gained 2 moved and 2 copied
        // rows: 1 + 2 + 2 = 5.
        assertEquals(5, source.getTableRowCount("Archive"));
        assertEquals(2, source.getTableRowCount("Items"));

        source.createColumn("Items", "Photo", DataType.IMAGE, null);
        source.createColumn("Archive", "Photo", DataType.IMAGE, null);
        menu(activity, R.string.refresh);
        // A search is entered from the Photo heading. Copying the searched rows must then raise no
        // database error and leave Archive at 5.
        tap(activity, cell(activity, 0, "Photo"));
        answer(activity, "n");
        menu(activity, R.string.copy_searched_rows);
        target = target(activity, "Archive");
        ok(target);
        returnResult(activity, target);
        assertFalse(dialogText().contains(activity.getString(R.string.database_error)));
        assertEquals(5, source.getTableRowCount("Archive"));
    }

    @Test
    public void exportsSelectedRowsAsCsvAndShares() throws Exception {
        TableActivity activity = twoColumns(14);
        // A page size of 20 keeps all 14 rows on one page, so each can be tapped.
        source.setTablePageSizes("Items", 20, 1);
        menu(activity, R.string.refresh);
        contextMenu(activity, cell(activity, 1, "Name"), R.string.select_row);
        // Together with row 1 from the context menu, this selects rows 1 to 12, leaving n13 and
        // n14 out.
        for (int row = 2; row <= 12; row++) {
            tap(activity, cell(activity, row, "Name"));
        }
        menu(activity, R.string.export_selected_rows);
        // Exporting starts a chooser whose wrapped intent is an ACTION_SEND carrying the CSV as a
        // stream URI, read here through the activity.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        String csv = new String(readAll(activity, uri), StandardCharsets.UTF_8);
        String[] lines = csv.trim().split("\n");
        // One heading line plus 12 data lines.
        assertEquals(csv, 13, lines.length);
        // The heading starts with an empty first field, the same layout the import tests feed in.
        assertEquals(",Name,Qty", lines[0].trim());
        for (int row = 1; row <= 12; row++) {
            // Each selected row appears as, for example, ",n3,3": name then Qty after the first
            // field.
            assertTrue(csv, csv.contains(",n" + row + "," + row));
        }
        assertTrue(!csv.contains("n13") && !csv.contains("n14"));
    }

    @Test
    public void importsCsvRowsIntoTable() throws Exception {
        TableActivity activity = twoColumns(1);
        File csv = new File(app().getTempFolder(), "more.csv");
        // The first field carries ids 7 and 8, yet the rows land after n1 as grid rows 2 and 3.
        Files.write(csv.toPath(), ",Name,Qty\n7,plum,4\n8,fig,9\n".getBytes(StandardCharsets.UTF_8));
        menu(activity, R.string.import_rows);
        pickFile(activity, csv);
        ok(activity);
        // The summary reports the count of rows imported, here 2.
        assertTrue(dialogText().contains(activity.getString(R.string.rows_imported) + "\n2"));
        assertEquals(Arrays.asList("n1", "plum", "fig"), names(activity));
        assertEquals("9", text(activity, 3, "Qty"));
    }

    /**
     * Writes a solid red PNG of the given size to the app's temp folder, so the pickers and the
     * camera result get a real image whose size can be shown.
     */
    private File png(int width, int height, String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        File file = new File(app().getTempFolder(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private TableActivity withImageColumn() {
        TableActivity activity = twoColumns(2);
        source.createColumn("Items", "Photo", DataType.IMAGE, null);
        menu(activity, R.string.refresh);
        return activity;
    }

    private String resolution(Activity activity) {
        return ((TextView) activity.findViewById(R.id.image_resolution)).getText().toString();
    }

    /**
     * Counts only a BitmapDrawable as an image, so an empty cell or any other drawable gives
     * false.
     */
    private boolean showsImage(TableActivity activity, int row) {
        ImageView image = (ImageView) ((ViewGroup) cell(activity, row, "Photo")).getChildAt(0);
        return image.getDrawable() instanceof BitmapDrawable;
    }

    @Test
    public void setsCellImageFromPickedFile() throws Exception {
        TableActivity activity = withImageColumn();
        assertTrue(!showsImage(activity, 1));
        tap(activity, cell(activity, 1, "Photo"));
        ImageSelectionActivity image = child(activity, ImageSelectionActivity.class);
        // Before any image is set, the no-image notice is visible.
        assertEquals(View.VISIBLE, image.findViewById(R.id.image_no_image).getVisibility());
        menu(image, R.string.choose_image);
        pickFile(image, png(40, 20, "pick.png"));
        // The resolution label reads width x height of the picked file.
        assertEquals("40 x 20", resolution(image));
        menu(image, R.string.save_image_and_exit);
        returnResult(activity, image);
        assertTrue(showsImage(activity, 1));
        // Only the tapped row gets the image.
        assertTrue(!showsImage(activity, 2));
        byte[] stored = source.getImage(1, info("Items", "Photo").id, null);
        assertNotNull(stored);
        // After refresh the image is shown from storage.
        menu(activity, R.string.refresh);
        assertTrue(showsImage(activity, 1));
    }

    @Test
    public void takesPhotoRotatesAndClearsImage() throws Exception {
        TableActivity activity = withImageColumn();
        tap(activity, cell(activity, 2, "Photo"));
        ImageSelectionActivity image = child(activity, ImageSelectionActivity.class);
        menu(image, R.string.take_photo);
        ShadowActivity.IntentForResult camera = shadowOf(image).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The camera is simulated: a PNG is copied to the temp folder under the last segment of
        // the output URI the screen asked for, and RESULT_OK is delivered.
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        File photo = new File(app().getTempFolder(), output.getLastPathSegment());
        Files.copy(png(30, 10, "camera.png").toPath(), photo.toPath());
        shadowOf(image).receiveResult(camera.intent, Activity.RESULT_OK, null);
        // Lets the activity process the delivered result before the size is read.
        idle(image);
        assertEquals("30 x 10", resolution(image));
        menu(image, R.string.rotate_image);
        // Rotating swaps the sides, 30 x 10 becoming 10 x 30.
        assertEquals("10 x 30", resolution(image));
        menu(image, R.string.save_image_and_exit);
        returnResult(activity, image);
        assertTrue(showsImage(activity, 2));

        // Clearing from the grid's context menu asks for confirmation first.
        contextMenu(activity, cell(activity, 2, "Photo"), R.string.clear_image);
        assertTrue(dialogText().contains(activity.getString(R.string.confirm_clear_image)));
        ok(activity);
        menu(activity, R.string.refresh);
        assertTrue(!showsImage(activity, 2));

        tap(activity, cell(activity, 1, "Photo"));
        image = child(activity, ImageSelectionActivity.class);
        menu(image, R.string.choose_image);
        pickFile(image, png(8, 8, "small.png"));
        // Clearing inside the image screen brings the no-image notice back.
        menu(image, R.string.clear_image);
        assertEquals(View.VISIBLE, image.findViewById(R.id.image_no_image).getVisibility());
    }

    @Test
    public void formAddsRenamesMovesRetypesAndDeletesFields() {
        // The grid that twoColumns opened is finished, so only the form screen is active.
        twoColumns(1).finish();
        // With the view type set to FORM, Items is edited on FormActivity, whose fields are found
        // with formCell.
        source.setTableViewType("Items", ViewType.FORM);
        FormActivity form = open(FormActivity.class, "Items");
        menu(form, R.string.new_field);
        chooseType((Spinner) dialog().findViewById(R.id.column_props_type), DataType.DATE);
        answer(form, "Note");
        assertEquals(DataType.DATE, info("Items", "Note").type);
        contextMenu(form, formCell(form, "Note"), R.string.rename_field);
        answer(form, "Due");
        // Due moves up past Qty: Name, Qty, Due becomes Name, Due, Qty.
        contextMenu(form, formCell(form, "Due"), R.string.move_field_up);
        assertEquals(Arrays.asList("Name", "Due", "Qty"), columns("Items"));
        contextMenu(form, formCell(form, "Qty"), R.string.change_field_type);
        assertFalse(offersRelationship((Spinner) dialog().findViewById(R.id.column_type_type)));
        chooseType((Spinner) dialog().findViewById(R.id.column_type_type), DataType.REAL);
        // As on the grid, one OK picks the type and the second confirms it.
        ok(form);
        ok(form);
        assertEquals(DataType.REAL, info("Items", "Qty").type);
        contextMenu(form, formCell(form, "Name"), R.string.delete_field);
        ok(form);
        assertEquals(Arrays.asList("Due", "Qty"), columns("Items"));
        List<String> texts = dataTexts(form);
        // The form now shows the Due and Qty labels and no longer shows Name.
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("Due", "Qty")) && !texts.contains("Name"));
    }
}
