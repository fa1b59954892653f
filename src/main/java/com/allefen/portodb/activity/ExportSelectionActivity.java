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
import java.util.Locale;

/**
 * Dialog activity that displays available export files in a list and, if an item is clicked, returns the selected
 * file to the parent activity.
 * 
 */
public class ExportSelectionActivity
      extends BaseDialogActivity {

   /**
    * Task for deleting all export files.
    * 
    */
   private static class DeleteAllTask
         extends Task<Boolean, ExportSelectionActivity> {

      public DeleteAllTask(PortoDbApplication app, ExportSelectionActivity activity) {
         super(app, activity);
      }

      @Override
      public void finish(Boolean result) {
         getActivity().finishDeleteAll(result);
      }

      @Override
      public Boolean run() {
         boolean changed = false;
         Collection<File> files = getApp().getExports();
         for (File file : files) {
            // The delete call comes first in the condition, so it still runs for every file after
            // changed is true. The result is true if at least one deletion succeeded, and false
            // for an empty list.
            if (getApp().delete(file) && !changed) {
               changed = true;
            }
         }
         return changed;
      }
   }

   /**
    * Task for deleting export files.
    * 
    */
   private static class DeleteTask
         extends Task<Boolean, ExportSelectionActivity> {

      /**
       * The file to delete.
       */
      private final File file;
      /**
       * File list after deletion.
       */
      private Collection<File> files = null;

      /**
       * Constructs an instance bound the specified activity, to delete the specified file.
       * 
       * @param app
       *           The application instance.
       * @param activity
       *           The export selection activity.
       * @param file
       *           The file to delete.
       */
      public DeleteTask(PortoDbApplication app, ExportSelectionActivity activity, File file) {
         super(app, activity);
         this.file = file;
      }

      @Override
      public void finish(Boolean result) {
         getActivity().finishDelete(result, files);
      }

      @Override
      public Boolean run() {
         boolean rtn = getApp().delete(file);
         // The list is re-read after the deletion so finishDelete can close the dialog once the
         // last file is gone.
         files = getApp().getExports();
         return rtn;
      }

   }

   /**
    * Task for listing the available export files.
    * 
    */
   private static class DisplayTask
         extends Task<Collection<File>, ExportSelectionActivity> {

      public DisplayTask(PortoDbApplication app, ExportSelectionActivity activity) {
         super(app, activity);
      }

      @Override
      public void finish(Collection<File> result) {
         getActivity().finishDisplay(result);
      }

      @Override
      public Collection<File> run() {
         return getApp().getExports();
      }
   }

   /**
    * The database name.
    */
   private String databaseName = null;
   /**
    * The list of available export files.
    */
   private ListView filesView = null;
   /**
    * Delete all files.
    */
   private MenuItem deleteAllMenuItem = null;
   /**
    * Delete the selected file.
    */
   private MenuItem deleteMenuItem = null;
   /**
    * Import the selected file.
    */
   private MenuItem importMenuItem = null;
   /**
    * The message displayed if no files exist.
    */
   private TextView noFilesView = null;
   /**
    * The table name.
    */
   private String tableName = null;

   @Override
   public boolean onContextItemSelected(MenuItem item) {
      super.onContextItemSelected(item);
      // The items compared here are those created by the latest onCreateContextMenu. Until a menu
      // has been shown, these fields are null and no branch matches.
      if (item.equals(importMenuItem)) {
         AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
         final TextView textView = getTextView(info);
         if (textView != null) {
            setResultAndFinish(textView);
         }
      } else if (item.equals(deleteMenuItem)) {
         AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
         final TextView textView = getTextView(info);
         if (textView != null) {
            // The deletion runs only from the confirmation callback. Declining deletes nothing.
            confirm(R.string.confirm_deletion, getString(R.string.the_file).toLowerCase(Locale.ENGLISH), new Runnable() {
               @Override
               public void run() {
                  delete(textView);
               }
            });
         }
      } else if (item.equals(deleteAllMenuItem)) {
         confirm(R.string.confirm_deletion, getString(R.string.all_files).toLowerCase(Locale.ENGLISH), new Runnable() {
            @Override
            public void run() {
               deleteAll();
            }
         });
      }
      // Returning false leaves the item unconsumed by this method.
      return false;
   }

   @Override
   public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
      super.onCreateContextMenu(menu, view, menuInfo);
      if (view.equals(filesView)) {
         AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
         TextView textView = getTextView(info);
         if (textView != null) {
            setMenuHeaderTitle(menu, textView.getText());
         }
         // New items are added each time the menu opens, and they replace the fields that
         // onContextItemSelected compares against.
         importMenuItem = menu.add(R.string.import_file);
         deleteMenuItem = menu.add(R.string.delete);
         deleteAllMenuItem = menu.add(R.string.delete_all);
      }
   }

   /**
    * The dialog is identified by its table, as the other screens are by their names.
    */
   @Override
   protected String[] getIds() {
      return new String[] { getIntent().getStringExtra(ActivityAttribute.TABLE_NAME.value()) };
   }

   /**
    * Starts a task that loads the export files and updates the list. This method is invoked on the UI thread.
    * 
    * @param initialize
    *           Specifies whether this is the initial display.
    */
   @Override
   protected void display(boolean initialize) {
      // The initialize flag is not used. Every call reloads the list on a background task.
      new DisplayTask(getApp(), this).execute();
   }

   @Override
   protected String getTitleText() {
      return getString(R.string.select_export_file);
   }

   /**
    * Sets up the views and reads the database and table names from the intent. This method is invoked on the UI
    * thread.
    */
   @Override
   protected void initialize() {
      super.initialize();
      setContentView(R.layout.exports, R.id.exports_root);
      filesView = findViewById(R.id.exports_file_list);
      filesView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
         @Override
         public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            TextView textView = view.findViewById(R.id.file_item_name);
            if (textView != null) {
               setResultAndFinish(textView);
            }
         }
      });
      registerForContextMenu(filesView);
      noFilesView = findViewById(R.id.exports_no_files);
      Intent intent = getIntent();
      databaseName = intent.getStringExtra(ActivityAttribute.DATABASE_NAME.value());
      tableName = intent.getStringExtra(ActivityAttribute.TABLE_NAME.value());
   }

   // Private Method

   /**
    * Starts a thread to delete the specified file. This method is invoked on the UI thread.
    * 
    * @param textView
    *           The text view for the file to delete.
    */
   private void delete(TextView textView) {
      // A row whose tag was never set yields null, and then nothing is deleted.
      File file = (File) textView.getTag();
      if (file != null) {
         new DeleteTask(getApp(), this, file).execute();
      }
   }

   /**
    * Starts a thread to delete all files. This method is invoked on the UI thread.
    */
   private void deleteAll() {
      new DeleteAllTask(getApp(), this).execute();
   }

   /**
    * Called after the file is deleted. This method is invoked on the UI thread.
    * 
    * @param result
    *           The result of the deletion.
    * @param files
    *           The list of existing files to import.
    */
   private void finishDelete(boolean result, Collection<File> files) {
      if (result) {
         // files is set in run before the result is returned, so it is filled whenever result is
         // true.
         if (files.isEmpty()) {
            finish();
         } else {
            display(false);
         }
      }
   }

   /**
    * Called after deleting all files. This method is invoked on the UI thread.
    * 
    * @param result
    *           The result of deleting all files.
    */
   private void finishDeleteAll(boolean result) {
      // The dialog stays open when no file could be deleted.
      if (result) {
         finish();
      }
   }

   /**
    * Called to display a list of available export files. This method is invoked on the UI thread.
    * 
    * @param files
    *           The result of the list.
    */
   private void finishDisplay(Collection<File> files) {
      if (files.isEmpty()) {
         // The message is the no_files string followed by " PortoDB/Export".
         StringBuilder builder = new StringBuilder(getString(R.string.no_files));
         builder.append(' ');
         builder.append("PortoDB");
         builder.append('/');
         builder.append("Export");
         noFilesView.setText(builder.toString());
         noFilesView.setVisibility(View.VISIBLE);
      } else {
         noFilesView.setVisibility(View.GONE);
      }
      // Absolute paths go into the adapter so getView can rebuild each File from the row text.
      Collection<String> fileNames = new ArrayList<String>(files.size());
      for (File file : files) {
         fileNames.add(file.getAbsolutePath());
      }
      ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.file_item1, R.id.file_item_name, fileNames
            .toArray(new String[fileNames.size()])) {
         @Override
         public View getView(int pos, View convertView, ViewGroup parent) {
            View view = super.getView(pos, convertView, parent);
            TextView textView = view.findViewById(R.id.file_item_name);
            if (textView != null) {
               CharSequence text = textView.getText();
               if (text != null && text.length() > 0) {
                  // Show only the file name and keep the file itself as the tag
                  File file = new File(text.toString());
                  // super.getView resets the text to the absolute path on every call, so a
                  // recycled row is never parsed from a bare name.
                  textView.setText(file.getName());
                  // The File tag is what delete and setResultAndFinish read. The displayed text
                  // holds only the name.
                  textView.setTag(file);
               }
            }
            return view;
         }
      };
      filesView.setAdapter(adapter);
   }

   /**
    * Returns the text view for the specified context menu info.
    * 
    * @param info
    *           The context menu info.
    * @return The text view for the specified context menu info.
    */
   private TextView getTextView(AdapterView.AdapterContextMenuInfo info) {
      TextView rtn = null;
      if (info != null) {
         // The row layout's root must be a ViewGroup, or this cast throws.
         ViewGroup target = (ViewGroup) info.targetView;
         if (target != null) {
            rtn = target.findViewById(R.id.file_item_name);
         }
      }
      return rtn;
   }
   /**
    * Returns the selected file to the parent activity. This method is invoked on the UI thread.
    * 
    * @param textView
    *           The text view for the selected item.
    */
   private void setResultAndFinish(TextView textView) {
      Intent intent = new Intent();
      // The database and table names are returned with the file so the parent knows where the
      // import applies.
      intent.putExtra(ActivityAttribute.DATABASE_NAME.value(), databaseName);
      intent.putExtra(ActivityAttribute.TABLE_NAME.value(), tableName);
      File file = (File) textView.getTag();
      // An untagged row cancels without attaching the intent.
      if (file == null) {
         setResult(RESULT_CANCELED);
      } else {
         intent.putExtra(ActivityAttribute.EXPORT_NAME.value(), file.getAbsolutePath());
         setResult(RESULT_OK, intent);
      }
      finish();
   }
}
