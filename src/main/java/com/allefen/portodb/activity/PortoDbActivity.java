/*
 * Lists the application's databases, optionally filtered by a search query, and runs per-database
 * actions from a long-press context menu (open, delete, rename, backup, restore, share, vacuum,
 * details) and app-wide actions from the options menu. Each action that touches storage creates a
 * Task subclass: its run() does the work through the application object, and its finish() passes a
 * result to a matching finishX method here, which shows a message or calls display to rebuild the
 * list. Restores go through a second context menu anchored on restoreDatabaseMenuView, then
 * through a selection activity or file picker started for a result. onActivityResult routes that
 * result by request code. The fields query, state, restoreMenuDatabaseName and restoreDatabaseName
 * carry state between these steps.
 */
package com.allefen.portodb.activity;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.allefen.portodb.PortoDbApplication;
import com.allefen.portodb.R;
import com.allefen.portodb.db.DataSource;
import com.allefen.portodb.util.FileUtil;
import com.allefen.portodb.util.Task;

import java.io.InputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;

public class PortoDbActivity
	extends BaseFullScreenActivity
{
	/**
	 * INVALID is the initial value and is also set when the database list could not be read. While
	 * it holds, onOptionsItemSelected ignores every item and onPrepareOptionsMenu hides the
	 * storage actions.
	 */
	private enum State
	{
		INVALID,
		NO_DATABASES,
		HAS_DATABASES
	}
	/**
	 * Ties a database name and the chosen action's string id to one item of the per-database
	 * restore menu. The handler therefore still has the name after onCreateContextMenu clears
	 * restoreMenuDatabaseName.
	 */
	private class ContextMenuListener
		implements MenuItem.OnMenuItemClickListener
	{
		private final String databaseName;
		private final int action;
		public ContextMenuListener(final String databaseName, final int action)
		{
			super();
			this.databaseName = databaseName;
			this.action = action;
		}
		/**
		 * The action is one of the two string resource ids used as item titles, and it selects the
		 * restore path. Any other value does nothing. Returning false does not consume the click.
		 */
		public boolean onMenuItemClick(MenuItem item)
		{
			if(action == R.string.from_backup)
			{
				handleRestoreFromBackup(databaseName);
			}
			else if(action == R.string.from_other)
			{
				handleRestoreFromOther(databaseName);
			}
			return false;
		}
	}
	/**
	 * Holds the values shown in the details dialog. finishDetails displays fileSize with a " KB"
	 * suffix.
	 */
	private static class Details
	{
		public final String filePath;
		public final long fileSize;
		public final int tableCount;
		public Details(final String filePath, final long fileSize, final
			int tableCount)
		{
			super();
			this.filePath = filePath;
			this.fileSize = fileSize;
			this.tableCount = tableCount;
		}
	}
	/**
	 * Builds the list of database names to show. run() fills databaseSizes, and the adapter made
	 * in finishDisplay reads it later, so the map is shared state between the two phases.
	 */
	private static class DisplayTask
		extends Task<Collection<String>, PortoDbActivity>
	{
		private final String query;
		private final boolean showDatabaseDetails;
		private final Map<String, Long> databaseSizes;
		public DisplayTask(final PortoDbApplication application,
			final PortoDbActivity activity, final String query, final boolean
			showDatabaseDetails)
		{
			super(application, activity);
			this.query = query;
			this.showDatabaseDetails = showDatabaseDetails;
			this.databaseSizes = new HashMap<String, Long>();
		}
		public void finish(final Collection<String> databases)
		{
			getActivity().finishDisplay(databases, this.databaseSizes);
		}
		/**
		 * A null from getAllDatabases is passed through unchanged, and finishDisplay treats it as
		 * unreadable storage. Sizes are collected for every database, not only for those that
		 * match the query.
		 */
		public Collection<String> run()
		{
			Collection<String> allDatabases = getApp().getAllDatabases();
			if(allDatabases == null)
			{
				return null;
			}
			if(this.showDatabaseDetails)
			{
				for(final String databaseName : allDatabases)
				{
					this.databaseSizes.put(databaseName, getApp()
						.getDatabaseSize(databaseName));
				}
			}
			// This is the task's own copy of the query, captured when display() created it. Later
			// changes to the activity's field do not affect a task that is already running.
			if(query == null)
			{
				return allDatabases;
			}
			// A database matches on its first hit, tested in order of cost: a table or view whose
			// name matches, then a public table with matching rows, then a public view with
			// matching rows. For example, a database with a table named after the query is added
			// at the first test, and no row counts are run for it.
			Collection<String> databases = new LinkedList<String>();
			for(String databaseName : allDatabases)
			{
				DataSource dataSource = getDataSource(databaseName);
				boolean found = false;
				if
				(
					!dataSource.getMatchingTables(query).isEmpty() ||
					!dataSource.getMatchingViews(query).isEmpty()
				)
				{
					databases.add(databaseName);
					found = true;
				}
				// found skips the row-count scans once the name check has matched, so each
				// database is added at most once.
				if(!found)
				{
					for(String tableName : dataSource.getPublicTables())
					{
						if
						(
							dataSource.getMatchingTableRowCount(tableName,
							query) > 0
						)
						{
							databases.add(databaseName);
							found = true;
							break;
						}
					}
				}
				// The view scan is the last test, so after adding the database it only breaks out
				// and does not need to set found.
				if(!found)
				{
					for(String viewName : dataSource.getPublicViews())
					{
						if
						(
							dataSource.getMatchingViewRowCount(viewName,
							query) > 0
						)
						{
							databases.add(databaseName);
							break;
						}
					}
				}
			}
			return databases;
		}
	}
	/**
	 * Backs up one database. finishBackup reads the returned string as follows: null means
	 * success, an empty string means failure with no text, and any other text is shown as it is.
	 */
	private static class BackupTask
		extends Task<String, PortoDbActivity>
	{
		private final String databaseName;
		public BackupTask(final PortoDbApplication application,
			final PortoDbActivity activity, final String databaseName)
		{
			super(application, activity);
			this.databaseName = databaseName;
		}
		public void finish(final String backupPath)
		{
			getActivity().finishBackup(backupPath, this.databaseName);
		}
		public String run()
		{
			return getApp().backup(databaseName);
		}
	}
	/**
	 * Deletes one database. finishDelete rebuilds the list when the result is true and reports the
	 * name as invalid when it is false.
	 */
	private static class DeleteTask
		extends Task<Boolean, PortoDbActivity>
	{
		private final String databaseName;
		public DeleteTask(final PortoDbApplication application,
			final PortoDbActivity activity, final String databaseName)
		{
			super(application, activity);
			this.databaseName = databaseName;
		}
		public void finish(final Boolean result)
		{
			getActivity().finishDelete(result, this.databaseName);
		}
		public Boolean run()
		{
			return getApp().delete(databaseName);
		}
	}
	/**
	 * Closes every open database through closeAll. finishRefresh rebuilds the list only when that
	 * returns true.
	 */
	private static class RefreshTask
		extends Task<Boolean, PortoDbActivity>
	{
		public RefreshTask(final PortoDbApplication application, final PortoDbActivity
			activity)
		{
			super(application, activity);
		}
		public void finish(final Boolean result)
		{
			getActivity().finishRefresh(result);
		}
		public Boolean run()
		{
			return getApp().closeAll();
		}
	}
	/**
	 * Collects the file path, the size and the count of all tables (not only public ones) for the
	 * details dialog.
	 */
	private static class DetailsTask
		extends Task<Details, PortoDbActivity>
	{
		private final String databaseName;
		public DetailsTask(final PortoDbApplication application,
			final PortoDbActivity activity, final String databaseName)
		{
			super(application, activity);
			this.databaseName = databaseName;
		}
		public void finish(final Details result)
		{
			getActivity().finishDetails(this.databaseName, result);
		}
		public Details run()
		{
			DataSource dataSource = getDataSource(databaseName);
			return new Details(dataSource.getPath(), getApp()
				.getDatabaseSize(databaseName), dataSource.getAllTables()
				.size());
		}
	}
	/**
	 * Creates and initializes a data source for a new database name. The && short-circuit returns
	 * false without calling initialize when createDataSource returns null.
	 */
	private static class InitializeTask
		extends Task<Boolean, PortoDbActivity>
	{
		private final String databaseName;
		public InitializeTask(final PortoDbApplication application,
			final PortoDbActivity activity, final String databaseName)
		{
			super(application, activity);
			this.databaseName = databaseName;
		}
		public void finish(final Boolean result)
		{
			getActivity().finishInitialize(result, this.databaseName);
		}
		public Boolean run()
		{
			DataSource dataSource = getApp().createDataSource(this
				.databaseName);
			return dataSource != null && dataSource.initialize();
		}
	}
	/**
	 * Renames a database. rename() starts this task only when the two names differ.
	 */
	private static class RenameTask
		extends Task<Boolean, PortoDbActivity>
	{
		private final String oldDatabaseName;
		private final String newDatabaseName;
		public RenameTask(final PortoDbApplication application,
			final PortoDbActivity activity, final String oldDatabaseName,
			final String newDatabaseName)
		{
			super(application, activity);
			this.oldDatabaseName = oldDatabaseName;
			this.newDatabaseName = newDatabaseName;
		}
		public void finish(final Boolean result)
		{
			getActivity().finishRename(result, this.oldDatabaseName,
				this.newDatabaseName);
		}
		public Boolean run()
		{
			return getApp().rename(this.oldDatabaseName, this.newDatabaseName);
		}
	}
	/**
	 * Restores a named backup into a database. The refresh flag reaches finishRestore as
	 * isNewDatabase, which forces the list to be rebuilt after success.
	 */
	private static class RestoreFromBackupTask
		extends Task<String, PortoDbActivity>
	{
		private final String databaseName;
		private final String backupName;
		private final boolean refresh;
		public RestoreFromBackupTask(final PortoDbApplication application,
			final PortoDbActivity activity, final String databaseName, final
			String backupName, final boolean refresh)
		{
			super(application, activity);
			this.databaseName = databaseName;
			this.backupName = backupName;
			this.refresh = refresh;
		}
		public void finish(final String result)
		{
			getActivity().finishRestore(result, this.databaseName, this
				.refresh);
		}
		public String run()
		{
			return getApp().restore(this.databaseName, this.backupName);
		}
	}
	/**
	 * Restores a database from a content URI chosen in the file picker. It reads the URI through
	 * the activity's ContentResolver, so it needs a live activity.
	 */
	private static class RestoreFromOtherTask
		extends Task<String, PortoDbActivity>
	{
		private final String databaseName;
		private final Uri uri;
		private final boolean refresh;
		public RestoreFromOtherTask(final PortoDbApplication application,
			final PortoDbActivity activity, final String databaseName,
			final Uri uri, final boolean refresh)
		{
			super(application, activity);
			this.databaseName = databaseName;
			this.uri = uri;
			this.refresh = refresh;
		}
		public void finish(final String result)
		{
			getActivity().finishRestore(result, this.databaseName, this
				.refresh);
		}
		/**
		 * The result follows the restore convention: null means success, an empty string means
		 * failure without a message, and any other text is the error message. An Exception becomes
		 * such a string, while an Error closes the stream and is rethrown.
		 */
		@SuppressWarnings("resource")
		public String run()
		{
			PortoDbActivity activity = getActivity();
			InputStream inputStream = null;
			if(activity == null)
			{
				// With no activity there is no ContentResolver, so run returns before opening
				// anything.
				return null;
			}
			String result;
			try
			{
				inputStream = activity.getContentResolver()
					.openInputStream(this.uri);
				result = getApp().restore(this.databaseName, inputStream);
			}
			catch(Exception exception)
			{
				// an empty result, not null, reports a failure that has no message
				result = exception.getMessage() != null ? exception.getMessage() : "";
			}
			catch(Error error)
			{
				// The throw below skips the normal close after the try, so the stream is closed
				// here before the Error propagates.
				if(inputStream != null)
				{
					try
					{
						inputStream.close();
					}
					catch(Exception exception)
					{
						// A failure to close is dropped here so that the original Error is the one
						// thrown.
						exception.getMessage();
					}
				}
				throw error;
			}
			if(inputStream != null)
			{
				// A failure to close the stream replaces the restore result
				try
				{
					inputStream.close();
				}
				catch(Exception exception)
				{
					result = exception.getMessage() != null ? exception.getMessage() : "";
				}
			}
			return result;
		}
	}
	/**
	 * Gets a URI for the database file. finishShare reports invalid_file when it is null and
	 * otherwise offers the file to other apps.
	 */
	private static class ShareTask
		extends Task<Uri, PortoDbActivity>
	{
		private final String databaseName;
		public ShareTask(final PortoDbApplication application,
			final PortoDbActivity activity, final String databaseName)
		{
			super(application, activity);
			this.databaseName = databaseName;
		}
		public void finish(final Uri result)
		{
			getActivity().finishShare(result, this.databaseName);
		}
		public Uri run()
		{
			return getApp().getDatabaseFileUri(this.databaseName);
		}
	}
	/**
	 * Runs vacuum on the database's data source. finishVacuum shows success or failure and redraws
	 * only when sizes are displayed.
	 */
	private static class VacuumTask
		extends Task<Boolean, PortoDbActivity>
	{
		private final String databaseName;
		public VacuumTask(final PortoDbApplication application,
			final PortoDbActivity activity, final String databaseName)
		{
			super(application, activity);
			this.databaseName = databaseName;
		}
		public void finish(final Boolean result)
		{
			getActivity().finishVacuum(result, this.databaseName);
		}
		public Boolean run()
		{
			return getDataSource(this.databaseName).vacuum();
		}
	}
	/**
	 * The view fields are assigned in initialize(). The menu item fields are reassigned each time
	 * a menu is built, and the selection handlers compare against them with equals.
	 */
	private ListView databasesView;
	private TextView noDatabasesView;
	private LinearLayout searchView;
	private TextView searchText;
	private View restoreDatabaseMenuView;
	private ImageView searchCloseButton;
	private MenuItem newDatabaseMenuItem;
	private MenuItem refreshMenuItem;
	private MenuItem searchMenuItem;
	private MenuItem settingsMenuItem;
	private MenuItem restoreDatabaseMenuItem;
	private MenuItem openMenuItem;
	private MenuItem deleteMenuItem;
	private MenuItem renameMenuItem;
	private MenuItem backupMenuItem;
	private MenuItem restoreMenuItem;
	private MenuItem fromBackupMenuItem;
	private MenuItem fromOtherMenuItem;
	private MenuItem shareMenuItem;
	private MenuItem vacuumMenuItem;
	private MenuItem detailsMenuItem;
	/**
	 * The current search filter, where null means no filter. An ACTION_SEARCH intent sets it, and
	 * the close button or any other new intent clears it. It survives recreation through the saved
	 * state and is handed to DisplayTask and to DatabaseActivity.
	 */
	private String query;
	/**
	 * Recomputed by updateState from each DisplayTask result and checked by the options-menu
	 * methods.
	 */
	private State state;
	private String restoreMenuDatabaseName;
	/**
	 * The target database for a restore from a picked file. handleRestoreFromOther sets it before
	 * the picker starts, a cancelled result clears it, and null means the file becomes a new
	 * database.
	 */
	private String restoreDatabaseName;
	/**
	 * Every reference starts as null and state starts as INVALID. The options-menu actions stay
	 * disabled until the first DisplayTask finishes with a readable list.
	 */
	public PortoDbActivity()
	{
		super();
		databasesView = null;
		noDatabasesView = null;
		searchView = null;
		restoreDatabaseMenuView = null;
		searchText = null;
		searchCloseButton = null;
		newDatabaseMenuItem = null;
		refreshMenuItem = null;
		searchMenuItem = null;
		restoreDatabaseMenuItem = null;
		openMenuItem = null;
		deleteMenuItem = null;
		renameMenuItem = null;
		backupMenuItem = null;
		restoreMenuItem = null;
		fromBackupMenuItem = null;
		fromOtherMenuItem = null;
		shareMenuItem = null;
		vacuumMenuItem = null;
		detailsMenuItem = null;
		query = null;
		state = State.INVALID;
		restoreMenuDatabaseName = null;
		restoreDatabaseName = null;
	}
	/**
	 * Handles results from the selection activities, the file picker and settings. Only RESULT_OK
	 * and RESULT_CANCELED are acted on.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent
		intent)
	{
		String databaseName;
		String backupName;
		if(resultCode == RESULT_OK)
		{
			// restore_request1 comes from BackupSelectionActivity started for a named database.
			// Both restore requests expect DATABASE_NAME and BACKUP_NAME extras, and they differ
			// only in the isNewDatabase flag passed on.
			if(requestCode == R.id.restore_request1)
			{
				databaseName = intent.getStringExtra(ActivityAttribute
					.DATABASE_NAME.value());
				// A missing or empty name is reported through message together with the value
				// received, and the restore is dropped.
				if(databaseName == null || databaseName.length() == 0)
				{
					message(databaseName, R.string
						.invalid_database_name);
				}
				else
				{
					backupName = intent.getStringExtra(ActivityAttribute
						.BACKUP_NAME.value());
					if(backupName == null || backupName.length() == 0)
					{
						message(backupName, R.string.invalid_file);
					}
					else
					{
						restoreDatabaseFromBackup(databaseName, backupName,
							false);
					}
				}
			}
			else if(requestCode == R.id.restore_request2)
			{
				databaseName = intent.getStringExtra(ActivityAttribute
					.DATABASE_NAME.value());
				if(databaseName == null || databaseName.length() == 0)
				{
					message(databaseName, R.string
						.invalid_database_name);
				}
				else
				{
					backupName = intent.getStringExtra(ActivityAttribute
						.BACKUP_NAME.value());
					if(backupName == null || backupName.length() == 0)
					{
						message(backupName, R.string.invalid_file);
					}
					else
					{
						restoreDatabaseFromBackup(databaseName, backupName,
							true);
					}
				}
			}
			else if(requestCode == R.id.file_request)
			{
				if(intent != null)
				{
					Uri uri = intent.getData();
					if(uri != null)
					{
						// restoreDatabaseName is used up here. A null value means the picker was started
						// without a target database, so the file becomes a new database and the
						// user is asked for a name.
						databaseName = this.restoreDatabaseName;
						this.restoreDatabaseName = null;
						restoreDatabaseFromOther(databaseName, uri, databaseName
							== null);
					}
				}
			}
			else if(requestCode == R.id.settings_request)
			{
				// The list is rebuilt only when readSettings returns true.
				if(settings.readSettings())
				{
					refresh();
				}
			}
		}
		else if(resultCode == RESULT_CANCELED)
		{
			// Any cancelled result clears the pending file-restore target, so a later picker
			// result cannot reuse a stale name. Settings are re-read on a cancel as well.
			this.restoreDatabaseName = null;
			if(settings.readSettings())
			{
				refresh();
			}
		}
	}
	/**
	 * Dispatches by comparing against the items stored when the context menus were built.
	 * fromBackupMenuItem and fromOtherMenuItem exist only in the general restore menu, so they
	 * pass null, which selects the new-database paths. The method always returns false.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		super.onContextItemSelected(item);
		if(item.equals(openMenuItem))
		{
			handleOpen(item);
		}
		else if(item.equals(deleteMenuItem))
		{
			handleDelete(item);
		}
		else if(item.equals(renameMenuItem))
		{
			handleRename(item);
		}
		else if(item.equals(backupMenuItem))
		{
			handleBackup(item);
		}
		else if(item.equals(restoreMenuItem))
		{
			handleRestore(item);
		}
		else if(item.equals(shareMenuItem))
		{
			handleShare(item);
		}
		else if(item.equals(vacuumMenuItem))
		{
			handleVacuum(item);
		}
		else if(item.equals(detailsMenuItem))
		{
			handleDetails(item);
		}
		else if(item.equals(fromBackupMenuItem))
		{
			handleRestoreFromBackup(null);
		}
		else if(item.equals(fromOtherMenuItem))
		{
			handleRestoreFromOther(null);
		}
		return false;
	}
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,
		ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, view, menuInfo);
		// For the list, the header is the long-pressed row's name, and the items are recreated for
		// every press, which replaces the stored MenuItem fields.
		if(view.equals(databasesView))
		{
			TextView textView = getTextView((AdapterView.AdapterContextMenuInfo)menuInfo);
			if(textView != null)
			{
				setMenuHeaderTitle(menu, textView.getText());
			}
			openMenuItem = menu.add(R.string.open);
			deleteMenuItem = menu.add(R.string.delete);
			renameMenuItem = menu.add(R.string.rename);
			backupMenuItem = menu.add(R.string.backup);
			restoreMenuItem = menu.add(R.string.restore);
			shareMenuItem = menu.add(R.string.share);
			vacuumMenuItem = menu.add(R.string.vacuum);
			detailsMenuItem = menu.add(R.string.details);
		}
		else if(view.equals(restoreDatabaseMenuView))
		{
			// restoreMenuDatabaseName, set by handleRestore, selects the per-database variant of this menu.
			// It is cleared once used, so a later restore from the options menu shows the variant
			// without a name.
			if(restoreMenuDatabaseName == null)
			{
				// This is the general variant from the options menu. Its items are kept in fields
				// and handled in onContextItemSelected.
				setMenuHeaderTitle(menu, R.string.restore_database);
				fromBackupMenuItem = menu.add(R.string.from_backup);
				fromOtherMenuItem = menu.add(R.string.from_other);
			}
			else
			{
				// This is the per-database variant. Its items carry their own listeners holding
				// the name, so it needs no fields.
				setMenuHeaderTitle(menu, getString(R.string.restore) + " " +
					restoreMenuDatabaseName);
				menu.add(R.string.from_backup).setOnMenuItemClickListener(new
					ContextMenuListener(restoreMenuDatabaseName, R.string.from_backup));
				menu.add(R.string.from_other).setOnMenuItemClickListener(new
					ContextMenuListener(restoreMenuDatabaseName, R.string.from_other));
				restoreMenuDatabaseName = null;
			}
		}
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		// createSearchMenu comes from the base class. The search and new-database items are shown
		// as action bar icons when there is room.
		searchMenuItem = createSearchMenu(menu);
		searchMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		newDatabaseMenuItem = menu.add(R.string.new_database);
		newDatabaseMenuItem.setIcon(R.drawable.ic_add_white_24dp);
		newDatabaseMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		refreshMenuItem = menu.add(R.string.refresh);
		restoreDatabaseMenuItem = menu.add(R.string.restore_database);
		settingsMenuItem = menu.add(R.string.settings);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		super.onOptionsItemSelected(item);
		// While the list is unreadable, no item, including search, is acted on. The method returns
		// false in every case.
		if(state == State.INVALID)
		{
			return false;
		}
		if(item.equals(newDatabaseMenuItem))
		{
			handleNewDatabase();
		}
		else if(item.equals(refreshMenuItem))
		{
			handleRefresh();
		}
		else if(item.equals(searchMenuItem))
		{
			handleSearch();
		}
		else if(item.equals(restoreDatabaseMenuItem))
		{
			handleRestoreDatabase();
		}
		else if(item.equals(settingsMenuItem))
		{
			handleSettings();
		}
		return false;
	}
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// The base class result decides whether the menu is shown at all. The storage actions are
		// then hidden while state is INVALID, and the search item is left as the base class set
		// it.
		if(!super.onPrepareOptionsMenu(menu))
		{
			return false;
		}
		boolean valid = !state.equals(State.INVALID);
		newDatabaseMenuItem.setVisible(valid);
		refreshMenuItem.setVisible(valid);
		restoreDatabaseMenuItem.setVisible(valid);
		settingsMenuItem.setVisible(valid);
		return true;
	}
	/**
	 * The clear argument is not used. Each call starts a fresh DisplayTask with the current query
	 * and the current showDatabaseDetails setting.
	 */
	@Override
	protected void display(boolean clear)
	{
		new DisplayTask(getApp(), this, query, settings
			.showDatabaseDetails).execute();
	}
	@Override
	protected String getCurrentSearch()
	{
		return query;
	}
	@Override
	protected String getTitleText()
	{
		return getString(R.string.databases);
	}
	/**
	 * Resets state to INVALID until a display finishes, then binds the views. Tapping a row opens
	 * the database named in that row's name view.
	 */
	@Override
	protected void initialize()
	{
		super.initialize();
		state = State.INVALID;
		setContentView(R.layout.porto_db1, R.id.porto_db_root);
		databasesView = findViewById(R.id
			.porto_db_database_list);
		databasesView.setOnItemClickListener(new AdapterView
			.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int
				position, long id)
			{
				TextView textView = view.findViewById(R.id
					.database_item_name);
				if(textView != null)
				{
					open(textView.getText().toString());
				}
			}
		});
		registerForContextMenu(databasesView);
		noDatabasesView = findViewById(R.id
			.porto_db_no_databases);
		searchView = findViewById(R.id.data_search);
		restoreDatabaseMenuView = findViewById(R.id
			.porto_db_restore_database_menu);
		// Registering the restore anchor view is what lets openContextMenu on it build the restore
		// menu in onCreateContextMenu.
		registerForContextMenu(restoreDatabaseMenuView);
		searchText = findViewById(R.id.data_search_text);
		searchCloseButton = findViewById(R.id.data_search_close);
		searchCloseButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				// The close button rebuilds the list only when a filter is active, so tapping it
				// with no query does nothing.
				if(query != null)
				{
					query = null;
					display(false);
				}
			}
		});
	}
	@Override
	protected void onNewIntent(Intent intent)
	{
		// A search intent sets a cleaned query and redraws without passing the intent to the base
		// class. Any other non-null intent clears the filter first and then goes to super.
		if(intent != null)
		{
			if(Intent.ACTION_SEARCH.equals(intent.getAction()))
			{
				query = cleanString(intent.getStringExtra(SearchManager.QUERY));
				display(false);
				return;
			}
			query = null;
			super.onNewIntent(intent);
		}
		else
		{
			super.onNewIntent(intent);
		}
	}
	@Override
	protected void onRestart()
	{
		super.onRestart();
		// The list is rebuilt when settings changed or when sizes are displayed, because database
		// sizes may have changed while the activity was stopped.
		if(settings.readSettings() || settings.showDatabaseDetails)
		{
			updateTitle();
			display(false);
		}
	}
	@Override
	protected void restoreInstanceState(Bundle savedInstanceState)
	{
		super.restoreInstanceState(savedInstanceState);
		// The restored query is also written into the launching intent's QUERY extra.
		query = cleanString(savedInstanceState.getString(ActivityAttribute
			.QUERY.value()));
		restoreDatabaseName = savedInstanceState.getString(ActivityAttribute
			.DATABASE_NAME.value());
		Intent intent = getIntent();
		if(intent != null)
		{
			intent.putExtra(ActivityAttribute.QUERY.value(), query);
		}
	}
	@Override
	protected void saveInstanceState(Bundle outState)
	{
		super.saveInstanceState(outState);
		outState.putString(ActivityAttribute.QUERY.value(), query);
		// restoreDatabaseName is saved so that a recreated instance still knows the restore target when
		// the picker returns.
		outState.putString(ActivityAttribute.DATABASE_NAME.value(),
			restoreDatabaseName);
	}
	/**
	 * Maps a display result to a state: null gives INVALID, an empty collection gives
	 * NO_DATABASES, and anything else gives HAS_DATABASES.
	 */
	protected void updateState(Collection<String> databases)
	{
		if(databases == null)
		{
			state = State.INVALID;
		}
		else if(databases.isEmpty())
		{
			state = State.NO_DATABASES;
		}
		else
		{
			state = State.HAS_DATABASES;
		}
	}
	private void backup(final String databaseName)
	{
		new BackupTask(getApp(), this, databaseName).execute();
	}
	private void delete(final String databaseName)
	{
		new DeleteTask(getApp(), this, databaseName).execute();
	}
	/**
	 * Follows the BackupTask convention. For example, a null result shows backup_success for the
	 * database, and "" shows backup_failure.
	 */
	private void finishBackup(final String backupPath, final String
		databaseName)
	{
		if(backupPath == null)
		{
			message(databaseName, R.string.backup_success);
		}
		else if(backupPath.length() == 0)
		{
			message(databaseName, R.string.backup_failure);
		}
		else
		{
			message(databaseName, backupPath);
		}
	}
	private void finishDelete(final boolean result, final String
		databaseName)
	{
		if(result)
		{
			display(false);
		}
		else
		{
			message(databaseName, R.string.invalid_database_name);
		}
	}
	/**
	 * Applies a DisplayTask result. State is updated first, so the options menu reflects it. A
	 * null list is shown as empty with the no-storage text, and an empty list shows no_databases.
	 * The search bar is visible only while a query is set.
	 */
	private void finishDisplay(Collection<String> databases, final Map<String, Long>
		databaseSizes)
	{
		updateState(databases);
		if(databases == null)
		{
			databases = Collections.emptyList();
			noDatabasesView.setText(R.string.no_storage_space);
			noDatabasesView.setVisibility(View.VISIBLE);
		}
		else if(databases.isEmpty())
		{
			noDatabasesView.setText(R.string.no_databases);
			noDatabasesView.setVisibility(View.VISIBLE);
		}
		else
		{
			noDatabasesView.setVisibility(View.GONE);
		}
		if(query == null)
		{
			searchText.setText("");
			searchView.setVisibility(View.GONE);
		}
		else
		{
			searchText.setText(query);
			searchView.setVisibility(View.VISIBLE);
		}
		ArrayAdapter<String> databasesAdapter;
		// The setting is read again here instead of taken from the task. If details were off when
		// the task was built, the map is empty and every row shows "??? KB".
		if(settings.showDatabaseDetails)
		{
			databasesAdapter = new ArrayAdapter<String>(this, R.layout
				.database_item2, R.id.database_item_name, databases
				.toArray(new String[databases.size()]))
			{
				@Override
				public View getView(int position, View convertView, ViewGroup
					parent)
				{
					View view = super.getView(position, convertView, parent);
					TextView nameTextView = view.findViewById(R.id
						.database_item_name);
					TextView sizeTextView = view.findViewById(R.id
						.database_item_size);
					if(nameTextView != null && sizeTextView != null)
					{
						String name = nameTextView.getText().toString();
						// Sizes are looked up by the name text in the row. For example, a map
						// holding notes→12 makes the "notes" row show "12 KB". The containsKey
						// check avoids unboxing a missing value.
						if(databaseSizes.containsKey(name))
						{
							long size = databaseSizes.get(name);
							sizeTextView.setText(size + " KB");
						}
						else
						{
							sizeTextView.setText("??? KB");
						}
					}
					return view;
				}
			};
		}
		else
		{
			databasesAdapter = new ArrayAdapter<String>(this, R.layout
				.database_item1, R.id.database_item_name, databases
				.toArray(new String[databases.size()]));
		}
		databasesView.setAdapter(databasesAdapter);
	}
	/**
	 * Success rebuilds the list so the new database appears. Failure reports the name as invalid.
	 */
	private void finishInitialize(final boolean result, final String
		databaseName)
	{
		if(result)
		{
			display(false);
		}
		else
		{
			message(databaseName, R.string.invalid_database_name);
		}
	}
	/**
	 * Nothing is shown when closeAll returns false.
	 */
	private void finishRefresh(final Boolean result)
	{
		if(result)
		{
			display(false);
		}
	}
	/**
	 * Failure reports the new name, since that is the name the user typed.
	 */
	private void finishRename(final boolean result, final String
		oldDatabaseName, final String newDatabaseName)
	{
		if(result)
		{
			display(false);
		}
		else
		{
			message(newDatabaseName, R.string.invalid_database_name);
		}
	}
	/**
	 * Success shows restore_success. The list is rebuilt only when a new database was added or
	 * sizes are shown, because restoring over an existing database does not change the names. An
	 * empty result shows restore_failure, and other text is shown as it is.
	 */
	private void finishRestore(final String result, final String
		databaseName, final boolean isNewDatabase)
	{
		if(result == null)
		{
			message(databaseName, R.string.restore_success);
			if(isNewDatabase || settings.showDatabaseDetails)
			{
				display(false);
			}
		}
		else if(result.length() == 0)
		{
			message(databaseName, R.string.restore_failure);
		}
		else
		{
			message(databaseName, result);
		}
	}
	/**
	 * Sends the file URI through a chooser with a generic binary type and no title.
	 */
	private void finishShare(final Uri result, final String databaseName)
	{
		if(result == null)
		{
			message(databaseName, R.string.invalid_file);
		}
		else
		{
			Intent shareIntent = new Intent();
			shareIntent.setAction(Intent.ACTION_SEND);
			shareIntent.putExtra(Intent.EXTRA_STREAM, result);
			shareIntent.setType("application/octet-stream");
			startActivity(Intent.createChooser(shareIntent, null));
		}
	}
	/**
	 * Success redraws only when sizes are displayed, because vacuum can shrink the file but does
	 * not change the names.
	 */
	private void finishVacuum(final boolean result, final String
		databaseName)
	{
		if(result)
		{
			message(databaseName, R.string.vacuum_success);
			if(settings.showDatabaseDetails)
			{
				display(false);
			}
		}
		else
		{
			message(databaseName, R.string.vacuum_failure);
		}
	}
	/**
	 * A null result shows database_error. Otherwise the dialog shows the name, path, size in KB
	 * and table count, and its OK button only closes it.
	 */
	private void finishDetails(final String databaseName, final Details
		details)
	{
		if(details == null)
		{
			message(R.string.database_error);
		}
		else
		{
			View view = getLayoutInflater().inflate(R.layout
				.database_details, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setView(view);
			TextView textView;
			textView = view.findViewById(R.id
				.details_database_name);
			textView.setText(databaseName);
			textView = view.findViewById(R.id
				.details_database_file_path);
			textView.setText(details.filePath);
			textView = view.findViewById(R.id
				.details_database_file_size);
			textView.setText(details.fileSize + " KB");
			textView = view.findViewById(R.id
				.details_database_table_count);
			textView.setText(Integer.toString(details.tableCount));
			builder.setPositiveButton(android.R.string.ok, new DialogInterface
				.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
				}
			});
			showNoKeyboard(builder);
		}
	}
	/**
	 * Returns null when the menu info is missing or the row has no view. Otherwise it returns the
	 * row's name view, which every handler uses to read the database name.
	 */
	private TextView getTextView(AdapterView.AdapterContextMenuInfo info)
	{
		if(info == null)
		{
			return null;
		}
		ViewGroup viewGroup = (ViewGroup)info.targetView;
		if(viewGroup != null)
		{
			return viewGroup.findViewById(R.id.database_item_name);
		}
		return null;
	}
	private void handleBackup(MenuItem item)
	{
		TextView textView = getTextView((AdapterView.AdapterContextMenuInfo)item
			.getMenuInfo());
		if(textView != null)
		{
			// The name is read from the row view when the user confirms, not when the menu item is
			// chosen.
			confirm(R.string.confirm_backup, new Runnable()
			{
				public void run()
				{
					backup(textView.getText().toString());
				}
			});
		}
	}
	private void handleDelete(MenuItem item)
	{
		TextView textView = getTextView((AdapterView.AdapterContextMenuInfo)item.getMenuInfo
			());
		if(textView != null)
		{
			// The confirmation text names "the database" in lower case using the English locale.
			confirm(R.string.confirm_deletion, getString(R.string
				.the_database).toLowerCase(Locale.ENGLISH), new Runnable()
			{
				public void run()
				{
					delete(textView.getText().toString());
				}
			});
		}
	}
	/**
	 * Asks for a name, trims it and checks it with FileUtil.isValid before starting
	 * InitializeTask. An invalid name is reported and nothing is created. Cancel does nothing.
	 */
	private void handleNewDatabase()
	{
		final View view = getLayoutInflater().inflate(R.layout
			.database_props, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(view);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface
			.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				CharSequence text = ((EditText)view.findViewById(R.id
					.database_props_name)).getText();
				String databaseName = (text == null) ? "" : text.toString()
					.trim();
				if(FileUtil.isValid(databaseName))
				{
					initialize(databaseName);
				}
				else
				{
					message(databaseName, R.string.invalid_database_name);
				}
			}
		});
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface
			.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
			}
		});
		show(builder);
	}
	private void handleOpen(MenuItem item)
	{
		TextView textView = getTextView((AdapterView.AdapterContextMenuInfo)item.getMenuInfo
			());
		if(textView != null)
		{
			open(textView.getText().toString());
		}
	}
	private void handleRefresh()
	{
		new RefreshTask(getApp(), this).execute();
	}
	/**
	 * The dialog is prefilled with the current name. The trimmed new name must pass
	 * FileUtil.isValid, and rename() skips the task when the name is unchanged.
	 */
	private void handleRename(MenuItem item)
	{
		TextView textView = getTextView((AdapterView.AdapterContextMenuInfo)item.getMenuInfo
			());
		if(textView != null)
		{
			View view = getLayoutInflater().inflate(R.layout
				.database_props, null);
			EditText editText = view.findViewById(R.id
				.database_props_name);
			final String oldDatabaseName = textView.getText().toString();
			editText.setText(oldDatabaseName);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setView(view);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface
				.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					CharSequence text = editText.getText();
					String newDatabaseName = (text == null) ? "" : text.toString()
						.trim();
					if(FileUtil.isValid(newDatabaseName))
					{
						rename(oldDatabaseName, newDatabaseName);
					}
					else
					{
						message(newDatabaseName, R.string.invalid_database_name);
					}
				}
			});
			builder.setNegativeButton(android.R.string.cancel, new DialogInterface
				.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
				}
			});
			show(builder);
		}
	}
	/**
	 * Stores the row's name before opening the restore anchor's menu, because onCreateContextMenu
	 * reads restoreMenuDatabaseName to build the per-database variant.
	 */
	private void handleRestore(MenuItem item)
	{
		TextView textView = getTextView((AdapterView.AdapterContextMenuInfo)item.getMenuInfo
			());
		if(textView != null)
		{
			CharSequence text = textView.getText();
			restoreMenuDatabaseName = (text == null) ? null : text.toString();
			post(new Runnable()
			{
				public void run()
				{
					openContextMenu(restoreDatabaseMenuView);
				}
			});
		}
	}
	/**
	 * Clearing the name first guarantees the general variant, even if an earlier per-database
	 * request left a value behind.
	 */
	private void handleRestoreDatabase()
	{
		restoreMenuDatabaseName = null;
		post(new Runnable()
		{
			public void run()
			{
				openContextMenu(restoreDatabaseMenuView);
			}
		});
	}
	/**
	 * With a name, BackupSelectionActivity lists backups for that database and answers with
	 * restore_request1. Without one, AllBackupSelectionActivity answers with restore_request2,
	 * which later prompts for a new database name.
	 */
	private void handleRestoreFromBackup(String databaseName)
	{
		if(databaseName != null)
		{
			Intent intent = new Intent(this, BackupSelectionActivity.class);
			intent.putExtra(ActivityAttribute.DATABASE_NAME.value(), databaseName);
			startActivityForResult(intent, R.id.restore_request1);
		}
		else
		{
			startActivityForResult(new Intent(this, AllBackupSelectionActivity
				.class), R.id.restore_request2);
		}
	}
	/**
	 * Any openable content of a generic binary type can be picked. The target name is stored
	 * before the picker starts, so onActivityResult, or a recreated instance through the saved
	 * state, can recover it.
	 */
	private void handleRestoreFromOther(String databaseName)
	{
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("application/octet-stream");
		restoreDatabaseName = databaseName;
		startActivityForResult(Intent.createChooser(intent, getString(R
			.string.select_backup_file)), R.id.file_request);
	}
	private void handleSearch()
	{
		onSearchRequested();
		// The options menu is invalidated after the search UI is requested.
		invalidateOptionsMenuAndUpdateProgress();
	}
	private void handleShare(MenuItem item)
	{
		TextView textView = getTextView((AdapterView.AdapterContextMenuInfo)item.getMenuInfo
			());
		if(textView != null)
		{
			share(textView.getText().toString());
		}
	}
	private void handleVacuum(MenuItem item)
	{
		final TextView textView = getTextView((AdapterView.AdapterContextMenuInfo)item
			.getMenuInfo());
		if(textView != null)
		{
			confirm(R.string.confirm_vacuum, new Runnable()
			{
				public void run()
				{
					vacuum(textView.getText().toString());
				}
			});
		}
	}
	private void handleDetails(MenuItem item)
	{
		TextView textView = getTextView((AdapterView.AdapterContextMenuInfo)item.getMenuInfo
			());
		if(textView != null)
		{
			details(textView);
		}
	}
	private void details(final TextView textView)
	{
		new DetailsTask(getApp(), this, textView.getText().toString()).execute();
	}
	/**
	 * This overload creates a new database and is separate from the lifecycle initialize().
	 */
	private void initialize(final String databaseName)
	{
		new InitializeTask(getApp(), this, databaseName).execute();
	}
	/**
	 * The current query is passed along, so the database screen opens with the same filter.
	 */
	private void open(final String databaseName)
	{
		Intent intent = new Intent(this, DatabaseActivity.class);
		intent.putExtra(ActivityAttribute.DATABASE_NAME.value(), databaseName);
		intent.putExtra(ActivityAttribute.QUERY.value(), query);
		startActivity(intent);
	}
	private void rename(final String oldDatabaseName, final String
		newDatabaseName)
	{
		// An unchanged name starts no task and shows no message.
		if(oldDatabaseName.equals(newDatabaseName))
		{
			return;
		}
		new RenameTask(getApp(), this, oldDatabaseName, newDatabaseName)
			.execute();
	}
	/**
	 * For a new database, the name returned by the selection activity prefills a dialog. The
	 * edited name is trimmed and validated, then confirmed before the task runs. Otherwise the
	 * restore only needs confirmation. The inner databaseName shadows the parameter with the
	 * edited value.
	 */
	private void restoreDatabaseFromBackup(final String databaseName, final
		String backupName, final boolean isNewDatabase)
	{
		if(isNewDatabase)
		{
			final View view = getLayoutInflater().inflate(R.layout
				.database_props, null);
			final EditText editText = view.findViewById(R.id
				.database_props_name);
			editText.setText(databaseName);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setView(view);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface
				.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					CharSequence text = editText.getText();
					String newDatabaseName = (text == null) ? "" : text.toString()
						.trim();
					if(FileUtil.isValid(newDatabaseName))
					{
						final String databaseName = newDatabaseName;
						confirm(R.string.confirm_restore, new Runnable()
						{
							public void run()
							{
								new RestoreFromBackupTask(getApp(), PortoDbActivity.this,
									databaseName, backupName, isNewDatabase).execute();
							}
						});
					}
					else
					{
						message(newDatabaseName, R.string.invalid_database_name);
					}
				}
			});
			builder.setNegativeButton(android.R.string.cancel, new DialogInterface
				.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
				}
			});
			show(builder);
		}
		else
		{
			confirm(R.string.confirm_restore, new Runnable()
			{
				public void run()
				{
					new RestoreFromBackupTask(getApp(), PortoDbActivity.this,
						databaseName, backupName, isNewDatabase).execute();
				}
			});
		}
	}
	/**
	 * This branches on a null name. onActivityResult passes isNewDatabase as exactly that test, so
	 * the two agree. The name dialog starts empty, and the trimmed entry must pass
	 * FileUtil.isValid before the confirmation.
	 */
	private void restoreDatabaseFromOther(final String databaseName, final Uri
		uri, final boolean isNewDatabase)
	{
		if(databaseName == null)
		{
			final View view = getLayoutInflater().inflate(R.layout
				.database_props, null);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setView(view);
			builder.setPositiveButton(android.R.string.ok, new DialogInterface
				.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					CharSequence text = ((EditText)view.findViewById(R.id
						.database_props_name)).getText();
					String newDatabaseName = (text == null) ? "" : text.toString()
						.trim();
					if(FileUtil.isValid(newDatabaseName))
					{
						final String databaseName = newDatabaseName;
						confirm(R.string.confirm_restore, new Runnable()
						{
							public void run()
							{
								new RestoreFromOtherTask(getApp(), PortoDbActivity.this,
									databaseName, uri, isNewDatabase).execute();
							}
						});
					}
					else
					{
						message(newDatabaseName, R.string.invalid_database_name);
					}
				}
			});
			builder.setNegativeButton(android.R.string.cancel, new DialogInterface
				.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
				}
			});
			show(builder);
		}
		else
		{
			confirm(R.string.confirm_restore, new Runnable()
			{
				public void run()
				{
					new RestoreFromOtherTask(getApp(), PortoDbActivity.this,
						databaseName, uri, isNewDatabase).execute();
				}
			});
		}
	}
	/**
	 * The chooser is started only after ShareTask has produced a URI.
	 */
	private void share(final String databaseName)
	{
		new ShareTask(getApp(), this, databaseName).execute();
	}
	private void vacuum(final String databaseName)
	{
		new VacuumTask(getApp(), this, databaseName).execute();
	}
}
