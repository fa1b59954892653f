/*
 * Shows the rows of a related table so the user can pick the row a link should point to, and
 * returns that choice to the launching activity. The launching intent gives the database, the
 * related table, the column whose cells can be picked and the row already linked. display starts a
 * DisplayTask: its run loads a cursor of the table's rows, and its finish hands the cursor to
 * finishDisplay. finishDisplay rebuilds the header row, an optional frozen heading copy and one
 * page of data rows. Tapping a cell in the picked column either cancels or finishes with a result
 * built by changeLink; tapping a header cell opens a column search.
 */
package com.allefen.portodb.activity;

import android.content.Intent;
import android.database.Cursor;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MenuItem.OnMenuItemClickListener;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableRow;
import android.widget.TextView;

import com.allefen.lib.util.ImageUtil;
import com.allefen.portodb.PortoDbApplication;
import com.allefen.portodb.R;
import com.allefen.portodb.db.BaseColumnInfo;
import com.allefen.portodb.db.BaseTableInfo;
import com.allefen.portodb.db.ColumnInfo;
import com.allefen.portodb.db.DataSource;
import com.allefen.portodb.db.DataType;
import com.allefen.portodb.db.TableInfo;
import com.allefen.portodb.util.Task;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Map.Entry;

/**
 * 
 * Activity that displays table data for selecting a related row.
 *
 */
