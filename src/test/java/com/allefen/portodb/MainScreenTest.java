/*
 * Exercises the database list screen and every screen it opens, driving menus, context menus and
 * dialogs through the ScreenTest helpers, which wait for the app's tasks before any assertion
 * reads the screen. Databases are made through the new-database dialog, or directly through app()
 * and database() when a test needs tables, rows or files that the screen has not seen yet. Each
 * test checks results on screen and on disk: list rows, dialog texts, files under the root folder,
 * backups, and the intents the activity started or returned.
 */
package com.allefen.portodb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.allefen.portodb.activity.ActivityAttribute;
import com.allefen.portodb.activity.AllBackupSelectionActivity;
import com.allefen.portodb.activity.BackupSelectionActivity;
import com.allefen.portodb.activity.DatabaseActivity;
import com.allefen.portodb.activity.DatabaseShortcutSelectionActivity;
import com.allefen.portodb.activity.ExportSelectionActivity;
import com.allefen.portodb.activity.PortoDbActivity;
import com.allefen.portodb.activity.PreferenceKey;
import com.allefen.portodb.activity.SettingsActivity;
import com.allefen.portodb.activity.TableActivity;
import com.allefen.portodb.activity.TableShortcutSelectionActivity;
import com.allefen.portodb.db.DataSource;
import com.allefen.portodb.db.DataType;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class MainScreenTest extends ScreenTest {

    private PortoDbActivity launch() {
        // Same main action and launcher category that Launch uses, so the list screen starts as it
        // does from the home screen.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return start(PortoDbActivity.class, intent);
    }

    private ListView databases(Activity activity) {
        return (ListView) activity.findViewById(R.id.porto_db_database_list);
    }

    private PortoDbActivity withDatabases(String... names) {
        // Each name goes through the New database menu and its name dialog. answer presses OK and
        // waits for the task, so every name is already a row when this returns.
        PortoDbActivity activity = launch();
        for (String name : names) {
            menu(activity, R.string.new_database);
            answer(activity, name);
        }
        return activity;
    }

    /** A copy of the database's file, as a file picker would hand it back. */
    private File picked(String databaseName) throws Exception {
        // The database is closed before copying, so its file on disk holds every table written so
        // far. Files.copy without options fails if picked.db already exists in the temp folder, so
        // this is called at most once per test.
        app().close(databaseName);
        File picked = new File(app().getTempFolder(), "picked.db");
        Files.copy(file(databaseName).toPath(), picked.toPath());
        return picked;
    }

    private File file(String databaseName) {
        // Database files sit directly in the root folder as the name plus ".db", for example Shop
        // becomes Shop.db.
        return new File(app().getRootFolder(), databaseName + ".db");
    }

    @Test
    public void listsDatabases() {
        PortoDbActivity activity = launch();
        TextView none = (TextView) activity.findViewById(R.id.porto_db_no_databases);
        // With no database file present, the empty-list label is shown in place of rows.
        assertEquals(View.VISIBLE, none.getVisibility());
        assertEquals(activity.getString(R.string.no_databases), none.getText().toString());

        activity = withDatabases("Shop", "Garden");
        assertEquals(View.GONE, ((TextView) activity.findViewById(R.id.porto_db_no_databases)).getVisibility());
        // Rows are in name order: Shop was created first but Garden comes first.
        assertEquals(Arrays.asList("Garden", "Shop"), texts(databases(activity)));
        TextView size = (TextView) databases(activity).getChildAt(0).findViewById(R.id.database_item_size);
        // Each row shows the file size in kilobytes while the size setting is on; the settings
        // test turns it off.
        assertTrue(size.getText().toString().endsWith(" KB"));
    }

    @Test
    public void createRefusesBlankAndTakenNames() {
        PortoDbActivity activity = withDatabases("Shop");
        assertTrue(file("Shop").exists());
        menu(activity, R.string.new_database);
        // A name of only spaces and a name already in use both end in the invalid-name dialog, and
        // neither adds a row, as the final check shows.
        answer(activity, "  ");
        assertTrue(dialogText().contains(activity.getString(R.string.invalid_database_name)));
        menu(activity, R.string.new_database);
        answer(activity, "Shop");
        assertTrue(dialogText().contains(activity.getString(R.string.invalid_database_name)));
        assertEquals(Collections.singletonList("Shop"), texts(databases(activity)));
    }

    @Test
    public void tapOpensDatabase() {
        PortoDbActivity activity = withDatabases("Shop", "Garden");
        click(activity, databases(activity), "Shop");
        // getNextStartedActivity takes the intent off the shadow's queue, so it is the one started
        // by this tap.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(DatabaseActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Shop", intent.getStringExtra(ActivityAttribute.DATABASE_NAME.value()));
    }

    @Test
    public void renamesDatabase() {
        PortoDbActivity activity = withDatabases("Shop", "Garden");
        listContextMenu(activity, databases(activity), "Shop", R.string.rename);
        answer(activity, "Store");
        assertEquals(Arrays.asList("Garden", "Store"), texts(databases(activity)));
        listContextMenu(activity, databases(activity), "Store", R.string.rename);
        // Renaming onto an existing name is refused, and Store keeps its file.
        answer(activity, "Garden");
        assertTrue(dialogText().contains(activity.getString(R.string.invalid_database_name)));
        assertTrue(file("Store").exists());
    }

    @Test
    public void deleteMovesFileToBackup() {
        PortoDbActivity activity = withDatabases("Shop", "Garden");
        listContextMenu(activity, databases(activity), "Shop", R.string.delete);
        // Delete asks for confirmation first; after OK the row and the file are gone, but one
        // backup of Shop remains.
        assertTrue(dialogText().contains("Delete the database?"));
        ok(activity);
        assertEquals(Collections.singletonList("Garden"), texts(databases(activity)));
        assertFalse(file("Shop").exists());
        assertEquals(1, app().getBackups("Shop").size());
    }

    @Test
    public void backsUpDatabase() {
        PortoDbActivity activity = withDatabases("Shop", "Garden");
        listContextMenu(activity, databases(activity), "Shop", R.string.backup);
        // Backup also asks for confirmation. The backup file's name starts with Shop.db., its
        // length equals the database file's, and Garden gets none.
        ok(activity);
        assertTrue(dialogText().contains(activity.getString(R.string.backup_success)));
        File backup = app().getBackups("Shop").iterator().next();
        assertTrue(backup.getName().startsWith("Shop.db."));
        assertEquals(file("Shop").length(), backup.length());
        assertTrue(app().getBackups("Garden").isEmpty());
    }

    /** Two backups of Shop: the first holds table Old, the second also New. */
    private PortoDbActivity withTwoBackups() throws Exception {
        // Shop gets table Old, a backup, table New, a second backup more than a second later, then
        // table Latest. Neither backup holds Latest, so restoring either one drops it.
        PortoDbActivity activity = withDatabases("Shop", "Garden");
        app().getDataSource("Shop").createTable("Old", null);
        // backup returns null when it succeeds.
        assertNull(app().backup("Shop"));
        Thread.sleep(1100);
        app().getDataSource("Shop").createTable("New", null);
        assertNull(app().backup("Shop"));
        app().getDataSource("Shop").createTable("Latest", null);
        return activity;
    }

    @Test
    public void restoresDatabaseFromItsBackup() throws Exception {
        PortoDbActivity activity = withTwoBackups();
        listContextMenu(activity, databases(activity), "Shop", R.string.restore);
        pick(activity, R.string.from_backup);
        BackupSelectionActivity backups = child(activity, BackupSelectionActivity.class);
        ListView list = (ListView) backups.findViewById(R.id.backups_file_list);
        // populateItems makes the list create its rows, since nothing lays it out here; without it
        // getChildCount would not count them.
        shadowOf(list).populateItems();
        assertEquals(2, list.getChildCount());
        // Row 1 restores a database holding only Old, which is the first backup, so the newer
        // backup is listed first.
        list.performItemClick(list.getChildAt(1), 1, 1);
        // returnResult asserts the selection screen is finishing, so the item click must have
        // ended it.
        returnResult(activity, backups);
        ok(activity);
        assertTrue(dialogText().contains(activity.getString(R.string.restore_success)));
        assertEquals(Collections.singletonList("Old"), app().getDataSource("Shop").getAllTables());
    }

    @Test
    public void restoresDatabaseFromOtherFile() throws Exception {
        PortoDbActivity activity = withDatabases("Shop", "Garden");
        app().getDataSource("Garden").createTable("Plants", null);
        // The copy of Garden holds only Plants, and restoring it over Shop leaves Shop with
        // exactly that table.
        File picked = picked("Garden");
        listContextMenu(activity, databases(activity), "Shop", R.string.restore);
        pick(activity, R.string.from_other);
        pickFile(activity, picked);
        ok(activity);
        assertTrue(dialogText().contains(activity.getString(R.string.restore_success)));
        assertEquals(Collections.singletonList("Plants"), app().getDataSource("Shop").getAllTables());

        // failures without a message: the file cannot be opened, or cannot be read
        Uri denied = Uri.parse("content://files/denied.db");
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(denied, () -> {
            throw new SecurityException();
        });
        Uri unreadable = Uri.parse("content://files/unreadable.db");
        shadowOf(activity.getContentResolver()).registerInputStream(unreadable, new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException();
            }
        });
        // Both Uris take the same restore path and must end in the same generic failure text.
        for (Uri failing : Arrays.asList(denied, unreadable)) {
            listContextMenu(activity, databases(activity), "Shop", R.string.restore);
            pick(activity, R.string.from_other);
            pickFile(activity, failing);
            ok(activity);
            assertTrue(dialogText().contains(activity.getString(R.string.restore_failure)));
        }
    }

    @Test
    public void restoresAnyBackupAsNewDatabase() throws Exception {
        PortoDbActivity activity = withTwoBackups();
        menu(activity, R.string.restore_database);
        pick(activity, R.string.from_backup);
        AllBackupSelectionActivity backups = child(activity, AllBackupSelectionActivity.class);
        ListView list = (ListView) backups.findViewById(R.id.backups_file_list);
        // This list shows every database's backups by database name, so Shop's two backups read
        // alike.
        assertEquals(Arrays.asList("Shop", "Shop"), texts(list));
        list.performItemClick(list.getChildAt(0), 0, 0);
        returnResult(activity, backups);
        // answer names the new database and presses OK; ok then confirms the next dialog. Copy
        // holds New and Old but not Latest, so row 0 is the second backup.
        answer(activity, "Copy");
        ok(activity);
        assertEquals(Arrays.asList("Copy", "Garden", "Shop"), texts(databases(activity)));
        assertEquals(Arrays.asList("New", "Old"), app().getDataSource("Copy").getAllTables());
    }

    @Test
    public void importsOtherFileAsNewDatabase() throws Exception {
        PortoDbActivity activity = withDatabases("Shop");
        app().getDataSource("Shop").createTable("Items", null);
        File picked = picked("Shop");
        menu(activity, R.string.restore_database);
        pick(activity, R.string.from_other);
        pickFile(activity, picked);
        // Importing needs no backup: any picked file becomes a new database under the typed name,
        // next to Shop.
        answer(activity, "Imported");
        ok(activity);
        assertEquals(Arrays.asList("Imported", "Shop"), texts(databases(activity)));
        assertEquals(Collections.singletonList("Items"), app().getDataSource("Imported").getAllTables());
    }

    @Test
    public void sharesDatabaseFile() throws Exception {
        PortoDbActivity activity = withDatabases("Shop", "Garden");
        listContextMenu(activity, databases(activity), "Shop", R.string.share);
        // Share starts a chooser wrapping ACTION_SEND. The stream Uri belongs to the app's
        // FileProvider authority, and the bytes read through it equal the database file's bytes.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.allefen.portodb.provider", uri.getAuthority());
        assertArrayEquals(Files.readAllBytes(file("Shop").toPath()), readAll(activity, uri));
    }

    @Test
    public void vacuumsDatabase() {
        PortoDbActivity activity = withDatabases("Shop", "Garden");
        // Vacuum asks for confirmation, then reports success in a dialog.
        listContextMenu(activity, databases(activity), "Garden", R.string.vacuum);
        ok(activity);
        assertTrue(dialogText().contains(activity.getString(R.string.vacuum_success)));
    }

    @Test
    public void showsDatabaseDetails() {
        PortoDbActivity activity = withDatabases("Shop", "Garden");
        app().getDataSource("Shop").createTable("Items", null);
        app().getDataSource("Shop").createTable("Orders", null);
        listContextMenu(activity, databases(activity), "Shop", R.string.details);
        // dialogText joins every visible text view of the dialog with a newline, so each value
        // stands on its own line; "\n2\n" is the count of Shop's two tables.
        String text = dialogText();
        assertTrue(text, text.contains("Shop\n"));
        assertTrue(text, text.contains(file("Shop").getAbsolutePath()));
        assertTrue(text, text.contains(" KB"));
        assertTrue(text, text.contains("\n2\n"));
    }

    @Test
    public void searchFindsDatabasesByTablesAndRows() {
        PortoDbActivity activity = withDatabases("Shop", "Garden");
        DataSource shop = app().getDataSource("Shop");
        shop.createTable("Items", null);
        shop.createColumn("Items", "Name", DataType.TEXT, null);
        // The column's key is read back from the table rather than assumed; Name is the only
        // column created, and row 1 gets the text apple.
        int column = shop.getTable("Items", null).columns.keySet().iterator().next();
        shop.setText("Items", 1, column, "apple", null);
        app().getDataSource("Garden").createTable("Plants", null);

        search(activity, "apple");
        assertEquals(Collections.singletonList("Shop"), texts(databases(activity)));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.data_search).getVisibility());
        // Garden's only table is Plants, so the lower-case query matches a table name regardless
        // of case; "apple" matched Shop through a row value.
        search(activity, "plants");
        assertEquals(Collections.singletonList("Garden"), texts(databases(activity)));
        // The close button ends the search, and the full list comes back once idle has run its
        // task.
        activity.findViewById(R.id.data_search_close).performClick();
        idle(activity);
        assertEquals(Arrays.asList("Garden", "Shop"), texts(databases(activity)));
    }

    @Test
    public void refreshReadsListAgain() {
        PortoDbActivity activity = withDatabases("Shop");
        // database() writes a file without the screen knowing, so the list stays stale until
        // Refresh reads the folder again.
        database("Garden");
        assertEquals(Collections.singletonList("Shop"), texts(databases(activity)));
        menu(activity, R.string.refresh);
        assertEquals(Arrays.asList("Garden", "Shop"), texts(databases(activity)));
    }

    @Test
    public void settingsTakeEffectWhenScreenComesBack() {
        PortoDbActivity activity = withDatabases("Shop", "Garden");
        menu(activity, R.string.settings);
        SettingsActivity settings = child(activity, SettingsActivity.class);
        for (PreferenceKey key : PreferenceKey.values()) {
            // Every PreferenceKey must have a preference on the settings screen; the key value
            // names the failing one.
            assertNotNull(key.value(), settings.findPreference(key.value()));
        }
        ((CheckBoxPreference) settings.findPreference(PreferenceKey.SHOW_DATABASE_DETAILS.value())).setChecked(false);
        settings.finish();
        // The settings screen is finished first because returnResult asserts the child is
        // finishing. Coming back re-reads the setting, and rows then have no size view.
        returnResult(activity, settings);
        ListView list = databases(activity);
        assertEquals(Arrays.asList("Garden", "Shop"), texts(list));
        assertNull(list.getChildAt(0).findViewById(R.id.database_item_size));
    }

    @Test
    public void deletesBackupsFromEitherList() throws Exception {
        PortoDbActivity activity = withTwoBackups();
        Intent intent = new Intent().putExtra(ActivityAttribute.DATABASE_NAME.value(), "Shop");
        // The backup list is started directly, with only the database name, to delete one of
        // Shop's two backups from inside it.
        BackupSelectionActivity backups = start(BackupSelectionActivity.class, intent.setClass(activity, BackupSelectionActivity.class));
        ListView list = (ListView) backups.findViewById(R.id.backups_file_list);
        listContextMenu(backups, list, texts(list).get(0), R.string.delete);
        ok(backups);
        // The deleted backup leaves both the list and the disk.
        assertEquals(1, texts(list).size());
        assertEquals(1, app().getBackups("Shop").size());

        app().backup("Garden");
        AllBackupSelectionActivity all = start(AllBackupSelectionActivity.class, new Intent(activity, AllBackupSelectionActivity.class));
        list = (ListView) all.findViewById(R.id.backups_file_list);
        assertEquals(Arrays.asList("Garden", "Shop"), texts(list));
        listContextMenu(all, list, "Shop", R.string.delete_all);
        ok(all);
        // Shop and Garden had one backup each, and Delete all on the Shop row removes both, so it
        // clears every backup, not only that database's.
        assertTrue(app().getAllBackups().isEmpty());
    }

    @Test
    public void shortcutOpensChosenTable() {
        // Shop gets table Items and view Summary, and the table chooser lists both.
        database("Shop").createTable("Items", null);
        app().getDataSource("Shop").createView("Summary", "Items");
        DatabaseShortcutSelectionActivity databases = start(DatabaseShortcutSelectionActivity.class,
                new Intent(Intent.ACTION_CREATE_SHORTCUT).setClass(app(), DatabaseShortcutSelectionActivity.class));
        click(databases, databases(databases), "Shop");
        TableShortcutSelectionActivity tables = child(databases, TableShortcutSelectionActivity.class);
        ListView list = (ListView) tables.findViewById(R.id.database_table_list);
        assertEquals(Arrays.asList("Items", "Summary"), texts(list));
        click(tables, list, "Items");
        pick(tables, R.string.table_view);
        // The table screen's result is passed up to the database screen, which then sets its own
        // result holding the shortcut's intent.
        returnResult(databases, tables);
        assertEquals(Activity.RESULT_OK, shadowOf(databases).getResultCode());
        Intent open = shadowOf(databases).getResultIntent().getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        assertEquals(TableActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("Shop", open.getStringExtra(ActivityAttribute.DATABASE_NAME.value()));
        assertEquals("Items", open.getStringExtra(ActivityAttribute.TABLE_NAME.value()));
    }

    @Test
    public void picksExportFile() throws Exception {
        File folder = new File(app().getRootFolder(), PortoDbApplication.EXPORT_FOLDER);
        folder.mkdirs();
        // Export files are written straight into the export folder, so the list has two rows
        // before any export runs.
        Files.write(new File(folder, "a.csv").toPath(), ",Name\n1,x\n".getBytes());
        Files.write(new File(folder, "b.csv").toPath(), ",Name\n1,y\n".getBytes());
        Intent intent = new Intent(app(), ExportSelectionActivity.class)
                .putExtra(ActivityAttribute.DATABASE_NAME.value(), "Shop")
                .putExtra(ActivityAttribute.TABLE_NAME.value(), "Items");
        ExportSelectionActivity exports = start(ExportSelectionActivity.class, intent);
        ListView list = (ListView) exports.findViewById(R.id.exports_file_list);
        assertEquals(Arrays.asList("a.csv", "b.csv"), texts(list));
        listContextMenu(exports, list, "a.csv", R.string.delete);
        ok(exports);
        assertEquals(Collections.singletonList("b.csv"), texts(list));
        // Tapping a file ends the screen with RESULT_OK, and EXPORT_NAME holds the file's absolute
        // path.
        click(exports, list, "b.csv");
        assertEquals(Activity.RESULT_OK, shadowOf(exports).getResultCode());
        assertEquals(new File(folder, "b.csv").getAbsolutePath(),
                shadowOf(exports).getResultIntent().getStringExtra(ActivityAttribute.EXPORT_NAME.value()));
    }
}
