/*
 * Shows one database table as a scrollable grid of Android table rows and handles the table view's
 * menus, dialogs and follow-up callbacks. finishDisplay2 rebuilds the grid: row 0 of rowsView is a
 * header row built from the table's columns, and each cursor record becomes one data row, with
 * all-empty records moved to the end. When headingView exists, it gets a paired copy of the header
 * row. Each cell is a LinearLayout whose first child (a TextView or ImageView) is tagged with its
 * column info and row id. The context menu, selection, rename and column lookup code read those
 * tags and this layout back. The finish* methods run after inherited operations complete, and they
 * either redisplay the grid, patch it in place or show a message.
 */
package com.allefen.portodb.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.allefen.lib.util.ImageUtil;
import com.allefen.portodb.R;
import com.allefen.portodb.db.BaseColumnInfo;
import com.allefen.portodb.db.ColumnInfo;
import com.allefen.portodb.db.DataSource;
import com.allefen.portodb.db.DataType;
import com.allefen.portodb.db.SortDirection;
import com.allefen.portodb.db.TableInfo;
import com.allefen.portodb.db.ViewType;
import com.allefen.portodb.util.DateTimeHelper;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Table counterpart of FormActivity; handleView and handleFormView switch to the form view. Row 0
 * of rowsView holds the header cells. When settings.showRowIds is set, child 0 of every row is an
 * id cell, which the selection loops skip.
 */