public class DataSelectionActivity
	extends BaseDataActivity
{
	/**
	 * Handles an item of the header cell context menu for the view it was built with; only the
	 * search action is handled, and any other action value throws IllegalStateException.
	 */
	protected class ContextMenuListener
		implements OnMenuItemClickListener
	{
		private final View view;
		private final int action;
		
		public ContextMenuListener(final View view, final int action)
		{
			this.view = view;
			this.action = action;
		}
		
		@Override
		public boolean onMenuItemClick(final MenuItem item)
		{
			// Views with no column info attached, or a null view, make the click a no-op.
			final ColumnInfo columnInfo = view == null ? null : getColumnInfo(view);
			if (columnInfo == null)
				return false;
			
			// Non-text views are passed on as null, so handleSearch gets no column text for them.
			final TextView column = view instanceof TextView ? (TextView)view : null;
			
			if (action == R.string.search)
				handleSearch(column);
			else
				throw new IllegalStateException();
			
			// Returns false whether or not the search ran, so the click is never reported as
			// consumed here.
			return false;
		}
	}
	
	/**
	 * Loads the cursor for one display pass: run opens the data source and reads the table, and
	 * finish passes the table, cursor, data source and initial flag back to finishDisplay on the
	 * owning activity.
	 */
	private static class DisplayTask
		extends Task<Cursor, DataSelectionActivity>
	{
		private final String databaseName;
		private final String tableName;
		private final String query;
		/**
		 * True only for the first display, when run also upgrades the table and start looks for
		 * the linked row's page.
		 */
		private final boolean initial;
		
		/**
		 * Filled in by run and read by finish, so finish must come after run.
		 */
		private TableInfo table = null;
		private DataSource dataSource = null;
		
		public DisplayTask(
			final PortoDbApplication app,
			final DataSelectionActivity activity,
			final String databaseName,
			final String tableName,
			final String query,
			final boolean initial)
		{
			super(app, activity);
			this.databaseName = databaseName;
			this.tableName = tableName;
			this.query = query;
			this.initial = initial;
		}
		
		@Override
		public void finish(final Cursor cursor)
		{
			final DataSelectionActivity dataSelectionActivity = getActivity();
			dataSelectionActivity.finishDisplay(table, cursor, dataSource, initial);
		}
		
		@Override
		public Cursor run()
		{
			dataSource = getDataSource(databaseName);
			table = dataSource.getTable(tableName, null);
			// A failed upgrade on the first display yields no cursor, so finishDisplay shows only
			// the header.
			if (initial && !dataSource.upgradeTable(table, null))
				return null;
			
			try
			{
				// The final true and the query come from the activity's search state, and all of
				// the table's columns are requested in map order, which finishDisplay relies on
				// when it reads cursor indexes.
				final Cursor data = dataSource.getTableData(tableName, table.columns.values(), query, null, true);
				if (data != null)
				{
					// An empty result is closed here and reported as null, so finishDisplay draws
					// headers without rows or paging.
					if (data.getCount() == 0)
					{
						data.close();
						return null;
					}
					return data;
				}
			}
			catch (SQLException e)
			{
				// SQL errors are logged and turned into a null cursor instead of reaching finish
				// as an exception.
				logException(e);
			}
			
			return null;
		}
	}
	
	/**
	 * Name of the related table being browsed; display does nothing while it or databaseName is
	 * null.
	 */
	protected String tableName = null;
	/**
	 * Id of the only column whose cells can be tapped to choose a row; -1 when the intent gives
	 * none, so no cell is selectable.
	 */
	protected int columnId = -1;
	/**
	 * Id of the row currently linked; its selectable cell is highlighted, and tapping it again
	 * cancels instead of relinking. -1 means no current link.
	 */
	protected int rowId = -1;
	
	/**
	 * Shared by header cells and selectable data cells; the first child of the tapped cell carries
	 * the row and column info.
	 */
	private final OnClickListener clickListener = new OnClickListener()
	{
		@Override
		public void onClick(final View view)
		{
			final LinearLayout cell = (LinearLayout)view;
			final View child = cell.getChildAt(0);
			
			// Header cells only get column info through setColumnInfo, never row info, and a row
			// id of 0 is handled as a header tap that searches on that column.
			final int rowId = getRowId(child);
			if (rowId == 0)
			{
				handleSearch((TextView)child);
			}
			else if (DataSelectionActivity.this.rowId == rowId)
			{
				// Picking the row that is already linked changes nothing, so the activity ends as
				// cancelled with no result data.
				setResult(RESULT_CANCELED);
				finish();
			}
			else
			{
				// When confirmation is on, the link changes only if the user accepts; otherwise
				// the result is sent at once.
				if (settings.confirmRelationshipChange)
					confirm(R.string.confirm_link, new Runnable()
					{
						@Override
						public void run()
						{
							changeLink(child, rowId);
						}
					});
				else
					changeLink(child, rowId);
			}
		}
	};
	
	/**
	 * Kept so onOptionsItemSelected can tell the settings item apart from items added by the base
	 * class.
	 */
	private MenuItem settingsMenuItem = null;
	
	/**
	 * Settings are re-read after the settings screen returns OK, and after any request that comes
	 * back cancelled; the table is redrawn only when readSettings returns true.
	 */
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		if (resultCode == RESULT_OK)
		{
			if (requestCode == R.id.settings_request)
			{
				if (settings.readSettings())
					refresh();
			}
		}
		else if (resultCode == RESULT_CANCELED)
		{
			if (settings.readSettings())
				refresh();
		}
	}

	/**
	 * Only header cells are registered for a context menu, and only a header cell (row id 0) with
	 * column info gets the search item, titled with the column name.
	 */
	@Override
	public void onCreateContextMenu(
		final ContextMenu menu,
		final View view,
		final ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, view, menuInfo);
		// Guards the casts below: the menu is built only for a LinearLayout cell that has at least
		// one child.
		if (!(view instanceof LinearLayout))
			return;
		
		final LinearLayout cell = (LinearLayout)view;
		if (cell.getChildCount() == 0)
			return;
		
		final View child = cell.getChildAt(0);
		final int rowId = DataSelectionActivity.this.getRowId(child);
		final ColumnInfo columnInfo = getColumnInfo(child);
		if (columnInfo == null)
			return;
		
		if (rowId == 0)
		{
			setMenuHeaderTitle(menu, columnInfo.name);
			menu.add(R.string.search).setOnMenuItemClickListener(new ContextMenuListener(child, R.string.search));
		}
	}
	
	/**
	 * Adds the settings item after the base class's items and returns true so the menu is shown.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		
		settingsMenuItem = menu.add(R.string.settings);

		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		// The base class sees every item first; this method still returns false whether or not the
		// item was the settings entry.
		super.onOptionsItemSelected(item);
		
		if (item.equals(settingsMenuItem))
		{
			handleSettings();
		}
		
		return false;
	}
	
	@Override
	protected void display(final boolean initial)
	{
		// Without both names from the intent there is nothing to load, so no task is started and
		// the view stays as it was.
		if (databaseName == null || tableName == null)
			return;
		
		new DisplayTask(getApp(), this, databaseName, tableName, query, initial).execute();
	}
	
	/**
	 * Maps a view inside a data cell to the header TextView at the same index in the first row of
	 * rowsView, which finishDisplay always fills with the header row. Returns null when there are
	 * no rows yet, the view is not inside a LinearLayout cell, no row is found or the index has no
	 * header cell.
	 */
	@Override
	protected TextView findColumn(final View column)
	{
		if (rowsView.getChildCount() == 0)
			return null;
		
        final ViewParent parent = column.getParent();
        final LinearLayout childCell = parent instanceof LinearLayout ? (LinearLayout)parent : null;
        if (childCell == null)
        	return null;
        
        final TableRow childRow = findRow(column);
        if (childRow == null)
        	return null;
        
        // Cell index within the row equals the header index because each row gets the same
        // id-column and column order as the header.
        final int index = childRow.indexOfChild(childCell);
        if (index == -1)
        	return null;
        
        final TableRow headerRow = (TableRow)rowsView.getChildAt(0);
        
        final LinearLayout headerCell = (LinearLayout)headerRow.getChildAt(index);
        if (headerCell == null)
        	return null;
        
        return headerCell.getChildCount() > 0 ? (TextView)headerCell.getChildAt(0) : null;
	}
	
	/**
	 * Returns the database name and related table name from the intent, in that order.
	 */
	@Override
	protected String[] getIds()
	{
		final Intent intent = getIntent();
		return new String[]
		{
			intent.getStringExtra(ActivityAttribute.DATABASE_NAME.value()),
			intent.getStringExtra(ActivityAttribute.RELATED_TABLE_NAME.value())
		};
	}
	
	/**
	 * The window title is the related table's name.
	 */
	@Override
	protected String getTitleText()
	{
		return tableName;
	}
	
	/**
	 * Copies the four launch values from the intent after the base class is set up; missing ids
	 * fall back to -1, meaning no selectable column or no current link.
	 */
	@Override
	protected void initialize()
	{
		super.initialize();
		
		final Intent intent = getIntent();
		databaseName = intent.getStringExtra(ActivityAttribute.DATABASE_NAME.value());
		tableName = intent.getStringExtra(ActivityAttribute.RELATED_TABLE_NAME.value());
		columnId = intent.getIntExtra(ActivityAttribute.RELATED_COLUMN_ID.value(), -1);
		rowId = intent.getIntExtra(ActivityAttribute.RELATED_ROW_ID.value(), -1);
	}
	
	/**
	 * Null and search intents go straight to the base class, so a search keeps the current column
	 * and linked row. Any other new intent clears both ids before the base class handles it.
	 */
	@Override
	protected void onNewIntent(final Intent intent)
	{
		if (intent == null)
		{
			super.onNewIntent(intent);
			return;
		}
		
		if (Intent.ACTION_SEARCH.equals(intent.getAction()))
		{
			super.onNewIntent(intent);
			return;
		}
		
		columnId = -1;
		rowId = -1;
		
		super.onNewIntent(intent);
	}
	
	/**
	 * The frozen-header setting chooses between the two data layouts, both rooted at the same view
	 * id.
	 */
	@Override
	protected void setContent()
	{
		if (settings.freezeHeader)
		{
			setContentView(R.layout.data2, R.id.data_root);
		}
		else
		{
			setContentView(R.layout.data1, R.id.data_root);
		}
	}
	
	/**
	 * Settles the page to show, updates the paging controls and moves the cursor to the first row
	 * of that page. page and max are base class fields; the clamp below uses max from the previous
	 * display, and max is then recomputed from the new row count.
	 */
	protected void start(
		final BaseTableInfo tableInfo,
		final Cursor data,
		final boolean initial)
	{
		final int size = data.getCount();
		if (page < 0)
			page = 0;
		
		if (page > max)
			page = max;
		
		if (initial)
		{
			// On the first display with a linked row, the cursor is scanned from the start of the
			// current page until the row with that id (column 0) is found, and page jumps forward
			// to the page holding it.
			if (rowId != -1)
			{
				if (data.moveToPosition(page * tableInfo.page))
				{
					for (int i = 0; !data.isAfterLast(); i++)
					{
						if (data.getInt(0) == rowId)
						{
							// Example: page 0, page size 20, linked row found at offset i = 45
							// gives 45 / 20 = 2, so page becomes 2 (the third page).
							page += (i / tableInfo.page);
							break;
						}
						data.moveToNext();
					}
				}
			}
		}
		
		// Index of the last page. Example: 45 rows with page size 20 gives (45 - 1) / 20 = 2, that
		// is pages 0, 1 and 2; one row gives 0.
		max = (size - 1) / tableInfo.page;
		
		// Paging controls appear only when the rows do not fit on one page; otherwise they stay
		// hidden as finishDisplay left them.
		if (size > tableInfo.page)
		{
			pagingView.setVisibility(View.VISIBLE);
			
			progressBar.setMax(max);
			progressBar.setProgress(page);
			
			// On the first page, first and previous are hidden and disabled; on the last page,
			// next and last are hidden and disabled. With a single page beyond the limit this can
			// hide all four.
			if (page == 0)
			{
				firstButton.setVisibility(View.INVISIBLE);
				prevButton.setVisibility(View.INVISIBLE);
				
				firstButton.setEnabled(false);
				prevButton.setEnabled(false);
			}
			else
			{
				firstButton.setVisibility(View.VISIBLE);
				prevButton.setVisibility(View.VISIBLE);
				
				firstButton.setEnabled(true);
				prevButton.setEnabled(true);
			}
			
			if (page == max)
			{
				nextButton.setVisibility(View.INVISIBLE);
				lastButton.setVisibility(View.INVISIBLE);
				
				nextButton.setEnabled(false);
				lastButton.setEnabled(false);
			}
			else
			{
				nextButton.setVisibility(View.VISIBLE);
				lastButton.setVisibility(View.VISIBLE);
				
				nextButton.setEnabled(true);
				lastButton.setEnabled(true);
			}
			
			// The goto button shows the page number counted from 1.
			gotoButton.setText(Integer.toString(page + 1));
		}
		
		// The row loop in finishDisplay starts from this position, so this move must come last.
		data.moveToPosition(page * tableInfo.page);
	}
	
	/**
	 * Passes each header cell's TextView to the visitor, left to right, and returns true as soon
	 * as the visitor does; false if no rows exist or none matched.
	 */
	@Override
	protected boolean visitColumns(final ColumnVisitor visitor)
	{
		if (rowsView.getChildCount() == 0)
			return false;
		
		final TableRow headerRow = (TableRow)rowsView.getChildAt(0);
		
		final int colCount = headerRow.getChildCount();
		for  (int i = 0; i < colCount; i++)
		{
			final View view = headerRow.getChildAt(i);
			if (!(view instanceof LinearLayout))
				continue;
			
			final LinearLayout cell = (LinearLayout)view;
			if (cell.getChildCount() == 0)
				continue;
			
			if (visitor.visit((TextView)cell.getChildAt(0)))
				return true;
		}
		
		return false;
	}
	
	/**
	 * Builds one header cell and returns its TextView. The cell is clickable, opens the context
	 * menu and carries the column info, and the picked column's name is drawn in white, the rest
	 * in light gray.
	 */
	private TextView addColumnText(
		final DisplayMetrics outMetrics,
		final TableRow row,
		final ColumnInfo columnInfo)
	{
		final LinearLayout cell = new LinearLayout(this);
		cell.setClickable(true);
		cell.setBackgroundResource(R.drawable.heading);
		registerForContextMenu(cell);
		cell.setOnClickListener(clickListener);
		
		final TextView columnText = new TextView(this);
		columnText.setTextSize(settings.textSize);
		columnText.setTypeface(Typeface.defaultFromStyle(settings.textStyle));
		if (columnInfo.id == columnId)
			columnText.setTextColor(getColorValue(R.color.white));
		else
			columnText.setTextColor(getColorValue(R.color.light_gray));
		columnText.setText(columnInfo.name);
		columnText.setMinimumHeight(settings.textSize + 2);
		
		setColumnInfo(columnText, columnInfo);
		
		// A relationship column is aligned by the type of the value it shows: booleans and images
		// centered, numbers right-aligned, other types left at the default.
		final DataType effectiveType = columnInfo.type == DataType.RELATIONSHIP ? columnInfo.relType : columnInfo.type;
		if (effectiveType == DataType.BOOLEAN)
			columnText.setGravity(Gravity.CENTER_HORIZONTAL);
		else if (effectiveType == DataType.INTEGER)
			columnText.setGravity(Gravity.RIGHT);
		else if (effectiveType == DataType.REAL)
			columnText.setGravity(Gravity.RIGHT);
		else if (effectiveType == DataType.IMAGE)
			columnText.setGravity(Gravity.CENTER_HORIZONTAL);
		
		final TableRow.LayoutParams textLayoutParams = new TableRow.LayoutParams();
		setMargins(outMetrics, textLayoutParams, 10, 5, 10, 5);
		cell.addView(columnText, textLayoutParams);
		
		final TableRow.LayoutParams layoutParams = new TableRow.LayoutParams();
		// Only the column at position 1 gets a left margin, so adjacent cells do not double their
		// border gap.
		setMargins(outMetrics, layoutParams, columnInfo.pos == 1 ? 1 : 0, 1, 1, 1);
		layoutParams.width = LayoutParams.FILL_PARENT;
		layoutParams.height = LayoutParams.FILL_PARENT;
		row.addView(cell, layoutParams);
		
		return columnText;
	}
	
	/**
	 * Builds a row id cell and returns its TextView; id -1 makes the header label instead of a
	 * number.
	 */
	private TextView addIdText(
		final DisplayMetrics outMetrics,
		final TableRow row,
		final int id)
	{
		final LinearLayout cell = new LinearLayout(this);
		cell.setBackgroundColor(getColorValue(R.color.medium_gray));

		final TextView idText = new TextView(this);
		idText.setTextSize(settings.textSize);
		idText.setTypeface(Typeface.defaultFromStyle(settings.textStyle));
		idText.setTextColor(getColorValue(R.color.white));
		if (id == -1)
			idText.setText(R.string.id);
		else
			idText.setText(Integer.toString(id));
		idText.setMinimumHeight(settings.textSize + 2);
		idText.setGravity(Gravity.RIGHT);
		
		final TableRow.LayoutParams textLayoutParams = new TableRow.LayoutParams();
		setMargins(outMetrics, textLayoutParams, 10, 5, 10, 5);
		cell.addView(idText, textLayoutParams);

		final TableRow.LayoutParams layoutParams = new TableRow.LayoutParams();
		// The header id cell gets a top margin of 1, while data id cells get none, matching the
		// data cells beside them.
		if (id == -1)
			setMargins(outMetrics, layoutParams, 1, 1, 0, 1);
		else
			setMargins(outMetrics, layoutParams, 1, 0, 0, 1);
		layoutParams.width = LayoutParams.FILL_PARENT;
		layoutParams.height = LayoutParams.FILL_PARENT;
		row.addView(cell, layoutParams);
		
		return idText;
	}
	
	/**
	 * Adds the related row's id under a cell's value in smaller text, two thirds of the text size
	 * with integer division: 18 gives 12, 16 gives 10.
	 */
	private void addRelatedRowIdText(
		final DisplayMetrics outMetrics,
		final LinearLayout cell,
		final int relatedRowId)
	{
		final TextView relatedIdText = new TextView(this);
		relatedIdText.setTextSize(settings.textSize * 2 / 3);
		relatedIdText.setTypeface(Typeface.defaultFromStyle(settings.textStyle));
		relatedIdText.setTextColor(getColorValue(settings.isDark() ? R.color.light_gray : R.color.dark_gray));
		relatedIdText.setText(Integer.toString(relatedRowId));
		relatedIdText.setGravity(Gravity.RIGHT);
		
		final TableRow.LayoutParams textLayoutParams = new TableRow.LayoutParams();
		setMargins(outMetrics, textLayoutParams, 5, 0, 5, 5);
		cell.addView(relatedIdText, textLayoutParams);
	}
	
	/**
	 * Builds one image cell; the same rules as addValueText decide which cells are clickable and
	 * which one is highlighted and recorded in found.
	 */
	private void addValueImage(
		final DisplayMetrics outMetrics,
		final TableRow row,
		final byte[] image,
		final ColumnInfo columnInfo,
		final int rowId,
		final int relatedRowId,
		final FoundView found)
	{
		final LinearLayout cell = new LinearLayout(this);
		cell.setOrientation(LinearLayout.VERTICAL);
		
		// Only cells in the picked column get a background drawable and the click listener; cells
		// in other columns are plain gray and ignore taps.
		if (columnInfo.id == this.columnId)
		{
			cell.setClickable(true);
			// The cell of the currently linked row uses the highlight drawable and is stored in
			// found so finishDisplay can scroll to it.
			if (rowId == this.rowId)
			{
				cell.setBackgroundResource(settings.isDark() ? R.drawable.dark_row3 : R.drawable.light_row3);
				found.row = row;
				found.cell = cell;
			}
			else
				cell.setBackgroundResource(settings.isDark() ? R.drawable.dark_row1 : R.drawable.light_row1);
			cell.setOnClickListener(clickListener);
		}
		else
		{
			cell.setBackgroundColor(getColorValue(R.color.medium_gray));
		}
		
		final ImageView imageView = new ImageView(this);
		imageView.setScaleType(ScaleType.CENTER_INSIDE);
		// The stored bytes are scaled into a bitmap before display, and the row info is attached
		// so a tap can find this row's id.
		final Bitmap bitmap = ImageUtil.createScaledImage(image);
		setImage(imageView, bitmap);
		setRowInfo(imageView, columnInfo, rowId);
		
		final TableRow.LayoutParams imageLayoutParams = new TableRow.LayoutParams();
		setMargins(outMetrics, imageLayoutParams, 10, 10, 10, 10);
		cell.addView(imageView, imageLayoutParams);
		
		// The related row id is shown only when the setting is on and the value came from a
		// relationship column; other columns pass -1.
		if (settings.showRelatedRowIds && relatedRowId != -1)
			addRelatedRowIdText(outMetrics, cell, relatedRowId);
		
		final TableRow.LayoutParams layoutParams = new TableRow.LayoutParams();
		// No top margin: data cells share the border drawn by the header or the row above.
		setMargins(outMetrics, layoutParams, columnInfo.pos == 1 ? 1 : 0, 0, 1, 1);
		layoutParams.width = LayoutParams.FILL_PARENT;
		layoutParams.height = LayoutParams.FILL_PARENT;
		row.addView(cell, layoutParams);
	}
	
	/**
	 * Builds one text cell for a data row. The picked column's cells are clickable, and the linked
	 * row's cell is highlighted and recorded in found.
	 */
	private void addValueText(
		final DisplayMetrics outMetrics,
		final TableRow row,
		final String value,
		final ColumnInfo columnInfo,
		final int rowId,
		final int relatedRowId,
		final FoundView found)
	{
		final LinearLayout cell = new LinearLayout(this);
		cell.setOrientation(LinearLayout.VERTICAL);
		
		if (columnInfo.id == this.columnId)
		{
			cell.setClickable(true);
			if (rowId == this.rowId)
			{
				cell.setBackgroundResource(settings.isDark() ? R.drawable.dark_row3 : R.drawable.light_row3);
				found.row = row;
				found.cell = cell;
			}
			else
				cell.setBackgroundResource(settings.isDark() ? R.drawable.dark_row1 : R.drawable.light_row1);
			cell.setOnClickListener(clickListener);
		}
		else
		{
			cell.setBackgroundColor(getColorValue(R.color.medium_gray));
		}
		
		final TextView text = new TextView(this);
		text.setTextSize(settings.textSize);
		text.setTypeface(Typeface.defaultFromStyle(settings.textStyle));
		// Text in the picked column contrasts with the theme, while other columns are drawn in
		// light gray.
		if (columnInfo.id == this.columnId)
			text.setTextColor(getColorValue(settings.isDark() ? R.color.white : R.color.black));
		else
			text.setTextColor(getColorValue(R.color.light_gray));
		text.setText(value);
		text.setMinimumHeight(settings.textSize + 2);
		setRowInfo(text, columnInfo, rowId);
		
		// Unlike header cells, image types never reach here, so only boolean and number alignment
		// is decided.
		final DataType effectiveType = columnInfo.type == DataType.RELATIONSHIP ? columnInfo.relType : columnInfo.type;
		if (effectiveType == DataType.BOOLEAN)
			text.setGravity(Gravity.CENTER_HORIZONTAL);
		else if (effectiveType == DataType.INTEGER)
			text.setGravity(Gravity.RIGHT);
		else if (effectiveType == DataType.REAL)
			text.setGravity(Gravity.RIGHT);
		
		final TableRow.LayoutParams textLayoutParams = new TableRow.LayoutParams();
		setMargins(outMetrics, textLayoutParams, 10, 5, 10, 5);
		cell.addView(text, textLayoutParams);
		
		if (settings.showRelatedRowIds && relatedRowId != -1)
			addRelatedRowIdText(outMetrics, cell, relatedRowId);
		
		final TableRow.LayoutParams layoutParams = new TableRow.LayoutParams();
		setMargins(outMetrics, layoutParams, columnInfo.pos == 1 ? 1 : 0, 0, 1, 1);
		layoutParams.width = LayoutParams.FILL_PARENT;
		layoutParams.height = LayoutParams.FILL_PARENT;
		row.addView(cell, layoutParams);
	}
	
	/**
	 * Ends the activity with RESULT_OK and an intent that echoes the caller's table, column, row
	 * and view ids from the launching intent, plus the related table, the chosen row id and the
	 * tapped cell's text.
	 */
	private void changeLink(
		final View column,
		final int rowId)
	{
		final Intent intent = new Intent();
		intent.putExtra(ActivityAttribute.DATABASE_NAME.value(), databaseName);
		
		final Intent origIntent = getIntent();
		intent.putExtra(ActivityAttribute.TABLE_NAME.value(), origIntent.getStringExtra(ActivityAttribute.TABLE_NAME.value()));
		intent.putExtra(ActivityAttribute.COLUMN_ID.value(), origIntent.getIntExtra(ActivityAttribute.COLUMN_ID.value(), -1));
		intent.putExtra(ActivityAttribute.ROW_ID.value(), origIntent.getIntExtra(ActivityAttribute.ROW_ID.value(), -1));
		intent.putExtra(ActivityAttribute.VIEW_ID.value(), origIntent.getIntExtra(ActivityAttribute.VIEW_ID.value(), -1));
		
		intent.putExtra(ActivityAttribute.RELATED_TABLE_NAME.value(), tableName);
		intent.putExtra(ActivityAttribute.RELATED_ROW_ID.value(), rowId);
		
		// For an image cell the tapped view is not a TextView, so the related value is sent as
		// null.
		final TextView tv = column instanceof TextView ? (TextView)column : null;
		intent.putExtra(ActivityAttribute.RELATED_VALUE.value(), tv != null ? tv.getText() : null);
		
		setResult(RESULT_OK, intent);
		finish();
	}
	
	/**
	 * Rebuilds the whole grid from the task's result and closes the cursor in the finally block. A
	 * null table shows the invalid table message, an empty column map shows the no-data view, and
	 * a null cursor leaves just the header.
	 */
	private void finishDisplay(
		final TableInfo table,
		final Cursor data,
		final DataSource dataSource,
		final boolean initial)
	{
		if (table == null)
		{
			noDataView.setText(R.string.invalid_table_name);
			noDataView.setVisibility(View.VISIBLE);
		}
		else if (table.columns.isEmpty())
		{
			noDataView.setVisibility(View.VISIBLE);
		}
		else
		{
			noDataView.setVisibility(View.GONE);
		}
		
		// headingView exists only in the frozen-header layout, so it is null-checked everywhere it
		// is used.
		if (headingView != null)
			headingView.removeAllViews();
		rowsView.removeAllViews();
		
		pagingView.setVisibility(View.GONE);
		
		updateSearchView();
		
		try
		{
			// The frozen heading is hidden while it is rebuilt and shown again from the finally
			// block through post, even if this method returns early.
			if (headingView != null)
				headingView.setVisibility(View.INVISIBLE);
			
			if (table == null)
				return;
			
			if (table.columns.isEmpty())
				return;
			
			// Pairs each header TextView in the grid with its copy in the frozen heading, keeping
			// insertion order, so the copies can follow the real headers' size and text.
			final Map<TextView, TextView> map = new LinkedHashMap<TextView, TextView>();
			
			final TableRow headerRow = new TableRow(this);
			final TableRow headingRow = headingView != null ? new TableRow(this) : null;
			
			final DisplayMetrics outMetrics = getResources().getDisplayMetrics();
			
			// The id column is added first so each row's cell index matches the header index used
			// by findColumn.
			if (settings.showRowIds)
			{
				final TextView idView = addIdText(outMetrics, headerRow, -1);
				if (headingRow != null)
					map.put(idView, addIdText(outMetrics, headingRow, -1));
			}
			
			for (final ColumnInfo columnInfo : table.columns.values())
			{
				final TextView columnView = addColumnText(outMetrics, headerRow, columnInfo);
				if (headingRow != null)
				{
					final TextView headingView = addColumnText(outMetrics, headingRow, columnInfo);
					final LinearLayout headingCell = (LinearLayout)headingView.getParent();
					// The frozen heading cell's tag points to its matching grid header view.
					headingCell.setTag(columnView);
					map.put(columnView, headingView);
				}
			}
			
			rowsView.addView(headerRow);
			if (headingRow != null)
				headingView.addView(headingRow);
			
			// A null cursor means empty or failed data: only the header is shown, and no paging or
			// scrolling happens.
			if (data == null)
				return;
			
			start(table, data, initial);
			
			// rows without any value are shown after all other rows
			final Collection<RowData> invalidRows = new LinkedList<RowData>();
			
			final FoundView found = new FoundView();

			// done comes from the base class and ends the loop at the page boundary or the end of
			// the cursor; start has already put the cursor on the first row of the page.
			while (!done(table, data))
			{
				// Cursor column 0 holds the row id, and column values start at index 1.
				final int id = data.getInt(0);
				final RowData rowData = new RowData(id, table.columns.size());
				
				boolean isEmpty = true;
				int index = 1;
				for (final ColumnInfo columnInfo : table.columns.values())
				{
					// A relationship column takes two cursor columns, the related row id and then
					// its value. Example: a text column A and a relationship column B read A at
					// index 1, B's related id at 2 and B's value at 3.
					if (columnInfo.type == DataType.RELATIONSHIP)
					{
						final int relatedRowId = dataSource.getRelatedRowId(columnInfo, data, index++);
						if (columnInfo.relType == DataType.IMAGE)
						{
							final byte[] relatedImage = (byte[])dataSource.getColumnRaw(columnInfo, data, index++, null);
							if (isEmpty && relatedImage != null && relatedImage.length > 0)
								isEmpty = false;
							rowData.values.put(columnInfo, new RelatedRowData(relatedRowId, relatedImage));
						}
						else
						{
							final String value = dataSource.getColumnValue(columnInfo, data, index++, null);
							if (isEmpty && value != null && value.length() > 0)
								isEmpty = false;
							rowData.values.put(columnInfo, new RelatedRowData(relatedRowId, value));
						}
					}
					else if (columnInfo.type == DataType.IMAGE)
					{
						final byte[] image = (byte[])dataSource.getColumnRaw(columnInfo, data, index++, null);
						if (isEmpty && image != null && image.length > 0)
							isEmpty = false;
						rowData.values.put(columnInfo, image);
					}
					else
					{
						final String value = dataSource.getColumnValue(columnInfo, data, index++, null);
						if (isEmpty && value != null && value.length() > 0)
							isEmpty = false;
						rowData.values.put(columnInfo, value);
					}
				}
				
				// A row is empty when no column has a non-empty string or a non-empty image; such
				// rows are kept aside and drawn after all others.
				if (isEmpty)
				{
					invalidRows.add(rowData);
				}
				else
				{
					final TableRow tableRow = new TableRow(this);
					
					if (settings.showRowIds)
						addIdText(outMetrics, tableRow, rowData.rowId);
					
					final Iterator<Entry<BaseColumnInfo, Object>> entryIt = rowData.values.entrySet().iterator();
					while (entryIt.hasNext())
					{
						final Entry<BaseColumnInfo, Object> entry = entryIt.next();
						final ColumnInfo columnInfo = (ColumnInfo)entry.getKey();
						
						int relatedRowId = -1;
						
						// Relationship values are unwrapped so the cell can show the related id
						// below the value.
						Object value = entry.getValue();
						if (value instanceof RelatedRowData)
						{
							final RelatedRowData relatedRowData = (RelatedRowData)value;
							relatedRowId = relatedRowData.relatedRowId;
							value = relatedRowData.value;
						}
						
						// The check covers image columns and relationship columns that show an
						// image; every other value is drawn as text.
						if (columnInfo.type == DataType.IMAGE || columnInfo.relType == DataType.IMAGE)
							addValueImage(outMetrics, tableRow, (byte[])value, columnInfo, rowData.rowId, relatedRowId, found);
						else
							addValueText(outMetrics, tableRow, (String)value, columnInfo, rowData.rowId, relatedRowId, found);
					}
					
					rowsView.addView(tableRow);
				}
				
				// Advances only after the row's values have been read, so each pass reads exactly
				// one cursor row.
				data.moveToNext();
			}
			
			// Empty rows are drawn with the same cell builders, so their selectable cells still
			// work and can still be found.
			for (final RowData rowData : invalidRows)
			{
				final TableRow tableRow = new TableRow(this);
				
				if (settings.showRowIds)
					addIdText(outMetrics, tableRow, rowData.rowId);
				
				final Iterator<Entry<BaseColumnInfo, Object>> entryIt = rowData.values.entrySet().iterator();
				while (entryIt.hasNext())
				{
					final Entry<BaseColumnInfo, Object> entry = entryIt.next();
					final ColumnInfo columnInfo = (ColumnInfo)entry.getKey();
					
					int relatedRowId = -1;
					
					Object value = entry.getValue();
					if (value instanceof RelatedRowData)
					{
						final RelatedRowData relatedRowData = (RelatedRowData)value;
						relatedRowId = relatedRowData.relatedRowId;
						value = relatedRowData.value;
					}
					
					if (columnInfo.type == DataType.IMAGE || columnInfo.relType == DataType.IMAGE)
						addValueImage(outMetrics, tableRow, (byte[])value, columnInfo, rowData.rowId, relatedRowId, found);
					else
						addValueText(outMetrics, tableRow, (String)value, columnInfo, rowData.rowId, relatedRowId, found);
				}
				
				rowsView.addView(tableRow);
			}
			
			// Copies the size of each grid header onto its frozen copy, then lets trackSize and
			// trackText keep them in step.
			final Iterator<TextView> it = map.keySet().iterator();
			while (it.hasNext())
			{
				final TextView col1 = it.next();
				final TextView col2 = map.get(col1);
				
				if (col1.getWidth() != col2.getWidth())
					col2.setWidth(col1.getWidth());
				if (col1.getHeight() != col2.getHeight())
					col2.setHeight(col1.getHeight());
				
				trackSize(col1, col2);
				trackText(col1, col2);
			}
			
			// On the first display, the view scrolls to the linked row's cell if it was drawn;
			// otherwise it scrolls back to the top.
			if (initial && found.row != null && found.cell != null)
			{
				post(new Runnable()
				{
					@Override
					public void run()
					{
						tableHScroller.scrollTo(found.cell.getLeft(), 0);
					}
				});
				post(new Runnable()
				{
					@Override
					public void run()
					{
						// The vertical offset subtracts one row height to leave a row above the
						// target in view. Example: top at 400 and height 50 scrolls to 350.
						tableVScroller.scrollTo(0, found.row.getTop() - found.row.getHeight());
					}
				});
			}
			else
			{
				post(new Runnable()
				{
					@Override
					public void run()
					{
						tableVScroller.fullScroll(ScrollView.FOCUS_UP);
					}
				});
			}
		}
		catch (SQLException e)
		{
			logException(e);
		}
		finally
		{
			if (headingView != null)
			{
				post(new Runnable()
				{
					@Override
					public void run()
					{
						headingView.setVisibility(View.VISIBLE);
					}
				});
			}
			
			// The cursor is closed after building, success or failure, so it must not be used
			// after this method.
			if (data != null)
				data.close();
		}
	}
	
	/**
	 * Casts the base column info attached to a view; callers null-check the result.
	 */
	private ColumnInfo getColumnInfo(final View view)
	{
		return (ColumnInfo)super.getBaseColumnInfo(view);
	}
	
	/**
	 * Attaches column info to a header text view so the click and context menu handlers can find
	 * the column.
	 */
	private void setColumnInfo(
		final TextView textView,
		final ColumnInfo columnInfo)
	{
		super.setBaseColumnInfo(textView, columnInfo);
	}
}
