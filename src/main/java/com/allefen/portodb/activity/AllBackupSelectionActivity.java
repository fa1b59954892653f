package com.allefen.portodb.activity;

import android.content.Intent;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.allefen.portodb.PortoDbApplication;
import com.allefen.portodb.R;
import com.allefen.portodb.util.Task;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Allows a backup file of any database to be selected for restore or deleted.
 * 
 */
public class AllBackupSelectionActivity extends BaseDialogActivity {

	private ListView filesView = null;
	private TextView noBackupsView = null;

	private MenuItem restoreMenuItem = null;
	private MenuItem deleteMenuItem = null;
	private MenuItem deleteAllMenuItem = null;

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		super.onContextItemSelected(item);
		// Restore and delete both read the tags set in the adapter's getView, so they act on the
		// file the row was last bound to.
		if (item.equals(restoreMenuItem)) {
			final TextView textView = getTextView((AdapterView.AdapterContextMenuInfo) item
					.getMenuInfo());
			if (textView != null) {
				setResultAndFinish(textView);
			}
		} else if (item.equals(deleteMenuItem)) {
			final TextView text = getTextView((AdapterView.AdapterContextMenuInfo) item
					.getMenuInfo());
			if (text != null) {
				// Deletion is handed to confirm as a Runnable rather than run here. text is final
				// so the Runnable can capture it.
				confirm(R.string.confirm_deletion, getString(R.string.the_file)
						.toLowerCase(Locale.ENGLISH), new Runnable() {

					@Override
					public void run() {
						delete(text);
					}
				});
			}
		} else if (item.equals(deleteAllMenuItem)) {
			// Delete all covers the backups of every database, not just the row that was
			// long-pressed.
			confirm(R.string.confirm_deletion,
					getString(R.string.all_files).toLowerCase(Locale.ENGLISH),
					new Runnable() {

						@Override
						public void run() {
							deleteAll();
						}
					});
		}
		return false;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if (v.equals(filesView)) {
			final TextView textView = getTextView((AdapterView.AdapterContextMenuInfo) menuInfo);
			if (textView != null) {
				setMenuHeaderTitle(menu, textView.getText());
			}
			// The items are recreated each time the menu is built, and onContextItemSelected
			// matches against these latest instances with equals.
			restoreMenuItem = menu.add(R.string.restore);
			deleteMenuItem = menu.add(R.string.delete);
			deleteAllMenuItem = menu.add(R.string.delete_all);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void display(boolean updated) {

		// The display runs on a separate thread and calls finishDisplay() when
		// done.
		new DisplayTask(getApp(), this).execute();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected String getTitleText() {
		return getString(R.string.select_backup_file);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void initialize() {

		super.initialize();

		setContentView(R.layout.backups, R.id.backups_root);

		filesView = findViewById(R.id.backups_file_list);
		filesView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				final TextView textView = (TextView) view
						.findViewById(R.id.file_item_name);
				if (textView != null) {
					setResultAndFinish(textView);
				}
			}
		});
		// A long-press opens the menu built in onCreateContextMenu; a plain tap restores straight
		// away.
		registerForContextMenu(filesView);

		noBackupsView = findViewById(R.id.backups_no_backups);

	}

	/**
	 * Deletes a backup file (asynchronously).
	 * 
	 * @param text
	 *            The view with the file object.
	 */
	private void delete(TextView text) {
		final File file = (File) text.getTag(R.id.file_tag);
		// A row without a file tag is ignored.
		if (file == null) {
			return;
		}
		new DeleteTask(getApp(), this, file).execute();
	}

	/**
	 * Deletes all backup files (asynchronously).
	 */
	private void deleteAll() {
		new DeleteAllTask(getApp(), this).execute();
	}

	/**
	 * Called by the delete task when complete.
	 * 
	 * @param deleted
	 *            True if a file was deleted.
	 * @param files
	 *            The remaining files.
	 */
	private void finishDelete(boolean deleted,
			Map<String, Collection<File>> files) {
		// A failed delete leaves the list as shown, with no reload.
		if (!deleted) {
			return;
		}

		// With no backups left the dialog closes without setting a result, so the caller sees
		// RESULT_CANCELED.
		if (files.isEmpty()) {
			finish();
		} else {
			display(false);
		}
	}

	/**
	 * Called by the delete all task when complete.
	 * 
	 * @param deleted
	 *            True if any file was deleted.
	 */
	private void finishDeleteAll(boolean deleted) {
		if (!deleted) {
			return;
		}

		// Closes even if some files could not be deleted, without refreshing the list.
		finish();
	}

