/*
 * Base for full-screen activities. initialize refreshes the shared date-time helper, reads
 * settings and applies the main dark or light theme and language, and onRestart refreshes the
 * helper again. It also builds a themed SearchView action item, launches the settings screen, and
 * converts dp margins and padding to pixels. getCurrentSearch returns null here, and subclasses
 * override it to pre-fill the search box when it expands.
 */
package com.allefen.portodb.activity;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SearchView;
import android.widget.TableRow;
import android.widget.TextView;

import com.allefen.lib.activity.BaseActivityWithProgress;
import com.allefen.portodb.PortoDbApplication;
import com.allefen.portodb.R;
import com.allefen.portodb.util.DateTimeHelper;
import com.allefen.portodb.util.Settings;

public abstract class BaseFullScreenActivity extends BaseActivityWithProgress {
    protected final Settings settings = new Settings(this);

    @Override
    public PortoDbApplication getApp() {
        return (PortoDbApplication)super.getApp();
    }

    /**
     * Creates the search menu item
     * @param menu the menu
     * @return the created search menu item
     */
    protected MenuItem createSearchMenu(Menu menu) {
        MenuItem searchItem = menu.add(R.string.search);
        LayoutInflater inflater = getLayoutInflater();
        // The inflated layout's root must be a SearchView, matching the current theme.
        View layout = inflater.inflate(settings.isDark() ? R.layout.search_view_dark : R.layout.search_view_light, null);
        final SearchView searchView = (SearchView)layout;
        searchItem.setActionView(searchView);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            public boolean onQueryTextSubmit(String query) {
                // On submit the box is cleared and collapsed. Returning false lets SearchView
                // carry out its default submission.
                searchView.setQuery("", false);
                searchView.setIconified(true);
                return false;
            }

            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });
        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Expanding clears the activity title and pre-fills any active search.
                clearTitle();
                String value = getCurrentSearch();
                if (value != null)
                    searchView.setQuery(value, false);
            }
        });
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                // Collapsing puts the title back. Returning false keeps the default close
                // behaviour.
                updateTitle();
                return false;
            }
        });
        SearchManager searchManager = (SearchManager)getSystemService(Context.SEARCH_SERVICE);
        // Ties the view to this activity's searchable configuration so that submitted queries are
        // delivered as search intents.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        return searchItem;
    }

    protected DateTimeHelper getDateTimeHelper() {
        return getApp().getDateTimeHelper();
    }

    /**
     * Handle menu item 'Settings'
     */
    protected void handleSettings()
    {
        Intent i = new Intent(this, SettingsActivity.class);
        // Results come back to onActivityResult under settings_request.
        startActivityForResult(i, R.id.settings_request);
    }

    @Override
    protected void initialize() {
        getApp().refreshDateTimeHelper();
        settings.readSettings(true);
        setTheme(settings.isDark() ? R.style.Main_Dark : R.style.Main_Light);
        changeLanguage(settings.language);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        getApp().refreshDateTimeHelper();
    }

    protected void setMargins(DisplayMetrics metrics, TableRow.LayoutParams params, int left, int top, int right, int bottom) {
        // Converts dp to pixels using the screen density: with density 2.0, a left value of 8
        // becomes 16 px. Values are rounded to the nearest pixel.
        params.setMargins(Math.round(left * metrics.density), Math.round(top * metrics.density), Math.round(right * metrics.density), Math.round(bottom * metrics.density));
    }

    protected void setMenuIcon(MenuItem item, int id) {
        item.setIcon(id);
    }

    protected void setPadding(DisplayMetrics metrics, TextView column, int left, int top, int right, int bottom) {
        column.setPadding(Math.round(left * metrics.density), Math.round(top * metrics.density), Math.round(right * metrics.density), Math.round(bottom * metrics.density));
    }

    protected String getCurrentSearch() {
        // Default: no active search to pre-fill.
        return null;
    }
}
