/*
 * Lets the user pick a database and then a table or view, and returns a shortcut result intent
 * that opens it. display runs DisplayTask, which fetches every database name from the application
 * and hands the list to finishDisplay to fill the ListView. Tapping a name starts
 * TableShortcutSelectionActivity for a result. onActivityResult then turns the chosen view type,
 * table type and name into a target intent and a shortcut, sets the result and finishes.
 */
package com.allefen.portodb.activity;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import com.allefen.portodb.PortoDbApplication;
import com.allefen.portodb.R;
import com.allefen.portodb.db.TableType;
import com.allefen.portodb.db.ViewType;
import com.allefen.portodb.util.Task;

import java.util.Collection;
import java.util.Collections;
import java.util.UUID;

public class DatabaseShortcutSelectionActivity extends BaseDialogActivity {
    private ListView databasesView = null;
    private TextView noDatabasesView = null;

    @Override
    @SuppressWarnings({"deprecation"})
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Other request codes and cancelled results are ignored, and this activity stays open.
        if ((requestCode == R.id.table_request) && (resultCode == RESULT_OK)) {
            ViewType viewType = (ViewType)data.getSerializableExtra(ActivityAttribute.VIEW_TYPE.value());
            TableType tableType = (TableType)data.getSerializableExtra(ActivityAttribute.TABLE_TYPE.value());
            // Without both types no result is set, so the activity finishes with the default
            // cancelled result.
            if ((viewType != null) && (tableType != null)) {
                // Picks one of four targets: table or form view crossed with table or view type.
                Intent intent = new Intent(getApplicationContext(), viewType.equals(ViewType.TABLE) ? (tableType.equals(TableType.TABLE) ? TableActivity.class : TableViewActivity.class) : (tableType.equals(TableType.TABLE) ? FormActivity.class : FormViewActivity.class));
                String databaseName = data.getStringExtra(ActivityAttribute.DATABASE_NAME.value());
                String name = data.getStringExtra(ActivityAttribute.TABLE_NAME.value());
                intent.putExtra(ActivityAttribute.DATABASE_NAME.value(), databaseName);
                // The name goes under a key that depends on the type. Other table types carry only
                // the database name.
                if (tableType.equals(TableType.TABLE))
                    intent.putExtra(ActivityAttribute.TABLE_NAME.value(), name);
                else if (tableType.equals(TableType.VIEW))
                    intent.putExtra(ActivityAttribute.VIEW_NAME.value(), name);
                // Shortcut intents need an action, so ACTION_VIEW is set.
                intent.setAction(Intent.ACTION_VIEW);
                // A random UUID gives every created shortcut a distinct id. The name serves as
                // both labels, and the app icon is used.
                setResult(RESULT_OK, ShortcutManagerCompat.createShortcutResultIntent(this, new ShortcutInfoCompat.Builder(this, UUID.randomUUID().toString())
                        .setShortLabel(name)
                        .setLongLabel(name)
                        .setIcon(IconCompat.createWithResource(this, R.mipmap.porto_db))
                        .setIntent(intent)
                        .build()));
            }
            // Finishes after any OK result for this request, whether or not a shortcut was built.
            finish();
        }
    }

    @Override
    protected void display(boolean reload) {
        new DisplayTask(getApp(), this).execute();
    }

    @Override
    protected String getTitleText() {
        return getString(R.string.select_database);
    }

    @Override
    protected void initialize() {
        super.initialize();

        setContentView(R.layout.porto_db2, R.id.porto_db_root);

        databasesView = findViewById(R.id.porto_db_database_list);
        databasesView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                TextView nameView = view.findViewById(R.id.database_item_name);
                if (nameView != null) {
                    open(nameView.getText().toString());
                }
            }
        });
        noDatabasesView = findViewById(R.id.porto_db_no_databases);
    }

    private void finishDisplay(Collection<String> databaseNames) {
        // Null means the database list could not be read and is reported as a storage problem. An
        // empty adapter is still set so the list is cleared.
        if (databaseNames == null) {
            databaseNames = Collections.emptyList();
            noDatabasesView.setText(R.string.no_storage_space);
            noDatabasesView.setVisibility(View.VISIBLE);
        } else if (databaseNames.isEmpty()) {
            noDatabasesView.setText(R.string.no_databases);
            noDatabasesView.setVisibility(View.VISIBLE);
        } else
            noDatabasesView.setVisibility(View.GONE);
        // Uses standard ArrayAdapter which gets data from the collection's array
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(this, R.layout.database_item3, R.id.database_item_name, databaseNames.toArray(new String[databaseNames.size()]));
        databasesView.setAdapter(arrayAdapter);
    }

    private void open(final String databaseName) {
        Intent intent = new Intent(this, TableShortcutSelectionActivity.class);
        intent.putExtra(ActivityAttribute.DATABASE_NAME.value(), databaseName);
        // The request code is matched in onActivityResult.
        startActivityForResult(intent, R.id.table_request);
    }

    private static class DisplayTask extends Task<Collection<String>, DatabaseShortcutSelectionActivity>
    {
        public DisplayTask(PortoDbApplication app, DatabaseShortcutSelectionActivity activity) {
            super(app, activity);
        }

        @Override
        public void finish(Collection<String> data) {
            getActivity().finishDisplay(data);
        }

        @Override
        public Collection<String> run() {
            // The returned collection is delivered to finish, which passes it to finishDisplay.
            return getApp().getAllDatabases();
        }
    }
}