	/**
	 * Called by the display task when complete.
	 * 
	 * @param filesMap
	 *            The backups to display.
	 */
	private void finishDisplay(Map<String, Collection<File>> filesMap) {

		if (filesMap.isEmpty()) {
			noBackupsView.setVisibility(View.VISIBLE);
		} else {
			noBackupsView.setVisibility(View.GONE);
		}

		// Turns database name to files into absolute path to database name. Order follows the
		// iteration of filesMap, and a path listed under two databases keeps the name seen last.
		final Map<String, String> filesToDb = new LinkedHashMap<String, String>();//store file to db map
		for (Map.Entry<String, Collection<File>> entry : filesMap.entrySet()){
			for (File file : entry.getValue()){
				filesToDb.put(file.getAbsolutePath(), entry.getKey());
			}
		}

		// Bind the file paths to the view, but intercept the views to create
		// and use special views.
		ArrayAdapter<String> array = new ArrayAdapter<String>(this,
				R.layout.file_item2, R.id.file_item_name,
				new ArrayList<String>(filesToDb.keySet())) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				final View view = super.getView(position, convertView, parent);
				final TextView nameView = (TextView) view
						.findViewById(R.id.file_item_name);
				final TextView dateView = (TextView) view
						.findViewById(R.id.file_item_date);

				if ((nameView == null) || (dateView == null)) {
					return view;
				}

				// super.getView has just set the text to the item, the absolute path. That holds
				// for recycled rows too, so this reads the path before it is replaced below.
				final CharSequence text = nameView.getText();
				if ((text == null) || (text.length() < 1)) {
					return view;
				}

				// Set the date text of the view to the last modified/backup
				// date.
				final File file = new File(text.toString());
				String dbPath = filesToDb.get(text.toString());
				// The visible name becomes the database name. The path survives only in the file
				// tag, which delete and setResultAndFinish read.
				nameView.setText(dbPath);
                nameView.setTag(R.id.db_tag, dbPath);
				nameView.setTag(R.id.file_tag, file);
				// lastModified gives 0 for a missing file, so such a row shows the epoch date.
				final Date date = new Date(file.lastModified());
				dateView.setText(getDateTimeHelper().getDateTimeStr(date));

				return view;
			}
		};
		filesView.setAdapter(array);
	}

	/**
	 * Gets the text view object associated with the given context-menu info
	 * object.
	 * 
	 * @param menuInfo
	 *            The info whose associated text view to find.
	 * @return The text view or {@code null} if none can be found.
	 */
	private TextView getTextView(AdapterView.AdapterContextMenuInfo menuInfo) {
		if (menuInfo == null) {
			return null;
		}
		// The row layout root must be a ViewGroup for this cast to succeed.
		final ViewGroup group = (ViewGroup) menuInfo.targetView;
		if (group != null) {
			return group.findViewById(R.id.file_item_name);
		}
		return null;
	}

	/**
	 * Sets the result code, database name and backup file name to return to
	 * the caller. The intent contains extra values identified by
	 * {@link ActivityAttribute#DATABASE_NAME} and
	 * {@link ActivityAttribute#BACKUP_NAME}.
	 * 
	 * @param textView
	 *            The text view with the database name and file object.
	 */
	private void setResultAndFinish(TextView textView) {
		final Intent intent = new Intent();
		final String databaseName = (String) textView.getTag(R.id.db_tag);
		// With no database tag no data is returned; the caller gets RESULT_CANCELED.
		if(databaseName == null){
			setResult(RESULT_CANCELED);
		}else {
			intent.putExtra(ActivityAttribute.DATABASE_NAME.value(), databaseName);
			final File file = (File) textView.getTag(R.id.file_tag);
			if (file == null) {
				setResult(RESULT_CANCELED);
			} else {
				intent.putExtra(ActivityAttribute.BACKUP_NAME.value(),
						file.getAbsolutePath());
				setResult(RESULT_OK, intent);
			}
		}
		finish();
	}

	/**
	 * Task that deletes all backup files.
	 */
	private static class DeleteAllTask extends
			Task<Boolean, AllBackupSelectionActivity> {

		/**
		 * Constructor
		 * 
		 * @param app
		 *            The application object.
		 * @param activity
		 *            The activity to return control to.
		 */
		public DeleteAllTask(PortoDbApplication app,
				AllBackupSelectionActivity activity) {
			super(app, activity);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void finish(Boolean result) {
			getActivity().finishDeleteAll(result == true);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public Boolean run() {
			boolean retVal = false;
			Map<String, Collection<File>> files = getApp().getAllBackups();
			for (Collection<File> coFiles : files.values()){
				for (File file : coFiles){
					// Failures do not stop the loop; the result is true if at least one file was
					// deleted.
					if (getApp().delete(file)) {
						if (!retVal) {
							retVal = true;
						}
					}
				}
			}
			return retVal;
		}
	}

	/**
	 * Task that deletes a single file.
	 */
	private static class DeleteTask extends
			Task<Boolean, AllBackupSelectionActivity> {

		/**
		 * The file to delete.
		 */
		private final File file;

		/**
		 * The remaining backup files.
		 */
		private Map<String, Collection<File>> files = null;

		/**
		 * Constructor
		 * 
		 * @param app
		 *            The application object.
		 * @param activity
		 *            The activity to return control to.
		 * @param file
		 *            The backup file to delete.
		 */
		public DeleteTask(PortoDbApplication app,
				AllBackupSelectionActivity activity, File file) {
			super(app, activity);
			this.file = file;
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void finish(Boolean result) {
			getActivity().finishDelete(result == true, files);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public Boolean run() {
			final boolean retVal = getApp().delete(file);
			// Re-read after the delete so finishDelete can close the dialog once nothing is left.
			files = getApp().getAllBackups();
			return retVal;
		}
	}

	/**
	 * Task that loads the backup files of all databases.
	 */
	private static class DisplayTask extends
			Task<Map<String, Collection<File>>, AllBackupSelectionActivity> {

		/**
		 * Constructor
		 * 
		 * @param app
		 *            The application object.
		 * @param activity
		 *            The activity to return control to.
		 */
		public DisplayTask(PortoDbApplication app,
				AllBackupSelectionActivity activity) {
			super(app, activity);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void finish(Map<String, Collection<File>> files) {
			getActivity().finishDisplay(files);
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public Map<String, Collection<File>> run() {
			return getApp().getAllBackups();
		}
	}
}