public class TableActivity extends BaseEditableDataActivity {
  /**
   * The view passed in is the cell LinearLayout registered by addColumnText, addValueText or
   * addValueImage, and its first child carries the row id and column info. A row id of 0 takes the
   * header-cell branch, which offers column actions; any other id takes the data-cell branch,
   * which offers value and row actions. Every item gets a ContextMenuListener keyed by a string
   * resource id, and that id names the action the listener runs.
   */
  @Override
  public void onCreateContextMenu(ContextMenu menu,
                                  View currentView,
                                  ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, currentView, menuInfo);
    if (currentView instanceof LinearLayout) {
      View view;
      LinearLayout layout = (LinearLayout) currentView;
      // An empty layout has no tagged child to read, so no menu items are added.
      if (layout.getChildCount() == 0) {
        return;
      } else {
        view = layout.getChildAt(0);
      }
      int currentRowId = getRowId(view);
      ColumnInfo columnInfo = getColumnInfo(view);
      // A view with no column info gets no items at all. This also stops both branches below,
      // which need the column's name, type and position.
      if (columnInfo == null) {
        return;
      }
      // Header-cell branch: the menu is titled with the column name.
      if (currentRowId == 0) {
        setMenuHeaderTitle(menu, columnInfo.name);
        // Search is offered only while pass is null.
        if (pass == null) {
          menu.add(R.string.search).
            setOnMenuItemClickListener(
              new ContextMenuListener(view,
                                      currentRowId,
                                      R.string.search));
        }
        // When locked is set, only search can appear for a header; every structural change is
        // hidden.
        if (!locked) {
          menu.add(R.string.delete_column).
            setOnMenuItemClickListener(
              new ContextMenuListener(view,
                                      currentRowId,
                                      R.string.delete_column));
          menu.add(R.string.rename_column).
            setOnMenuItemClickListener(
              new ContextMenuListener(view,
                                      currentRowId,
                                      R.string.rename_column));
          // Positions are 1-based and run up to columnInfo.count. For example, with count 3, the
          // column at pos 1 can only move right, pos 2 can move both ways, and pos 3 can only move
          // left.
          if (columnInfo.pos > 1) {
            menu.add(R.string.move_column_left).
              setOnMenuItemClickListener(
                new ContextMenuListener(view,
                                        currentRowId,
                                        R.string.move_column_left));
          }
          if (columnInfo.pos < columnInfo.count) {
            menu.add(R.string.move_column_right).
              setOnMenuItemClickListener(
                new ContextMenuListener(view,
                                        currentRowId,
                                        R.string.move_column_right));
          }
          // A relationship column offers a new related column instead of a type change. An image
          // column offers neither.
          if (columnInfo.type == DataType.RELATIONSHIP) {
            menu.add(R.string.change_related_column).
              setOnMenuItemClickListener(
                new ContextMenuListener(view,
                                        currentRowId,
                                        R.string.change_related_column));
          } else if (columnInfo.type != DataType.IMAGE) {
            menu.add(R.string.change_column_type).
              setOnMenuItemClickListener(
                new ContextMenuListener(view,
                                        currentRowId,
                                        R.string.change_column_type));
          }
        }
      } else {
        // Data-cell branch. Which items appear depends on whether the cell holds text or an image,
        // and on locked.
        setMenuHeaderTitle(menu, R.string.options);
        TextView textView =
          (view instanceof TextView ? (TextView) view : null);
        if (textView != null) {
          if (!locked) {
            // A cell with a relDigest (a value shown through a relationship) can be cleared or
            // copied but not edited.
            if (columnInfo.relDigest == null) {
              menu.add(R.string.edit_value).
                setOnMenuItemClickListener(
                  new ContextMenuListener(view,
                                          currentRowId,
                                          R.string.edit_value));
            }
            menu.add(R.string.clear_value).
              setOnMenuItemClickListener(
                new ContextMenuListener(view,
                                        currentRowId,
                                        R.string.clear_value));
          }
          menu.add(R.string.copy_value).
            setOnMenuItemClickListener(
              new ContextMenuListener(view,
                                      currentRowId,
                                      R.string.copy_value));
          // Extra actions depend on the column type. Address and URL columns both use the
          // navigate_to action, and the listener tells them apart by the cell's column info.
          if (columnInfo.type == DataType.PHONE) {
            menu.add(R.string.dial_number).
              setOnMenuItemClickListener(
                new ContextMenuListener(view,
                                        currentRowId,
                                        R.string.dial_number));
          } else if (columnInfo.type == DataType.ADDRESS) {
            menu.add(R.string.navigate_to).
              setOnMenuItemClickListener(
                new ContextMenuListener(view,
                                        currentRowId,
                                        R.string.navigate_to));
          } else if (columnInfo.type == DataType.URL) {
            menu.add(R.string.navigate_to).
              setOnMenuItemClickListener(
                new ContextMenuListener(view,
                                        currentRowId,
                                        R.string.navigate_to));
          } else if (columnInfo.type == DataType.EMAIL) {
            menu.add(R.string.email_to).
              setOnMenuItemClickListener(
                new ContextMenuListener(view,
                                        currentRowId,
                                        R.string.email_to));
          }
        }
        ImageView imageView =
          (view instanceof ImageView ? (ImageView) view : null);
        if (imageView != null) {
          if (!locked) {
            if (columnInfo.relDigest == null) {
              // The image items use the menu labels edit_image and clear_image, but their
              // listeners get the edit_value and clear_value action ids, so image and text cells
              // share the same handlers.
              menu.add(R.string.edit_image).
                setOnMenuItemClickListener(
                  new ContextMenuListener(view,
                                          currentRowId,
                                          R.string.edit_value));
            }
            menu.add(R.string.clear_image).
              setOnMenuItemClickListener(
                new ContextMenuListener(view,
                                        currentRowId,
                                        R.string.clear_value));
          }
        }
        // Form view is offered even when the table is locked. It is the only row action that is
        // not gated by locked.
        menu.add(R.string.form_view).
          setOnMenuItemClickListener(
            new ContextMenuListener(view,
                                    currentRowId,
                                    R.string.form_view));
        if (!locked) {
          menu.add(R.string.delete_row).
            setOnMenuItemClickListener(
              new ContextMenuListener(view,
                                      currentRowId,
                                      R.string.delete_row));
          menu.add(R.string.copy_row).
            setOnMenuItemClickListener(
              new ContextMenuListener(view,
                                      currentRowId,
                                      R.string.copy_row));
          menu.add(R.string.move_row).
            setOnMenuItemClickListener(
              new ContextMenuListener(view,
                                      currentRowId,
                                      R.string.move_row));
          // Select row is offered only while selected is null. Once a selection exists, this menu
          // does not offer it again.
          if (selected == null) {
            menu.add(R.string.select_row).
              setOnMenuItemClickListener(
                new ContextMenuListener(view,
                                        currentRowId,
                                        R.string.select_row));
          }
        }
      }
    }
  }

  /**
   * Each item is kept in an inherited field so other code can refer to it later. Only new row gets
   * an icon and may appear as an action-bar button. Returning true lets the menu be shown.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    super.onCreateOptionsMenu(menu);
    newColumnMenuItem = menu.add(R.string.new_column);
    newRowMenuItem = menu.add(R.string.new_row);
    newRowMenuItem.setIcon(R.drawable.ic_add_white_24dp);
    newRowMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
    refreshMenuItem = menu.add(R.string.refresh);
    lockMenuItem = menu.add(R.string.lock);
    unlockMenuItem = menu.add(R.string.unlock);
    viewMenuItem = menu.add(R.string.form_view);
    deleteAllRowsMenuItem = menu.add(R.string.delete_all_rows);
    deleteSelectedRowsMenuItem = menu.add(R.string.delete_selected_rows);
    deleteSearchedRowsMenuItem = menu.add(R.string.delete_searched_rows);
    copyAllRowsMenuItem = menu.add(R.string.copy_all_rows);
    copySelectedRowsMenuItem = menu.add(R.string.copy_selected_rows);
    copySearchedRowsMenuItem = menu.add(R.string.copy_searched_rows);
    moveAllRowsMenuItem = menu.add(R.string.move_all_rows);
    moveSelectedRowsMenuItem = menu.add(R.string.move_selected_rows);
    moveSearchedRowsMenuItem = menu.add(R.string.move_searched_rows);
    exportAllRowsMenuItem = menu.add(R.string.export_all_rows);
    exportSelectedRowsMenuItem = menu.add(R.string.export_selected_rows);
    exportSearchedRowsMenuItem = menu.add(R.string.export_searched_rows);
    importRowsMenuItem = menu.add(R.string.import_rows);
    sortRowsMenuItem = menu.add(R.string.sort_rows);
    settingsMenuItem = menu.add(R.string.settings);
    return true;
  }

  @Override
  protected void confirmImportFromExport(final String exportName) {
    // Asks for confirmation using the lowercased "the rows" string, and imports the named export
    // only if the user confirms.
    confirm(R.string.confirm_import,
            getString(R.string.the_rows).toLowerCase(Locale.ENGLISH),
            new Runnable() {
              @Override
              public void run() {
                importFileFromExport(exportName);
              }
            });
  }

  @Override
  protected void confirmImportFromOther(final Uri importUri) {
    // Same confirmation as the export case, but the rows come from an external Uri.
    confirm(R.string.confirm_import,
            getString(R.string.the_rows).toLowerCase(Locale.ENGLISH),
            new Runnable() {
              @Override
              public void run() {
                importFileFromOther(importUri);
              }
            });
  }

  /**
   * Restores the normal background of every value cell in the row that contains view. The current
   * row (clickedId equal to rowId) gets the row4 drawable, and other rows get a stripe drawable.
   */
  @Override
  protected void deselect(View view,
                          int clickedId) {
    TableRow tableRow = findRow(view);
    if (tableRow == null) {
      return;
    }
    // The stripe comes from the row's index in rowsView, and the header sits at index 0. For
    // example, index 1 is odd and gets row1, and index 2 gets row2. This matches finishDisplay2,
    // where the first data row has alternate false and is drawn with row1.
    boolean even = rowsView.indexOfChild(tableRow) % 2 == 0;
    int columnCount = tableRow.getChildCount();
    // Starting at 1 skips the id cell, which keeps its gray color and is not a stripe.
    int from = (settings.showRowIds ? 1 : 0);
    for (int columnNum = from; columnNum < columnCount; columnNum++) {
      View cellView = tableRow.getChildAt(columnNum);
      if (cellView instanceof LinearLayout) {
        // clickedId is compared with rowId, not with the row's own id, so this branch applies only
        // when the caller passes the current row's id.
        if (clickedId == rowId) {
          cellView.setBackgroundResource(
            (settings.isDark() ? R.drawable.dark_row4 :
              R.drawable.light_row4));
        } else if (even) {
          cellView.setBackgroundResource(
            (settings.isDark() ? R.drawable.dark_row2 :
              R.drawable.light_row2));
        } else {
          cellView.setBackgroundResource(
            (settings.isDark() ? R.drawable.dark_row1 :
              R.drawable.light_row1));
        }
      }
    }
  }

  /**
   * Resets every data row to its default background. Unlike deselect, each cell reads its own row
   * id from its first child, so the current row gets row4 again without the caller naming it.
   */
  @Override
  protected void deselectAll() {
    int rowCount = rowsView.getChildCount();
    int from = (settings.showRowIds ? 1 : 0);
    // Starts at 1 to skip the header row at index 0.
    for (int rowNum = 1; rowNum < rowCount; rowNum++) {
      TableRow tableRow = (TableRow) rowsView.getChildAt(rowNum);
      if (tableRow != null) {
        boolean even = rowsView.indexOfChild(tableRow) % 2 == 0;
        int columnCount = tableRow.getChildCount();
        for (int columnNum = from; columnNum < columnCount; columnNum++) {
          View cellView = tableRow.getChildAt(columnNum);
          if (cellView instanceof LinearLayout) {
            LinearLayout linearLayout = (LinearLayout) cellView;
            View view = linearLayout.getChildAt(0);
            int clickedId = getRowId(view);
            if (clickedId == rowId) {
              cellView.setBackgroundResource(
                (settings.isDark() ? R.drawable.dark_row4 :
                  R.drawable.light_row4));
            } else if (even) {
              cellView.setBackgroundResource(
                (settings.isDark() ? R.drawable.dark_row2 :
                  R.drawable.light_row2));
            } else {
              cellView.setBackgroundResource(
                (settings.isDark() ? R.drawable.dark_row1 :
                  R.drawable.light_row1));
            }
          }
        }
      }
    }
  }

  /**
   * Rebuilds the secondary lines under a cell's main value: the weekday for date columns and the
   * related row id. firstChild is the main value view, and its parent is the cell layout.
   */
  @Override
  protected void displayFooterText(DisplayMetrics metrics,
                                   View firstChild,
                                   ColumnInfo columnInfo,
                                   int relatedRowId) {
    // If both settings are off, nothing is removed or added.
    if (!settings.showWeekDay &&
        !settings.showRelatedRowIds) {
      return;
    }
    LinearLayout outerLayout = (LinearLayout) firstChild.getParent();
    // Removes every child after the main value, walking backwards so that earlier indices stay
    // valid while views are removed. A cell with only its value view goes through no iterations.
    for (int i = outerLayout.getChildCount() - 1; i > 0; i--) {
      outerLayout.removeViewAt(i);
    }
    if (settings.showWeekDay &&
        (columnInfo.type == DataType.DATE ||
          columnInfo.type == DataType.DATE_TIME)) {
      // The weekday is worked out from the text currently shown, so it follows an edited date.
      if (firstChild instanceof TextView) {
        TextView textView = (TextView) firstChild;
        CharSequence text = textView.getText();
        if (text != null) {
          String dateText = text.toString();
          addWeekDayText(metrics, outerLayout, dateText);
        }
      }
    }
    if (settings.showRelatedRowIds) {
      // -1 means the cell has no related row, so no id line is added.
      if (relatedRowId != -1) {
        addRelatedRowIdText(metrics, outerLayout, relatedRowId);
      }
    }
  }

  /**
   * Maps any value or header view to the header TextView of the same column. It finds the view's
   * cell index within its row and takes the cell at that index in row 0 of rowsView. It returns
   * null if the grid is empty, the view is not inside a LinearLayout cell, no row contains it, or
   * the index has no header cell.
   */
  @Override
  protected TextView findColumn(View view) {
    if (rowsView.getChildCount() == 0) {
      return null;
    }
    ViewParent viewParent = view.getParent();
    LinearLayout linearLayout =
      (viewParent instanceof LinearLayout ? (LinearLayout) viewParent : null);
    if (linearLayout == null) {
      return null;
    }
    TableRow tableRow = findRow(view);
    if (tableRow == null) {
      return null;
    }
    int columnNum = tableRow.indexOfChild(linearLayout);
    // The view's parent layout is not a direct child of its row.
    if (columnNum == -1) {
      return null;
    }
    tableRow = (TableRow) rowsView.getChildAt(0);
    linearLayout = (LinearLayout) tableRow.getChildAt(columnNum);
    if (linearLayout == null) {
      return null;
    }
    return (linearLayout.getChildCount() > 0 ?
      ((TextView) linearLayout.getChildAt(0)) : null);
  }

  /**
   * On success, updates the header cells in row 0 that match the old or the new name. It changes
   * both the visible text and each cell's own ColumnInfo, then renames the columnInfo that was
   * passed in. On failure, it shows the attempted name with an error.
   */
  @Override
  protected void finishColumnRename(boolean success,
                                    ColumnInfo columnInfo,
                                    String columnName) {
    if (success) {
      if (rowsView.getChildCount() > 0) {
        TableRow tableRow = (TableRow) rowsView.getChildAt(0);
        if (tableRow != null) {
          String oldName = columnInfo.name;
          int columnCount = tableRow.getChildCount();
          // This runs over all header cells, including the id cell. A TextView without column info
          // is skipped by the null check below.
          for (int columnNum = 0; columnNum < columnCount; columnNum++) {
            View cellView = tableRow.getChildAt(columnNum);
            LinearLayout linearLayout =
              (cellView instanceof LinearLayout ?
                (LinearLayout) cellView : null);
            if (linearLayout != null) {
              View childView = linearLayout.getChildAt(0);
              TextView textView =
                (childView instanceof TextView ? (TextView) childView : null);
              if (textView != null) {
                ColumnInfo columnInfoToCheck = getColumnInfo(textView);
                if (columnInfoToCheck != null) {
                  // Matching the new name as well as the old one also updates header views whose
                  // ColumnInfo already carries the new name.
                  if (columnInfoToCheck.name.equals(columnName) ||
                      columnInfoToCheck.name.equals(oldName)) {
                    textView.setText(columnName);
                    columnInfoToCheck.name = columnName;
                  }
                }
              }
            }
          }
        }
      }
      columnInfo.name = columnName;
    } else {
      message(columnName, R.string.invalid_column_name);
    }
  }

  /**
   * A null table means the column was not created. Otherwise the stored table state is refreshed
   * and the whole grid is redisplayed, so the new column shows in every row.
   */
  @Override
  protected void finishCreateColumn1(TableInfo table,
                                     String columnName) {
    if (table == null) {
      message(columnName, R.string.invalid_column_name);
    } else {
      updateState(table);
      display(false);
    }
  }

  /**
   * Handles the second column-creation path the same way as finishCreateColumn1: a message on
   * failure, or a state refresh and redisplay on success.
   */
  @Override
  protected void finishCreateColumn2(TableInfo table,
                                     String columnName) {
    if (table == null) {
      message(columnName, R.string.invalid_column_name);
    } else {
      updateState(table);
      display(false);
    }
  }

  /**
   * Appends the newly created row to the bottom of the grid without a full redisplay. newRowId -1
   * means the insert failed. If the table has no columns, the grid is cleared and the no-data view
   * is shown instead.
   */
  @Override
  protected void finishCreateRow(int newRowId,
                                 TableInfo table,
                                 Date firstDate) {
    if (newRowId == -1) {
      message(R.string.database_error);
    } else if (table.columns.isEmpty()) {
      noDataView.setVisibility(View.VISIBLE);
      if (headingView != null) {
        headingView.removeAllViews();
      }
      rowsView.removeAllViews();
    } else {
      noDataView.setVisibility(View.GONE);
      // The child count includes the header, so it also equals the index the new row will get. For
      // example, header plus two data rows gives 3, and 3 % 2 != 0 sets alternate to false (row1).
      // That matches deselect's index parity for index 3.
      int rowCount = rowsView.getChildCount();
      TableRow currentRow = new TableRow(this);
      DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
      if (settings.showRowIds) {
        addIdText(displayMetrics, currentRow, newRowId);
      }
      DateTimeHelper dateTimeHelper = getDateTimeHelper();
      for (ColumnInfo columnInfoToFill : table.columns.values()) {
        // Image columns, including relationships whose related type is IMAGE, get an empty image
        // cell. Everything else gets an empty text cell unless firstDate pre-fills it.
        if (columnInfoToFill.type == DataType.IMAGE ||
            columnInfoToFill.relType == DataType.IMAGE) {
          addValueImage(displayMetrics,
                        currentRow,
                        null,
                        columnInfoToFill,
                        newRowId,
                        -1,
                        rowCount % 2 == 0,
                        new FoundView());
        } else {
          // When firstDate is given, DATE, TIME and DATE_TIME columns show it formatted by the
          // DateTimeHelper. Other column types are left empty.
          if (firstDate == null) {
            addValueText(displayMetrics,
                         currentRow,
                         null,
                         columnInfoToFill,
                         newRowId,
                         -1,
                         rowCount % 2 == 0,
                         new FoundView());
          } else if (columnInfoToFill.type == DataType.DATE) {
            addValueText(displayMetrics,
                         currentRow,
                         dateTimeHelper.getDateStr(firstDate),
                         columnInfoToFill,
                         newRowId,
                         -1,
                         rowCount % 2 == 0,
                         new FoundView());
          } else if (columnInfoToFill.type == DataType.TIME) {
            addValueText(displayMetrics,
                         currentRow,
                         dateTimeHelper.getTimeStr(firstDate),
                         columnInfoToFill,
                         newRowId,
                         -1,
                         rowCount % 2 == 0,
                         new FoundView());
          } else if (columnInfoToFill.type == DataType.DATE_TIME) {
            addValueText(displayMetrics,
                         currentRow,
                         dateTimeHelper.getDateTimeStr(firstDate),
                         columnInfoToFill,
                         newRowId,
                         -1,
                         rowCount % 2 == 0,
                         new FoundView());
          } else {
            addValueText(displayMetrics,
                         currentRow,
                         null,
                         columnInfoToFill,
                         newRowId,
                         -1,
                         rowCount % 2 == 0,
                         new FoundView());
          }
        }
      }
      rowsView.addView(currentRow);
      // Posted so the scroll runs after the new row has been laid out. Otherwise the scroll range
      // would not yet include it.
      post(new Runnable() {
        @Override
        public void run() {
          tableVScroller.fullScroll(View.FOCUS_DOWN);
        }
      });
    }
  }

  /**
   * Rebuilds the whole grid from a cursor: it clears the views, builds the header row (and its
   * heading copy), adds data rows, resizes the heading copies and then scrolls. The early returns
   * for a missing table, a table with no columns or a null cursor leave only what was built so
   * far. All of them still pass through the finally block, which closes the cursor and re-shows
   * headingView.
   */
  @Override
  protected void finishDisplay2(TableInfo table,
                                Cursor cursor,
                                DataSource dataSource,
                                boolean checkFound) {
    // State is updated even for a null table, before the no-data message is chosen.
    updateState(table);
    if (table == null) {
      noDataView.setText(R.string.invalid_table_name);
      noDataView.setVisibility(View.VISIBLE);
    } else if (table.columns.isEmpty()) {
      noDataView.setVisibility(View.VISIBLE);
    } else {
      noDataView.setVisibility(View.GONE);
    }
    if (headingView != null) {
      headingView.removeAllViews();
    }
    rowsView.removeAllViews();
    pagingView.setVisibility(View.GONE);
    updateSearchView();
    updateSelectView();
    try {
      if (headingView != null) {
        // The heading is hidden while it is rebuilt. A post in the finally block makes it visible
        // again once queued layout work has run.
        headingView.setVisibility(View.INVISIBLE);
      }
      if (table == null) {
        return;
      }
      if (table.columns.isEmpty()) {
        return;
      }
      // Pairs each header TextView in rowsView with its copy in headingView. LinkedHashMap keeps
      // the column order for the sizing loop.
      final Map<TextView, TextView> widthMap = new LinkedHashMap<>();
      TableRow firstRow = new TableRow(this);
      TableRow firstHeadingRow =
        (headingView != null ? new TableRow(this) : null);
      DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
      if (settings.showRowIds) {
        TextView textView = addIdText(displayMetrics, firstRow, -1);
        if (firstHeadingRow != null) {
          TextView headingTextView = addIdText(displayMetrics,
                                               firstHeadingRow,
                                               -1);
          // The id header is paired like the other header cells, so its heading copy is sized too.
          widthMap.put(textView, headingTextView);
        }
      }
      for (ColumnInfo columnInfoToAdd : table.columns.values()) {
        TextView textView = addColumnText(displayMetrics,
                                          firstRow,
                                          columnInfoToAdd);
        if (firstHeadingRow != null) {
          TextView headingTextView = addColumnText(displayMetrics,
                                                   firstHeadingRow,
                                                   columnInfoToAdd);
          LinearLayout headingLayout =
            (LinearLayout) headingTextView.getParent();
          // The heading copy's layout is tagged with the body header TextView. handleRename reads
          // this tag so that renaming through the heading acts on the body cell.
          headingLayout.setTag(textView);
          widthMap.put(textView, headingTextView);
        }
      }
      rowsView.addView(firstRow);
      if (firstHeadingRow != null) {
        headingView.addView(firstHeadingRow);
      }
      if (cursor == null) {
        return;
      }
      // start and done decide where the cursor begins and when the loop ends. The loop moves one
      // record per pass.
      start(table, cursor, checkFound);
      Collection<RowData> nullRows = new LinkedList<>();
      final FoundView found = new FoundView();
      boolean alternate = false;
      for (;
           !done(table, cursor);
           cursor.moveToNext()) {
        // Cursor column 0 holds the row id, and values start at column 1. colNum advances once per
        // read, so a relationship column uses two cursor columns (its related row id, then its
        // value). For example, with a text column A and a relationship column B, A is read from
        // column 1, B's related id from column 2 and B's value from column 3.
        int alternateRowId = cursor.getInt(0);
        RowData rowData = new RowData(alternateRowId,
                                      table.columns.size());
        // allNull stays true only if every value in the record is null or empty, for text and
        // image bytes alike.
        boolean allNull = true;
        int colNum = 1;
        for (ColumnInfo columnInfoToCheck : table.columns.values()) {
          if (columnInfoToCheck.type == DataType.RELATIONSHIP) {
            int relatedRowId = dataSource.getRelatedRowId(columnInfoToCheck,
                                                          cursor,
                                                          colNum++);
            if (columnInfoToCheck.relType == DataType.IMAGE) {
              byte[] imageBytes =
                (byte[]) dataSource.getColumnRaw(columnInfoToCheck,
                                                 cursor,
                                                 colNum++,
                                                 pass);
              if (allNull && imageBytes != null && imageBytes.length > 0) {
                allNull = false;
              }
              // The related row id is kept next to the value so that the cell can show it when
              // showRelatedRowIds is on.
              RelatedRowData relatedRowData =
                new RelatedRowData(relatedRowId, imageBytes);
              rowData.values.put(columnInfoToCheck, relatedRowData);
            } else {
              String value =
                dataSource.getColumnValue(columnInfoToCheck,
                                          cursor,
                                          colNum++,
                                          pass);
              if (allNull && value != null && value.length() > 0) {
                allNull = false;
              }
              RelatedRowData relatedRowData =
                new RelatedRowData(relatedRowId, value);
              rowData.values.put(columnInfoToCheck, relatedRowData);
            }
          } else if (columnInfoToCheck.type == DataType.IMAGE) {
            byte[] imageBytes =
              (byte[]) dataSource.getColumnRaw(columnInfoToCheck,
                                               cursor,
                                               colNum++,
                                               pass);
            if (allNull && imageBytes != null && imageBytes.length > 0) {
              allNull = false;
            }
            rowData.values.put(columnInfoToCheck, imageBytes);
          } else {
            String value = dataSource.getColumnValue(columnInfoToCheck,
                                                     cursor,
                                                     colNum++,
                                                     pass);
            if (allNull && value != null && value.length() > 0) {
              allNull = false;
            }
            rowData.values.put(columnInfoToCheck, value);
          }
        }
        // All-empty records are held back and drawn after all the other rows.
        if (allNull) {
          nullRows.add(rowData);
        } else {
          TableRow currentRow = new TableRow(this);
          if (settings.showRowIds) {
            addIdText(displayMetrics, currentRow, rowData.rowId);
          }
          for (Map.Entry<BaseColumnInfo, Object> entry : rowData.values.entrySet()) {
            int relatedRowId;
            ColumnInfo columnInfoToAdd = (ColumnInfo) entry.getKey();
            Object value = entry.getValue();
            // Unwraps relationship values. A plain value has no related row, which -1 marks.
            if (value instanceof RelatedRowData) {
              RelatedRowData relatedRowData = (RelatedRowData) value;
              relatedRowId = relatedRowData.relatedRowId;
              value = relatedRowData.value;
            } else {
              relatedRowId = -1;
            }
            if (columnInfoToAdd.type == DataType.IMAGE ||
                columnInfoToAdd.relType == DataType.IMAGE) {
              addValueImage(displayMetrics,
                            currentRow,
                            (byte[]) value,
                            columnInfoToAdd,
                            rowData.rowId,
                            relatedRowId,
                            alternate,
                            found);
            } else {
              addValueText(displayMetrics,
                           currentRow,
                           (String) value,
                           columnInfoToAdd,
                           rowData.rowId,
                           relatedRowId,
                           alternate,
                           found);
            }
          }
          rowsView.addView(currentRow);
          // alternate flips only when a row is actually added, so the stripes continue without a
          // break into the deferred empty rows below.
          alternate = !alternate;
        }
      }
      // The deferred empty rows are drawn exactly like the rows above, continuing the same stripe
      // sequence and found tracking.
      for (RowData rowData : nullRows) {
        TableRow currentRow = new TableRow(this);
        if (settings.showRowIds) {
          addIdText(displayMetrics, currentRow, rowData.rowId);
        }
        for (Map.Entry<BaseColumnInfo, Object> entry : rowData.values.entrySet()) {
          int relatedRowId;
          ColumnInfo columnInfoToAdd = (ColumnInfo) entry.getKey();
          Object value = entry.getValue();
          if (value instanceof RelatedRowData) {
            RelatedRowData relatedRowData = (RelatedRowData) value;
            relatedRowId = relatedRowData.relatedRowId;
            value = relatedRowData.value;
          } else {
            relatedRowId = -1;
          }
          if (columnInfoToAdd.type == DataType.IMAGE ||
              columnInfoToAdd.relType == DataType.IMAGE) {
            addValueImage(displayMetrics,
                          currentRow,
                          (byte[]) value,
                          columnInfoToAdd,
                          rowData.rowId,
                          relatedRowId,
                          alternate,
                          found);
          } else {
            addValueText(displayMetrics,
                         currentRow,
                         (String) value,
                         columnInfoToAdd,
                         rowData.rowId,
                         relatedRowId,
                         alternate,
                         found);
          }
        }
        rowsView.addView(currentRow);
        alternate = !alternate;
      }
      // Copies each body header cell's width and height onto its heading copy, so the frozen
      // heading lines up with the columns below. Then trackSize and trackText are called on each
      // pair.
      for (TextView textView : widthMap.keySet()) {
        TextView headingTextView = widthMap.get(textView);
        if (textView.getWidth() != headingTextView.getWidth()) {
          headingTextView.setWidth(textView.getWidth());
        }
        if (textView.getHeight() != headingTextView.getHeight()) {
          headingTextView.setHeight(textView.getHeight());
        }
        trackSize(textView, headingTextView);
        trackText(textView, headingTextView);
      }
      // When a search result cell was recorded by addValueText or addValueImage, the grid scrolls
      // to it. The vertical offset is the row's top minus one row height, which leaves one row
      // visible above it. For example, top 400 and height 50 scroll to 350.
      if (checkFound && found.row != null && found.cell != null) {
        post(new Runnable() {
          @Override
          public void run() {
            tableHScroller.scrollTo(found.cell.getLeft(), 0);
          }
        });
        post(new Runnable() {
          @Override
          public void run() {
            tableVScroller.scrollTo(0, found.row.getTop() - found.row.getHeight());
          }
        });
      } else {
        // Without a found cell, the grid scrolls back to the top.
        post(new Runnable() {
          @Override
          public void run() {
            tableVScroller.fullScroll(View.FOCUS_UP);
          }
        });
      }
    } catch (SQLException e) {
      logException(e);
    } finally {
      if (headingView != null) {
        post(new Runnable() {
          @Override
          public void run() {
            headingView.setVisibility(View.VISIBLE);
          }
        });
      }
      if (cursor != null) {
        cursor.close();
      }
    }
  }

  /**
   * A null export name means the export failed. Otherwise the name is shown in the success
   * message.
   */
  @Override
  protected void finishExport(String exportName) {
    if (exportName != null) {
      message(R.string.rows_exported, exportName);
    } else {
      message(R.string.export_failure);
    }
  }

  /**
   * result is the number of imported rows, or -1 on failure. Only a successful import redisplays
   * the grid.
   */
  @Override
  protected void finishImport(int result) {
    if (result != -1) {
      message(R.string.rows_imported, Integer.toString(result));
      display(false);
    } else {
      message(R.string.import_failure);
    }
  }

  /**
   * Redisplays on success so every cell is shown again under the new column type.
   */
  @Override
  protected void finishSetColumnType(boolean success) {
    if (success) {
      display(false);
    } else {
      message(R.string.database_error);
    }
  }

  /**
   * A null table means the related column could not be set, and the message names the table to
   * relate. Otherwise state is refreshed and the grid redisplayed.
   */
  @Override
  protected void finishSetRelatedColumn2(TableInfo table,
                                         String tableToRelate) {
    if (table == null) {
      message(tableToRelate, R.string.invalid_column_name);
    } else {
      updateState(table);
      display(false);
    }
  }

  /**
   * Once the form view type is stored, this opens FormActivity with the same database, table,
   * query and pass, plus the focused column and row if they are not -1. Calling finish() closes
   * this activity, so it does not stay beneath the form.
   */
  @Override
  protected void finishSetViewType(boolean stored,
                                   int oldPageSize,
                                   int newPageSize,
                                   int columnId,
                                   int rowId) {
    if (stored) {
      Intent intent = new Intent(TableActivity.this, FormActivity.class);
      intent.putExtra(ActivityAttribute.DATABASE_NAME.value(), databaseName);
      intent.putExtra(ActivityAttribute.TABLE_NAME.value(), tableName);
      intent.putExtra(ActivityAttribute.QUERY.value(), query);
      intent.putExtra(ActivityAttribute.PASS.value(), pass);
      // Converts the page number from the old page size to the new one with integer division. For
      // example, page 3 with sizes 20 and 10 becomes 3 * 20 / 10 = 6, and page 1 with sizes 10 and
      // 20 becomes 0.
      intent.putExtra(ActivityAttribute.PAGE.value(),
                      page * oldPageSize / newPageSize);
      if (columnId != -1) {
        intent.putExtra(ActivityAttribute.COLUMN_ID.value(), columnId);
      }
      if (rowId != -1) {
        intent.putExtra(ActivityAttribute.ROW_ID.value(), rowId);
      }
      startActivity(intent);
      finish();
    } else {
      message(R.string.database_error);
    }
  }

  /**
   * Builds the sort dialog: one row per sort level, each with a column spinner and a direction
   * spinner. Levels the table already has are pre-selected, and blank rows are added up to
   * DataSource.getMaxSort(). A table with no columns gets a message instead of the dialog.
   */
  @Override
  protected void finishSortRows1(final TableInfo table) {
    updateState(table);
    if (table.columns.isEmpty()) {
      message(tableName, R.string.no_columns);
      return;
    }
    LayoutInflater layoutInflater = getLayoutInflater();
    View sortRowsView = layoutInflater.inflate(R.layout.sort_rows, null);
    final TableLayout tableLayout =
      sortRowsView.findViewById(R.id.sort_table);
    final LinkedList<String> columns = new LinkedList<>();
    // Column names are listed, in alphabetical order, only when pass is null. With a pass set,
    // only None and Id can be chosen.
    if (pass == null) {
      for (ColumnInfo columnInfo : table.columns.values()) {
        columns.add(columnInfo.name);
      }
      Collections.sort(columns);
    }
    // After both addFirst calls, None is at index 0 and Id at index 1, ahead of the sorted names.
    columns.addFirst(getString(R.string.id));
    columns.addFirst(getString(R.string.none));
    ArrayAdapter<String> columnAdapter = new ArrayAdapter<>(this,
                                                            android.R.layout.simple_spinner_item,
                                                            columns);
    columnAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    final List<String> orders = Arrays.asList(getString(R.string.ascending),
                                              getString(R.string.descending));
    ArrayAdapter<String> orderAdapter = new ArrayAdapter<>(this,
                                                           android.R.layout.simple_spinner_item,
                                                           orders);
    orderAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    TableRow.LayoutParams layoutParams = new TableRow.LayoutParams();
    layoutParams.width = TableRow.LayoutParams.FILL_PARENT;
    layoutParams.height = TableRow.LayoutParams.WRAP_CONTENT;
    layoutParams.weight = 1f;
    setMargins(getResources().getDisplayMetrics(), layoutParams, 0, 10, 0, 0);
    // i counts the sort levels shown so far. With k existing levels, the second loop adds maxSort
    // - k blank rows. For example, maxSort 3 with one existing level adds two blank rows.
    int i = 1;
    for (int columnId : table.sort.keySet()) {
      SortDirection sortDirection = table.sort.get(columnId);
      // Skips entries without a direction, and (below) entries whose column no longer exists, so
      // those levels are not shown.
      if (sortDirection == null) {
        continue;
      }
      String order = (sortDirection == SortDirection.ASC ?
        getString(R.string.ascending) :
        getString(R.string.descending));
      String columnName;
      // Column id -1 stands for sorting by row id.
      if (columnId == -1) {
        columnName = getString(R.string.id);
      } else {
        ColumnInfo columnInfo = table.columns.get(columnId);
        if (columnInfo == null) {
          continue;
        }
        columnName = columnInfo.name;
      }
      Spinner spinner = new Spinner(this);
      spinner.setAdapter(columnAdapter);
      // If the name is not in the list, for example when pass hides the column names, the spinner
      // keeps position 0, which is None.
      int pos = columns.indexOf(columnName);
      if (pos != -1) {
        spinner.setSelection(pos);
      }
      Spinner spinner2 = new Spinner(this);
      spinner2.setAdapter(orderAdapter);
      pos = orders.indexOf(order);
      if (pos != -1) {
        spinner2.setSelection(pos);
      }
      TableRow tableRow = new TableRow(this);
      tableRow.addView(spinner, layoutParams);
      tableRow.addView(spinner2, layoutParams);
      tableLayout.addView(tableRow, layoutParams);
      i++;
    }
    int maxSort = DataSource.getMaxSort();
    for (; i <= maxSort; i++) {
      Spinner spinner = new Spinner(this);
      spinner.setAdapter(columnAdapter);
      Spinner spinner2 = new Spinner(this);
      spinner2.setAdapter(orderAdapter);
      TableRow tableRow = new TableRow(this);
      tableRow.addView(spinner, layoutParams);
      tableRow.addView(spinner2, layoutParams);
      tableLayout.addView(tableRow, layoutParams);
    }
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setView(sortRowsView);
    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        // LinkedHashMap keeps the order in which levels are read, and that order becomes the sort
        // priority passed to sortRows.
        Map<Integer, SortDirection> map = new LinkedHashMap<>();
        int rowCount = tableLayout.getChildCount();
        // Spinner rows are read from child index 2 of the sort table onward; earlier children are
        // not read.
        for (int rowNum = 2; rowNum < rowCount; rowNum++) {
          TableRow tableRow = (TableRow) tableLayout.getChildAt(rowNum);
          Spinner spinner = (Spinner) tableRow.getChildAt(0);
          Spinner spinner2 = (Spinner) tableRow.getChildAt(1);
          int pos = spinner.getSelectedItemPosition();
          int pos2 = spinner2.getSelectedItemPosition();
          String columnName = columns.get(pos);
          SortDirection sortDirection = (orders.get(pos2).equals(getString(R.string.ascending)) ?
            SortDirection.ASC :
            SortDirection.DESC);
          // None matches neither Id nor any column name, so a row left at None adds no level.
          if (columnName.equals(getString(R.string.id))) {
            // If the same column is chosen twice, the first row's direction wins and later
            // duplicates are ignored.
            if (!map.containsKey(-1)) {
              map.put(-1, sortDirection);
            }
          }
          for (ColumnInfo columnInfo : table.columns.values()) {
            if (columnInfo.name.equals(columnName)) {
              if (!map.containsKey(columnInfo.id)) {
                map.put(columnInfo.id, sortDirection);
              }
            }
          }
        }
        sortRows(map);
      }
    });
    builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
      }
    });
    showNoKeyboard(builder);
  }

  @Override
  protected ViewType getViewType() {
    return ViewType.TABLE;
  }

  /**
   * Opens a type picker pre-set to the column's current type, found by a case-insensitive match of
   * the enum name against type_values. If no entry matches, no dialog opens. On OK, the chosen
   * string is uppercased to a DataType, and a confirmation is asked before setColumnType runs.
   */
  @Override
  protected void handleChangeType(final TextView view,
                                  final ColumnInfo column) {
    LayoutInflater layoutInflater = getLayoutInflater();
    View columnTypeView = layoutInflater.inflate(R.layout.column_type1, null);
    final Spinner spinner =
      columnTypeView.findViewById(R.id.column_type_type);
    final String[] types = getResources().getStringArray(R.array.type_values);
    int pos = -1;
    for (int i = 0; i < types.length; i++) {
      if (types[i].equalsIgnoreCase(column.type.name())) {
        pos = i;
        break;
      }
    }
    if (pos == -1) {
      return;
    }
    spinner.setSelection(pos);
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setView(columnTypeView);
    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        int pos = spinner.getSelectedItemPosition();
        // With no selection, the first type in the array is used.
        if (pos == AdapterView.INVALID_POSITION) {
          pos = 0;
        }
        final DataType dataType = DataType.getValueOf(types[pos].toUpperCase(Locale.ENGLISH));
        confirm(R.string.confirm_change_column_type,
                column.name,
                new Runnable() {
                  @Override
                  public void run() {
                    setColumnType(view, column, dataType);
                  }
                });
      }
    });
    builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
      }
    });
    showNoKeyboard(builder);
  }

  /**
   * Null for both the query and the selection means every row is deleted, after confirmation.
   */
  @Override
  protected void handleDeleteAllRows() {
    confirm(R.string.confirm_deletion,
            getString(R.string.all_rows).toLowerCase(Locale.ENGLISH),
            new Runnable() {
              @Override
              public void run() {
                deleteRows(null, null);
              }
            });
  }

  /**
   * Deletes by column id after confirmation. The view argument is not used.
   */
  @Override
  protected void handleDeleteColumn(final TextView view,
                                    final ColumnInfo column) {
    confirm(R.string.confirm_deletion,
            getString(R.string.the_column).toLowerCase(Locale.ENGLISH),
            new Runnable() {
              @Override
              public void run() {
                deleteColumn(column.id);
              }
            });
  }

  @Override
  protected void handleDeleteRow(View view,
                                 final int clickedId) {
    // Deletes only the row whose id was clicked, and only after the user confirms.
    confirm(R.string.confirm_deletion,
            getString(R.string.the_row).toLowerCase(Locale.ENGLISH),
            new Runnable() {
              @Override
              public void run() {
                deleteRow(clickedId);
              }
            });
  }

  @Override
  protected void handleDeleteSearchResults() {
    // Passing the current query limits deletion to the search results.
    confirm(R.string.confirm_deletion,
            getString(R.string.the_rows).toLowerCase(Locale.ENGLISH),
            new Runnable() {
              @Override
              public void run() {
                deleteRows(query, null);
              }
            });
  }

  @Override
  protected void handleDeleteSelectedRows() {
    // Passing the selection with a null query limits deletion to the selected rows.
    confirm(R.string.confirm_deletion,
            getString(R.string.the_rows).toLowerCase(Locale.ENGLISH),
            new Runnable() {
              @Override
              public void run() {
                deleteRows(null, selected);
              }
            });
  }

  /**
   * Switches to the form view focused on the clicked column and row.
   */
  @Override
  protected void handleFormView(View view,
                                int clickedId,
                                ColumnInfo columnInfo) {
    setViewType(ViewType.FORM, columnInfo.id, clickedId);
  }

  /**
   * Asks for a name and a type. A name that is empty after trimming is rejected. A relationship
   * type goes through requestColumn so the related column can be chosen first, and every other
   * type is created directly.
   */
  @Override
  protected void handleNewColumn() {
    final View inputBox =
      getLayoutInflater().inflate(R.layout.column_props1, null);
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setView(inputBox);
    final Spinner typeSpinner =
      inputBox.findViewById(R.id.column_props_type);
    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        TextView nameTextView =
          inputBox.findViewById(R.id.column_props_name);
        CharSequence textSequence = nameTextView.getText();
        String columnName = (textSequence == null ? "" : textSequence.toString().trim());
        int pos = typeSpinner.getSelectedItemPosition();
        if (pos == AdapterView.INVALID_POSITION) {
          pos = 0;
        }
        // Spinner position and type_values share the same order, so the position indexes the
        // array. INVALID_POSITION falls back to the first type.
        DataType dataType =
          DataType.getValueOf(getResources().getStringArray(R.array.type_values)[pos].
            toUpperCase(Locale.ENGLISH));
        if (columnName.length() > 0) {
          if (dataType == DataType.RELATIONSHIP) {
            requestColumn(columnName);
          } else {
            createColumn(columnName, dataType);
          }
        } else {
          message(R.string.invalid_column_name);
        }
      }
    });
    builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
      }
    });
    show(builder);
  }

  /**
   * A header TextView inside headingView has a parent layout tagged with the matching body header
   * TextView (see finishDisplay2). In that case the rename works on the body view. An untagged
   * parent means the view itself is used.
   */
  @Override
  protected void handleRename(TextView view,
                              final ColumnInfo column) {
    Object tag = ((LinearLayout) view.getParent()).getTag();
    final TextView textView = (tag != null ? (TextView) tag : view);
    LayoutInflater layoutInflater = getLayoutInflater();
    View columnNameView = layoutInflater.inflate(R.layout.heading1, null);
    final EditText editText =
      columnNameView.findViewById(R.id.heading_column_name);
    final CharSequence oldColumnName = textView.getText();
    editText.setText(oldColumnName);
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setView(columnNameView);
    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        CharSequence textSequence = editText.getText();
        String columnName = (textSequence == null ? "" : textSequence.toString().trim());
        if (columnName.length() > 0) {
          // An unchanged or empty name does not call renameColumn; an empty name shows an error.
          if (!oldColumnName.equals(columnName)) {
            renameColumn(textView, column, columnName);
          }
        } else {
          message(R.string.invalid_column_name);
        }
      }
    });
    builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
      }
    });
    show(builder);
  }

  /**
   * No action: this activity is already the table view, as getViewType reports.
   */
  @Override
  protected void handleTableView(View view,
                                 int clickedId,
                                 ColumnInfo columnInfo) {
  }

  /**
   * The view toggle opens the form without a focused column or row, which -1 marks.
   */
  @Override
  protected void handleView() {
    setViewType(ViewType.FORM, -1, -1);
  }

  /**
   * Gives every value cell in the row the row3 highlight and leaves the id cell alone. The row3
   * drawable is the same one addValueText and addValueImage use for selected rows, and it takes
   * priority over the current-row and stripe drawables.
   */
  @Override
  protected void select(View view,
                        int clickedId) {
    TableRow tableRow = findRow(view);
    if (tableRow == null) {
      return;
    }
    int columnCount = tableRow.getChildCount();
    int from = (settings.showRowIds ? 1 : 0);
    for (int columnNum = from; columnNum < columnCount; columnNum++) {
      View cellView = tableRow.getChildAt(columnNum);
      if (cellView instanceof LinearLayout) {
        cellView.setBackgroundResource(
          (settings.isDark() ? R.drawable.dark_row3 :
            R.drawable.light_row3));
      }
    }
  }

  @Override
  protected void setContent() {
    // freezeHeader chooses between the two data layouts. Both are attached under the data_root id.
    if (settings.freezeHeader) {
      setContentView(R.layout.data2, R.id.data_root);
    } else {
      setContentView(R.layout.data1, R.id.data_root);
    }
  }

  /**
   * Calls the visitor on the first TextView of each header cell in row 0, in order, including the
   * id header when shown. It stops and returns true at the first visit that returns true. It
   * returns false if the grid is empty or no visit returns true.
   */
  @Override
  protected boolean visitColumns(ColumnVisitor columnVisitor) {
    if (rowsView.getChildCount() == 0) {
      return false;
    }
    TableRow tableRow = (TableRow) rowsView.getChildAt(0);
    int columnCount = tableRow.getChildCount();
    for (int columnNum = 0; columnNum < columnCount; columnNum++) {
      View cellView = tableRow.getChildAt(columnNum);
      if (cellView instanceof LinearLayout) {
        LinearLayout linearLayout = (LinearLayout) cellView;
        if (linearLayout.getChildCount() == 0) {
          continue;
        }
        TextView textView = (TextView) linearLayout.getChildAt(0);
        if (columnVisitor.visit(textView)) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Builds one header cell: a clickable LinearLayout registered for the context menu, holding a
   * TextView with the column name and its ColumnInfo. The returned TextView is what finishDisplay2
   * pairs and sizes.
   */
  private TextView addColumnText(DisplayMetrics displayMetrics,
                                 TableRow currentRow,
                                 ColumnInfo columnInfoToAdd) {
    LinearLayout linearLayout = new LinearLayout(this);
    linearLayout.setClickable(true);
    linearLayout.setBackgroundResource(R.drawable.heading);
    registerForContextMenu(linearLayout);
    linearLayout.setOnClickListener(clickListener);
    TextView textView = new TextView(this);
    textView.setTextSize(settings.textSize);
    textView.setTypeface(Typeface.defaultFromStyle(settings.textStyle));
    textView.setTextColor(getColorValue(R.color.white));
    textView.setText(columnInfoToAdd.name);
    textView.setMinimumHeight(settings.textSize + 2);
    setColumnInfo(textView, columnInfoToAdd);
    // For a relationship, the related column's type decides alignment, so headers line up with
    // their values: booleans and images are centered, and integers and reals are right-aligned.
    DataType joinedType = (columnInfoToAdd.type == DataType.RELATIONSHIP ?
      columnInfoToAdd.relType :
      columnInfoToAdd.type);
    if (joinedType == DataType.BOOLEAN) {
      textView.setGravity(Gravity.CENTER_HORIZONTAL);
    } else if (joinedType == DataType.INTEGER) {
      textView.setGravity(Gravity.RIGHT);
    } else if (joinedType == DataType.REAL) {
      textView.setGravity(Gravity.RIGHT);
    } else if (joinedType == DataType.IMAGE) {
      textView.setGravity(Gravity.CENTER_HORIZONTAL);
    }
    TableRow.LayoutParams layoutParams = new TableRow.LayoutParams();
    setMargins(displayMetrics, layoutParams, 10, 5, 10, 5);
    linearLayout.addView(textView, layoutParams);
    layoutParams = new TableRow.LayoutParams();
    // Only the column at pos 1 gets a left margin. Every cell gets a right margin of 1, so
    // adjacent cells are separated by one gap instead of two. Header cells also get a top margin
    // of 1, and value cells get 0.
    setMargins(displayMetrics, layoutParams,
               (columnInfoToAdd.pos == 1 ? 1 : 0), 1, 1, 1);
    layoutParams.width = TableRow.LayoutParams.FILL_PARENT;
    layoutParams.height = TableRow.LayoutParams.FILL_PARENT;
    currentRow.addView(linearLayout, layoutParams);
    return textView;
  }

  /**
   * Builds the id cell at the start of a row. clickedId -1 means the header cell, which shows the
   * Id label, and any other value is shown as the row number. This cell gets no column or row
   * info, no click listener and no context menu.
   */
  private TextView addIdText(DisplayMetrics displayMetrics,
                             TableRow currentRow,
                             int clickedId) {
    LinearLayout linearLayout = new LinearLayout(this);
    linearLayout.setClickable(true);
    linearLayout.setBackgroundColor(getColorValue(R.color.medium_gray));
    TextView textView = new TextView(this);
    textView.setTextSize(settings.textSize);
    textView.setTypeface(Typeface.defaultFromStyle(settings.textStyle));
    textView.setTextColor(getColorValue(R.color.white));
    if (clickedId == -1) {
      textView.setText(R.string.id);
    } else {
      textView.setText(Integer.toString(clickedId));
    }
    textView.setMinimumHeight(settings.textSize + 2);
    textView.setGravity(Gravity.RIGHT);
    TableRow.LayoutParams layoutParams = new TableRow.LayoutParams();
    setMargins(displayMetrics, layoutParams, 10, 5, 10, 5);
    linearLayout.addView(textView, layoutParams);
    layoutParams = new TableRow.LayoutParams();
    // The header id cell gets a top margin of 1 and data id cells get 0, matching the header and
    // value cells next to them.
    if (clickedId == -1) {
      setMargins(displayMetrics, layoutParams, 1, 1, 0, 1);
    } else {
      setMargins(displayMetrics, layoutParams, 1, 0, 0, 1);
    }
    layoutParams.width = TableRow.LayoutParams.FILL_PARENT;
    layoutParams.height = TableRow.LayoutParams.FILL_PARENT;
    currentRow.addView(linearLayout, layoutParams);
    return textView;
  }

  /**
   * Adds a smaller, gray line with the related row's id under a cell's value. The size is two
   * thirds of settings.textSize with integer division; for example, 16 gives 10.
   */
  private void addRelatedRowIdText(DisplayMetrics displayMetrics,
                                   LinearLayout outerLayout,
                                   int relatedRowId) {
    TextView textView = new TextView(this);
    int relatedTextSize = settings.textSize * 2 / 3;
    textView.setTextSize(relatedTextSize);
    textView.setTypeface(Typeface.defaultFromStyle(settings.textStyle));
    textView.setTextColor(getColorValue(settings.isDark() ?
      R.color.light_gray :
      R.color.dark_gray));
    textView.setText(Integer.toString(relatedRowId));
    textView.setGravity(Gravity.RIGHT);
    TableRow.LayoutParams layoutParams = new TableRow.LayoutParams();
    setMargins(displayMetrics, layoutParams, 10, 0, 10, 5);
    outerLayout.addView(textView, layoutParams);
  }

  /**
   * Builds one image cell. It records the cell in foundView when it matches columnId and rowId,
   * and picks a background in priority order: selected (row3), current row (row4), then the stripe
   * given by alternate. It then attaches a scaled image tagged with the column and row id, plus an
   * optional related row id line.
   */
  private void addValueImage(DisplayMetrics displayMetrics,
                             TableRow currentRow,
                             byte[] imageBytes,
                             ColumnInfo columnInfoToAdd,
                             int alternateRowId,
                             int relatedRowId,
                             boolean alternate,
                             FoundView foundView) {
    LinearLayout outerLayout = new LinearLayout(this);
    // This match is how finishDisplay2 learns which cell to scroll to when checkFound is set.
    if (columnInfoToAdd.id == columnId && alternateRowId == rowId) {
      foundView.row = currentRow;
      foundView.cell = outerLayout;
    }
    outerLayout.setOrientation(LinearLayout.VERTICAL);
    outerLayout.setClickable(true);
    if (selected != null && selected.contains(alternateRowId)) {
      outerLayout.setBackgroundResource(settings.isDark() ?
        R.drawable.dark_row3 :
        R.drawable.light_row3);
    } else if (alternateRowId == rowId) {
      outerLayout.setBackgroundResource(settings.isDark() ?
        R.drawable.dark_row4 :
        R.drawable.light_row4);
    } else if (alternate) {
      outerLayout.setBackgroundResource(settings.isDark() ?
        R.drawable.dark_row2 :
        R.drawable.light_row2);
    } else {
      outerLayout.setBackgroundResource(settings.isDark() ?
        R.drawable.dark_row1 :
        R.drawable.light_row1);
    }
    registerForContextMenu(outerLayout);
    outerLayout.setOnClickListener(clickListener);
    ImageView imageView = new ImageView(this);
    imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
    setImage(imageView, ImageUtil.createScaledImage(imageBytes));
    setRowInfo(imageView, columnInfoToAdd, alternateRowId);
    TableRow.LayoutParams layoutParams = new TableRow.LayoutParams();
    setMargins(displayMetrics, layoutParams, 10, 10, 10, 10);
    outerLayout.addView(imageView, layoutParams);
    // Image cells can show the related row id, but never a weekday line.
    if (settings.showRelatedRowIds) {
      if (relatedRowId != -1) {
        addRelatedRowIdText(displayMetrics, outerLayout, relatedRowId);
      }
    }
    layoutParams = new TableRow.LayoutParams();
    setMargins(displayMetrics, layoutParams,
               (columnInfoToAdd.pos == 1 ? 1 : 0), 0, 1, 1);
    layoutParams.width = TableRow.LayoutParams.FILL_PARENT;
    layoutParams.height = TableRow.LayoutParams.FILL_PARENT;
    currentRow.addView(outerLayout, layoutParams);
  }

  /**
   * Builds one text cell with the same found tracking and background priority as addValueImage.
   * The value text is aligned by type and tagged with the column and row id, followed by optional
   * weekday and related row id lines. displayFooterText later rebuilds those extra lines after the
   * first child.
   */
  private void addValueText(DisplayMetrics displayMetrics,
                            TableRow currentRow,
                            String value,
                            ColumnInfo columnInfoToAdd,
                            int alternateRowId,
                            int relatedRowId,
                            boolean alternate,
                            FoundView foundView) {
    LinearLayout linearLayout = new LinearLayout(this);
    if (columnInfoToAdd.id == columnId && alternateRowId == rowId) {
      foundView.row = currentRow;
      foundView.cell = linearLayout;
    }
    linearLayout.setOrientation(LinearLayout.VERTICAL);
    linearLayout.setClickable(true);
    if (selected != null && selected.contains(alternateRowId)) {
      linearLayout.setBackgroundResource(settings.isDark() ?
        R.drawable.dark_row3 :
        R.drawable.light_row3);
    } else if (alternateRowId == rowId) {
      linearLayout.setBackgroundResource(settings.isDark() ?
        R.drawable.dark_row4 :
        R.drawable.light_row4);
    } else if (alternate) {
      linearLayout.setBackgroundResource(settings.isDark() ?
        R.drawable.dark_row2 :
        R.drawable.light_row2);
    } else {
      linearLayout.setBackgroundResource(settings.isDark() ?
        R.drawable.dark_row1 :
        R.drawable.light_row1);
    }
    registerForContextMenu(linearLayout);
    linearLayout.setOnClickListener(clickListener);
    TextView textView = new TextView(this);
    textView.setTextSize(settings.textSize);
    textView.setTypeface(Typeface.defaultFromStyle(settings.textStyle));
    textView.setTextColor(getColorValue(settings.isDark() ?
      R.color.white :
      R.color.black));
    textView.setText(value);
    textView.setMinimumHeight(settings.textSize + 2);
    setRowInfo(textView, columnInfoToAdd, alternateRowId);
    DataType joinedType = (columnInfoToAdd.type == DataType.RELATIONSHIP ?
      columnInfoToAdd.relType :
      columnInfoToAdd.type);
    if (joinedType == DataType.BOOLEAN) {
      textView.setGravity(Gravity.CENTER_HORIZONTAL);
    } else if (joinedType == DataType.INTEGER) {
      textView.setGravity(Gravity.RIGHT);
    } else if (joinedType == DataType.REAL) {
      textView.setGravity(Gravity.RIGHT);
    }
    TableRow.LayoutParams layoutParams = new TableRow.LayoutParams();
    setMargins(displayMetrics, layoutParams, 10, 5, 10, 5);
    linearLayout.addView(textView, layoutParams);
    // The weekday line is added only for DATE and DATE_TIME columns themselves. A relationship
    // whose related type is a date does not get one.
    if (settings.showWeekDay &&
        (columnInfoToAdd.type == DataType.DATE ||
          columnInfoToAdd.type == DataType.DATE_TIME)) {
      addWeekDayText(displayMetrics, linearLayout, value);
    }
    if (settings.showRelatedRowIds) {
      if (relatedRowId != -1) {
        addRelatedRowIdText(displayMetrics, linearLayout, relatedRowId);
      }
    }
    layoutParams = new TableRow.LayoutParams();
    setMargins(displayMetrics, layoutParams,
               (columnInfoToAdd.pos == 1 ? 1 : 0), 0, 1, 1);
    layoutParams.width = TableRow.LayoutParams.FILL_PARENT;
    layoutParams.height = TableRow.LayoutParams.FILL_PARENT;
    currentRow.addView(linearLayout, layoutParams);
  }

  /**
   * Adds the weekday for dateText under a cell's value. If the helper returns null or an empty
   * string, nothing is added. The size is four fifths of settings.textSize with integer division;
   * for example, 15 gives 12.
   */
  private void addWeekDayText(DisplayMetrics displayMetrics,
                              LinearLayout linearLayout,
                              String dateText) {
    String weekDay = getDateTimeHelper().getWeekDay(dateText);
    if (weekDay == null || weekDay.length() == 0) {
      return;
    }
    TextView textView = new TextView(this);
    int weekDayTextSize = settings.textSize * 4 / 5;
    textView.setTextSize(weekDayTextSize);
    textView.setTypeface(Typeface.defaultFromStyle(settings.textStyle));
    textView.setTextColor(getColorValue(settings.isDark() ?
      R.color.light_gray :
      R.color.dark_gray));
    textView.setText(weekDay);
    TableRow.LayoutParams layoutParams = new TableRow.LayoutParams();
    setMargins(displayMetrics, layoutParams, 10, 0, 10, 5);
    linearLayout.addView(textView, layoutParams);
  }
}
