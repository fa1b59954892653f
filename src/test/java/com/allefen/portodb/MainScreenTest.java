package com.allefen.portodb;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.allefen.portodb.activity.PortoDbActivity;

import java.util.Arrays;

import org.junit.Test;

public class MainScreenTest extends ScreenTest {

    private PortoDbActivity launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return start(PortoDbActivity.class, intent);
    }

    private ListView databases(PortoDbActivity activity) {
        return (ListView) activity.findViewById(R.id.porto_db_database_list);
    }

    protected PortoDbActivity withDatabases(String... names) {
        PortoDbActivity activity = launch();
        for (String name : names) {
            menu(activity, R.string.new_database);
            answer(activity, name);
        }
        return activity;
    }

    @Test
    public void listsDatabases() {
        PortoDbActivity activity = launch();
        TextView none = (TextView) activity.findViewById(R.id.porto_db_no_databases);
        assertEquals(View.VISIBLE, none.getVisibility());
        assertEquals(activity.getString(R.string.no_databases), none.getText().toString());

        activity = withDatabases("Shop", "Garden");
        assertEquals(View.GONE, ((TextView) activity.findViewById(R.id.porto_db_no_databases)).getVisibility());
        assertEquals(Arrays.asList("Garden", "Shop"), texts(databases(activity)));
    }
}
