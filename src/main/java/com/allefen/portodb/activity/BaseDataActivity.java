/*
 * Provides the paging, search and cell-addressing logic shared by activities that show database
 * rows in a scrolling TableLayout. Subclasses supply the layout through setContent and locate
 * column heading views through findColumn and visitColumns, while initialize binds the paging and
 * search views and wires their buttons. The shared state is query and page: the navigation and
 * search handlers change them and then call display(false) to redraw. Both fields survive
 * recreation through saveInstanceState and restoreInstanceState. Cell views get ids of rowId *
 * count + pos, which lets setRowInfo, findView and getRowId convert between a view and its row and
 * column.
 */
package com.allefen.portodb.activity;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.allefen.portodb.R;
import com.allefen.portodb.db.BaseColumnInfo;
import com.allefen.portodb.db.BaseTableInfo;
import com.allefen.portodb.db.DataSource;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public abstract class BaseDataActivity extends BaseFullScreenActivity {
    protected String databaseName = null;
    protected TableLayout rowsView = null;
    protected TextView noDataView = null;
    protected ScrollView tableVScroller = null;
    protected HorizontalScrollView tableHScroller = null;
    protected TableLayout headingView = null;
    protected RelativeLayout pagingView = null;
    protected ProgressBar progressBar = null;
    protected ImageView firstButton = null;
    protected ImageView prevButton = null;
    protected ImageView nextButton = null;
    protected ImageView lastButton = null;
    protected TextView gotoButton = null;
    protected LinearLayout searchView = null;
    protected TextView searchText = null;
    protected ImageView searchCloseButton = null;
    protected MenuItem searchMenuItem = null;
    /**
     * Cleaned search text, or null when no search is active. A column search from the dialog
     * appends a newline and the column heading text. getCurrentSearch and updateSearchView pass
     * the value through DataSource.processQuery to get the part shown to the user.
     */
    protected String query = null;
    /**
     * Zero-based page index. The goto dialog shows and accepts it one-based.
     */
    protected int page = 0;
    /**
     * Page index that the last button jumps to and that bounds the goto dialog. It starts at
     * Integer.MAX_VALUE and this class never changes it.
     */
    protected int max = Integer.MAX_VALUE;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Kept in a field so that onOptionsItemSelected can recognise this item by equality.
        searchMenuItem = createSearchMenu(menu);
        searchMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        if (item.equals(searchMenuItem))
            handleSearch();
        return false;
    }

    protected boolean done(BaseTableInfo info, Cursor cursor) {
        // info.page is used as the page size, so page p covers cursor positions p*info.page up to
        // p*info.page+info.page-1. For example, with info.page 50 and page 2, reading stops at
        // position 150 or at the end of the cursor, whichever comes first.
        return cursor.isAfterLast() || (cursor.getPosition() >= page * info.page + info.page);
    }

    protected TableRow findRow(View child) {
        // Walks up the parent chain to the nearest enclosing TableRow, and returns null if the
        // view sits in none.
        ViewParent parent = child.getParent();
        while (parent != null) {
            if (parent instanceof TableRow)
                return (TableRow)parent;
            parent = parent.getParent();
        }
        return null;
    }

    protected View findView(BaseColumnInfo info, int id) {
        // Inverse of setRowInfo. With count 5 and pos 2, row 3 maps to view id 17. The lookup is
        // limited to rowsView, so views under headingView are not searched.
        return rowsView.findViewById(id * info.count + info.pos);
    }

    protected BaseColumnInfo getBaseColumnInfo(View child) {
        // A BaseColumnInfo tag set by setBaseColumnInfo on the view itself wins. Otherwise the
        // subclass's findColumn supplies the column view whose tag holds it.
        Object tag = child.getTag();
        if (tag != null)
            return (BaseColumnInfo)tag;
        TextView column = findColumn(child);
        if (column != null)
            return (BaseColumnInfo)column.getTag();
        return null;
    }

    @Override
    protected String getCurrentSearch() {
        String current = query;
        if (current == null)
            return null;
        // Only the query part of the processed result is returned, so any extras split off by
        // processQuery are not offered for editing.
        return DataSource.processQuery(null, current, false).query;
    }

    protected int getRowId(View child) {
        int id = child.getId();
        // Views without an id, or without column info, fall back to row 0.
        if (id == View.NO_ID)
            return 0;
        BaseColumnInfo column = getBaseColumnInfo(child);
        if (column == null)
            return 0;
        // Reverses the id encoding: id 17 with pos 2 and count 5 gives (17 - 2) / 5 = 3.
        return (id - column.pos) / column.count;
    }

    protected void handleSearch(final TextView column) {
        ViewParent parent = column.getParent();
        // The dialog title comes from the TextView stored as the parent LinearLayout's tag when
        // there is one, otherwise from the clicked column itself. The cast requires the parent to
        // be a LinearLayout.
        Object tag = ((LinearLayout)parent).getTag();
        final TextView columnName = tag != null ? (TextView)tag : column;

        LayoutInflater inflater = getLayoutInflater();
        View linearLayout = inflater.inflate(R.layout.search, null);
        TextView searchTitle = linearLayout.findViewById(R.id.search_search_title);
        final EditText searchText = linearLayout.findViewById(R.id.search_search_text);
        String current = getCurrentSearch();
        // Pre-fills the current search and selects all of it, so typing replaces it.
        if (current != null) {
            searchText.setText(current);
            searchText.selectAll();
        }
        final CharSequence text = columnName.getText();
        searchTitle.setText(text);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setView(linearLayout);
        dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                CharSequence newText = searchText.getText();
                if (newText != null) {
                    // If cleaning yields null the search is cleared. Otherwise the heading text is
                    // appended after a newline, so the stored query carries the column it came
                    // from.
                    query = cleanString(newText.toString());
                    if (query != null)
                        query += "\n" + String.valueOf(text);
                }
                // A confirmed search always restarts from the first page.
                page = 0;
                display(false);
            }
        });
        dialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        show(dialogBuilder);
    }

    @Override
    protected void initialize() {
        super.initialize();

        // Must run before the findViewById calls below, because those views come from the subclass
        // layout.
        setContent();

        rowsView = findViewById(R.id.data_rows);
        noDataView = findViewById(R.id.data_no_data);
        tableVScroller = findViewById(R.id.data_vscroller);
        tableHScroller = findViewById(R.id.data_hscroller);
        headingView = findViewById(R.id.data_heading);
        pagingView = findViewById(R.id.data_paging);
        progressBar = findViewById(R.id.data_progress);
        firstButton = findViewById(R.id.data_first);
        prevButton = findViewById(R.id.data_prev);
        nextButton = findViewById(R.id.data_next);
        lastButton = findViewById(R.id.data_last);
        gotoButton = findViewById(R.id.data_goto);

        firstButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                page = 0;
                display(false);
            }
        });
        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                --page;
                display(false);
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ++page;
                display(false);
            }
        });
        lastButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                page = max;
                display(false);
            }
        });
        gotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LayoutInflater inflater = getLayoutInflater();
                View linearLayout = inflater.inflate(R.layout.go_to, null);
                final EditText pageNumber = linearLayout.findViewById(R.id.go_to_page);
                // Converts to one-based for display.
                pageNumber.setText(Integer.toString(page + 1));
                // Rejects any edit that would make the number less than 1 or greater than max + 1,
                // the one-based form of max.
                pageNumber.setFilters(new InputFilter[] {new BaseDataActivity.InputFilterMax(max + 1)});
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(BaseDataActivity.this);
                dialogBuilder.setView(linearLayout);
                dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        CharSequence newText = pageNumber.getText();
                        if (newText != null) {
                            try {
                                // Converts back to zero-based. Text that cannot be parsed, such as
                                // an empty field, leaves page and the display unchanged.
                                page = Integer.parseInt(newText.toString()) - 1;
                                display(false);
                            } catch (NumberFormatException nfe) {
                                // no-op
                            }
                        }
                    }
                });
                dialogBuilder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });
                show(dialogBuilder);
            }
        });

        searchView = findViewById(R.id.data_search);
        searchText = findViewById(R.id.data_search_text);
        searchCloseButton = findViewById(R.id.data_search_close);

        searchCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Redisplays only when a search was actually active.
                if (query != null) {
                    query = null;
                    page = 0;
                    display(false);
                }
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
                // ACTION_SEARCH intents replace the search and restart at page 0 without calling
                // the base method. Any other intent clears the search and page before the base
                // class handles it.
                query = cleanString(intent.getStringExtra(SearchManager.QUERY));
                page = 0;
                display(false);
            } else {
                query = null;
                page = 0;
                super.onNewIntent(intent);
            }
        } else
            super.onNewIntent(intent);
    }

    @Override
    protected void restoreInstanceState(Bundle inState) {
        super.restoreInstanceState(inState);
        // The restored query is cleaned again, and the page defaults to 0 when no value was saved.
        query = cleanString(inState.getString(ActivityAttribute.QUERY.value()));
        page = inState.getInt(ActivityAttribute.PAGE.value(), 0);
    }

    @Override
    protected void saveInstanceState(Bundle outState) {
        super.saveInstanceState(outState);
        outState.putString(ActivityAttribute.QUERY.value(), query);
        outState.putInt(ActivityAttribute.PAGE.value(), page);
    }

    protected void setBaseColumnInfo(TextView column, BaseColumnInfo info) {
        column.setTag(info);
    }

    protected void setRowInfo(View row, BaseColumnInfo info, int id) {
        // Ids stay unique per cell only while pos is below count, since rowId * count + pos then
        // never collides across rows.
        row.setId(id * info.count + info.pos);
    }

    protected abstract void setContent();

    protected void trackSize(final TextView source, final TextView target) {
        source.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // The callback only schedules work when the sizes differ. The resize is posted so
                // it runs after the current layout callback. Each dimension is checked again
                // inside run because the sizes may have changed by then.
                if ((source.getWidth() != target.getWidth()) || (source.getHeight() != target.getHeight()))
                    post(new Runnable() {
                        @Override
                        public void run() {
                            if (source.getWidth() != target.getWidth())
                                target.setWidth(source.getWidth());
                            if (source.getHeight() != target.getHeight())
                                target.setHeight(source.getHeight());
                        }
                    });
            }
        });
    }

    protected void trackText(final TextView source, final TextView target) {
        source.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Copies the whole source text on every change, not just the changed range.
                target.setText(source.getText());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
        });
    }

    protected void updateSearchView() {
        String current = query;
        if (current == null) {
            searchText.setText("");
            searchView.setVisibility(View.GONE);
        } else {
            // Extras are shown before the query, joined by commas. For example, extras {Name,
            // City} and query "x" display as "Name, City: x".
            DataSource.QueryData queryData = DataSource.processQuery(null, current, false);
            Set<String> extras = queryData.extras;
            if (extras == null)
                searchText.setText(queryData.query);
            else {
                StringBuilder key = new StringBuilder();
                for (String extra : extras) {
                    if (key.length() > 0)
                        key.append(", ");
                    key.append(extra);
                }
                searchText.setText(key.append(": ").append(queryData.query));
            }
            searchView.setVisibility(View.VISIBLE);
        }
    }

    protected abstract TextView findColumn(View child);

    protected abstract boolean visitColumns(ColumnVisitor visitor);

    private void handleSearch() {
        // Opens the activity's search UI, then refreshes the options menu and progress state.
        onSearchRequested();
        invalidateOptionsMenuAndUpdateProgress();
    }

    protected static class RowData {
        public final int rowId;
        public final Map<BaseColumnInfo, Object> values;

        public RowData(int rowId, int size) {
            this.rowId = rowId;
            // The LinkedHashMap keeps column values in insertion order, with size used only as the
            // initial capacity.
            values = new LinkedHashMap<>(size);
        }
    }

    protected static class RelatedRowData {
        public final int relatedRowId;
        public final Object value;

        public RelatedRowData(int relatedRowId, Object value) {
            this.relatedRowId = relatedRowId;
            this.value = value;
        }
    }

    /**
     * Mutable holder used to return a row and a cell together.
     */
    protected static class FoundView {
        public TableRow row = null;
        public LinearLayout cell = null;
    }

    public static class InputFilterMax implements InputFilter {
        private final int max;

        public InputFilterMax(int max) {
            this.max = max;
        }

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            try {
                String newVal = source.toString();
                String oldVal = dest.toString();
                int input;
                if (oldVal.length() == 0)
                    input = Integer.parseInt(newVal);
                else {
                    oldVal = oldVal.substring(0, dstart) + newVal + oldVal.substring(dend);
                    input = Integer.parseInt(oldVal);
                }
                if (input > 0) {
                    if (input <= max)
                        return null;
                }
            } catch (NumberFormatException nfe) {
                // no-op
            }
            return "";
        }
    }

    /**
     * Callback handed each column TextView by a subclass's visitColumns.
     */
    protected interface ColumnVisitor {
        boolean visit(final TextView column);
    }
}
