/*
 * Base activity that gives each screen a string id built from its class name and getIds, registers
 * under that id in the application's task registry, and swallows touches while tasks under the id
 * are pending. refresh is the central sequence: recompute the id and move the registration, call
 * the subclass's initialize, update the title and menu, then either request missing permissions or
 * display. onCreate and onNewIntent both run refresh, while onDestroy dismisses dialogs and
 * detaches. Dialogs go through createDialog or createDialogNoKeyboard and are tracked, so showing
 * a new one or destroying the activity dismisses the old ones. Version-dependent TimePicker, color
 * and drawable calls are wrapped as well.
 */
package com.allefen.lib.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.SQLException;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.allefen.lib.ActivityApi;
import com.allefen.lib.BaseApplication;
import com.allefen.lib.util.Log;
import com.allefen.portodb.R;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public abstract class BaseActivity
  extends Activity
{
  /**
   * Key into BaseApplication's task registry; set by refresh and null before the first refresh.
   */
  protected String id;
  
  /**
   * Dialogs created here and not yet dismissed through dismissDialog or dismissDialogs.
   */
  private final List<AlertDialog> dialogs;
  
  /**
   * Set only by the two-argument setContentView; when non-null, post queues on this view instead
   * of calling runOnUiThread.
   */
  private ViewGroup rootView;
  
  protected BaseActivity()
  {
    id = null;
    rootView = null;
    dialogs = new LinkedList<AlertDialog>();
  }
  
  // Touches are swallowed while tasks of this activity are running
  public boolean dispatchTouchEvent(final MotionEvent pEvent)
  {
    // Returning true marks the event handled without passing it to any view.
    if (isBusy()) {
      return true;
    }
    return super.dispatchTouchEvent(pEvent);
  }
  
  protected abstract void display(boolean pRefresh);
  
  /**
   * Called at the end of refresh; empty here, and BaseActivityWithProgress overrides it.
   */
  public void invalidateOptionsMenuAndUpdateProgress()
  {
  }
  
  /**
   * The cast throws ClassCastException unless the application class extends BaseApplication.
   */
  public BaseApplication getApp()
  {
    return (BaseApplication)getApplicationContext();
  }
  
  public String getId()
  {
    return id;
  }
  
  /**
   * Extra id parts that computeId appends to the class name; null gives an id of only the simple
   * class name.
   */
  protected String[] getIds()
  {
    return null;
  }
  
  protected abstract String getTitleText();
  
  protected abstract void initialize();
  
  /**
   * Reacts only to the request sent by requestPermissions and shows one message if any permission
   * was denied. display(true) runs in every case, because refresh skipped it while the request was
   * pending.
   */
  public void onRequestPermissionsResult(final int pRequestCode, final String[] pPermissions, final int[] pGrantResults)
  {
    if (pRequestCode == R.id.permission_request)
    {
      for (final int curGrantResult : pGrantResults)
      {
        if (curGrantResult != PackageManager.PERMISSION_GRANTED)
        {
          message(R.string.permission_denied);
          break;
        }
      }
      display(true);
    }
  }
  
  /**
   * From API 24 every intent started for a result gets FLAG_GRANT_WRITE_URI_PERMISSION; setFlags
   * replaces any flags the caller had set.
   */
  public void startActivityForResult(final Intent pIntent, final int pRequestCode)
  {
    if (Build.VERSION.SDK_INT >= 24) {
      pIntent.setFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    }
    super.startActivityForResult(pIntent, pRequestCode);
  }
  
  public int getSystemTheme()
  {
    return BaseApplication.getSystemTheme(getResources());
  }
  
  protected void changeLanguage(final String pLanguage)
  {
    getApp().changeLanguage(this, pLanguage);
  }
  
  /**
   * Trims the value and maps null, empty and whitespace-only input to null; for example "  ab "
   * gives "ab".
   */
  protected String cleanString(final String pValue)
  {
    if (pValue == null) {
      return null;
    }
    final String value = pValue.trim();
    return value.length() != 0 ? value : null;
  }
  
  protected void clearTitle()
  {
    updateTitle(null);
  }
  
  protected void confirm(final CharSequence pMessage, final CharSequence pArg, final Runnable pAction)
  {
    confirm(pMessage, pArg, pAction, false);
  }
  
  /**
   * Text is pMessage with every "%" replaced by pArg, so "Delete %?" with "Item" reads "Delete
   * Item?". OK runs pAction, and with pFinish both Cancel and cancelling the dialog finish the
   * activity. showNoKeyboard closes any tracked dialog first.
   */
  protected void confirm(final CharSequence pMessage, final CharSequence pArg, final Runnable pAction, final boolean pFinish)
  {
    final LayoutInflater layoutInflater = getLayoutInflater();
    final View layout = layoutInflater.inflate(R.layout.confirm,null);
    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setView(layout);
    final TextView textView = layout.findViewById(R.id.confirm_text);
    String message = pMessage.toString();
    // A null or empty pArg leaves every % in the text unchanged.
    if ((pArg != null) && (pArg.length() > 0)) {
      message = message.replace("%", pArg);
    }
    textView.setText(message);
    builder.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener()
    {
      public void onClick(final DialogInterface pDialog, final int pWhich)
      {
        pAction.run();
      }
    });
    builder.setNegativeButton(android.R.string.cancel,new DialogInterface.OnClickListener()
    {
      public void onClick(final DialogInterface pDialog, final int pWhich)
      {
        if (pFinish) {
          BaseActivity.this.finish();
        }
      }
    });
    if (pFinish) {
      builder.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        public void onCancel(final DialogInterface pDialog)
        {
          BaseActivity.this.finish();
        }
      });
    }
    showNoKeyboard(builder);
  }
  
  protected void confirm(final CharSequence pMessage, final int pArgId, final Runnable pAction)
  {
    confirm(pMessage, getString(pArgId), pAction, false);
  }
  
  protected void confirm(final CharSequence pMessage, final Runnable pAction)
  {
    confirm(pMessage, null, pAction, false);
  }
  
  protected void confirm(final int pMessageId, final CharSequence pArg, final Runnable pAction)
  {
    confirm(getString(pMessageId), pArg, pAction, false);
  }
  
  protected void confirm(final int pMessageId, final CharSequence pArg, final Runnable pAction, final boolean pFinish)
  {
    confirm(getString(pMessageId),pArg, pAction,pFinish);
  }
  
  protected void confirm(final int pMessageId, final int pArgId, final Runnable pAction)
  {
    confirm(getString(pMessageId), getString(pArgId), pAction, false);
  }
  
  protected void confirm(final int pMessageId, final Runnable pAction)
  {
    confirm(getString(pMessageId), null, pAction, false);
  }
  
  /**
   * The copy is skipped if no clipboard service is returned.
   */
  protected void copyToClipboard(final CharSequence pText)
  {
    ClipData clip = ClipData.newPlainText(getString(R.string.copy_value),pText);
    if (clip != null)
    {
      ClipboardManager clipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);
      if (clipboard != null) {
        clipboard.setPrimaryClip(clip);
      }
    }
  }
  
  /**
   * Creates a full-width, bottom-anchored, tracked dialog. When it shows with an EditText focused,
   * that text is selected and the soft keyboard is requested 200 ms later.
   */
  protected AlertDialog createDialog(final AlertDialog.Builder pBuilder)
  {
    final AlertDialog dialog = pBuilder.create();
    dialogs.add(dialog);
    dialog.setOnShowListener(new DialogInterface.OnShowListener()
    {
      public void onShow(final DialogInterface pDialog)
      {
        if (dialog != null)
        {
          final View focus = dialog.getCurrentFocus();
          if ((focus instanceof EditText)) {
            // Selection runs after onShow returns, and the keyboard request is queued on the field
            // itself with the delay.
            post(new Runnable()
            {
              public void run()
              {
                ((EditText) focus).selectAll();
                final InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
                if (imm != null) {
                  focus.postDelayed(new Runnable()
                  {
                    public void run()
                    {
                      imm.showSoftInput(focus,0);
                    }
                  },200L);
                }
              }
            });
          }
        }
      }
    });
    Window window = dialog.getWindow();
    if (window != null)
    {
      window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,WindowManager.LayoutParams.WRAP_CONTENT);
      window.setGravity(Gravity.BOTTOM);
    }
    return dialog;
  }
  
  /**
   * Tracked like createDialog but vertically centred, with no focus or keyboard handling.
   */
  protected AlertDialog createDialogNoKeyboard(final AlertDialog.Builder pBuilder)
  {
    AlertDialog dialog = pBuilder.create();
    dialogs.add(dialog);
    Window window = dialog.getWindow();
    if (window != null)
    {
      window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,WindowManager.LayoutParams.WRAP_CONTENT);
      window.setGravity(Gravity.CENTER_VERTICAL);
    }
    return dialog;
  }
  
  /**
   * Dialogs dismissed any other way stay in the list until dismissDialogs runs.
   */
  protected void dismissDialog(final AlertDialog pDialog)
  {
    pDialog.dismiss();
    dialogs.remove(pDialog);
  }
  
  /**
   * Runs before each show and showNoKeyboard, so those calls leave only the new dialog open.
   */
  protected void dismissDialogs()
  {
    for (AlertDialog curDialog : dialogs) {
      curDialog.dismiss();
    }
    dialogs.clear();
  }
  
  /**
   * The theme-aware Activity.getColor is used from API 23, and the deprecated Resources call only
   * below that.
   */
  @SuppressWarnings("deprecation")
  @TargetApi(23)
  protected int getColorValue(final int pResourceId)
  {
    if (Build.VERSION.SDK_INT >= 23) {
      return ActivityApi.getColor(this, pResourceId);
    }
    return getResources().getColor(pResourceId);
  }
  
  /**
   * TimePicker's hour and minute accessors changed names in API 23; getMinute and setTime switch
   * the same way.
   */
  @TargetApi(23)
  protected Integer getHour(final TimePicker pTimePicker)
  {
    if (Build.VERSION.SDK_INT >= 23) {
      return pTimePicker.getHour();
    }
    return pTimePicker.getCurrentHour();
  }
  
  @TargetApi(23)
  protected Integer getMinute(final TimePicker pTimePicker)
  {
    if (Build.VERSION.SDK_INT >= 23) {
      return pTimePicker.getMinute();
    }
    return pTimePicker.getCurrentMinute();
  }
  
  protected ViewGroup getRootView()
  {
    return rootView;
  }
  
  /**
   * Depends on FEATURE_CUSTOM_TITLE, which requestWindowFeatures asks for in onCreate; a null
   * result makes updateTitle fall back to setTitle.
   */
  protected TextView getTitleView()
  {
    getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.title_bar);
    return findViewById(R.id.title_bar);
  }
  
  /**
   * Busy while the application holds any task under this activity's current id.
   */
  protected boolean isBusy()
  {
    return getApp().getTaskCount(id) > 0;
  }
  
  protected void logException(final SQLException pException)
  {
    Log.logException(getClass(), pException);
  }
  
  protected void message(final CharSequence pMessage)
  {
    message(null, pMessage, false);
  }
  
  protected void message(final CharSequence pTitle, final CharSequence pMessage)
  {
    message(pTitle,pMessage,false);
  }
  
  /**
   * Shows a single OK dialog and hides the title view for a null or empty pTitle; with pFinish,
   * both OK and cancelling close the activity.
   */
  protected void message(final CharSequence pTitle, final CharSequence pMessage, final boolean pFinish)
  {
    LayoutInflater layoutInflater = getLayoutInflater();
    View layout = layoutInflater.inflate(R.layout.message,null);
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setView(layout);
    TextView textView = layout.findViewById(R.id.message_text);
    TextView titleView = layout.findViewById(R.id.message_title);
    textView.setText(pMessage);
    if ((pTitle == null) || (pTitle.length() == 0)) {
      titleView.setVisibility(View.GONE);
    } else {
      titleView.setText(pTitle);
    }
    builder.setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener()
    {
      public void onClick(final DialogInterface pDialog, final int pWhich)
      {
        if (pFinish) {
          BaseActivity.this.finish();
        }
      }
    });
    if (pFinish) {
      builder.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        public void onCancel(final DialogInterface pDialog)
        {
          BaseActivity.this.finish();
        }
      });
    }
    showNoKeyboard(builder);
  }
  
  protected void message(final CharSequence pTitle, final int pMessageId)
  {
    message(pTitle, getString(pMessageId), false);
  }
  
  protected void message(final int pMessageId)
  {
    message(null, getString(pMessageId), false);
  }
  
  protected void message(final int pMessageId, final boolean pFinish)
  {
    message(null, getString(pMessageId), pFinish);
  }
  
  protected void message(final int pTitleId, final CharSequence pMessage)
  {
    message(getString(pTitleId), pMessage, false);
  }
  
  protected void message(final int pTitleId, final int pMessageId)
  {
    message(getString(pTitleId), getString(pMessageId), false);
  }
  
  /**
   * Window features must be requested before content is set, and saved state is restored before
   * refresh so that computeId and initialize see it.
   */
  protected void onCreate(final Bundle pBundle)
  {
    super.onCreate(pBundle);
    requestWindowFeatures();
    if (pBundle != null) {
      restoreInstanceState(pBundle);
    }
    refresh();
  }
  
  /**
   * Detaching clears the tasks' reference to this destroyed instance.
   */
  protected void onDestroy()
  {
    dismissDialogs();
    getApp().detachActivity(id);
    super.onDestroy();
  }
  
  /**
   * setIntent makes getIntent return the new intent before refresh rebuilds the screen; the id may
   * change and move the registration.
   */
  protected void onNewIntent(final Intent pIntent)
  {
    super.onNewIntent(pIntent);
    if (pIntent != null)
    {
      setIntent(pIntent);
      dismissDialogs();
      refresh();
    }
  }
  
  /**
   * restoreInstanceState can therefore run twice for one bundle, once from onCreate and once here,
   * so overrides must tolerate a repeat.
   */
  protected void onRestoreInstanceState(final Bundle pBundle)
  {
    super.onRestoreInstanceState(pBundle);
    if (pBundle != null) {
      restoreInstanceState(pBundle);
    }
  }
  
  protected void onSaveInstanceState(final Bundle pBundle)
  {
    super.onSaveInstanceState(pBundle);
    if (pBundle != null) {
      saveInstanceState(pBundle);
    }
  }
  
  /**
   * runOnUiThread runs the task at once when the caller is already on the UI thread, whereas
   * rootView.post always queues it.
   */
  protected void post(final Runnable pRunnable)
  {
    if (rootView == null) {
      runOnUiThread(pRunnable);
    } else {
      rootView.post(pRunnable);
    }
  }
  
  /**
   * Detaches the old id only when the new one differs, then attaches under the current id.
   * display(true) is skipped while a permission request is pending, and onRequestPermissionsResult
   * calls it afterwards.
   */
  protected void refresh()
  {
    final String oldId = id;
    id = computeId();
    if ((oldId != null) && (!oldId.equals(id))) {
      getApp().detachActivity(oldId);
    }
    getApp().attachActivity(id,this);
    initialize();
    updateTitle();
    invalidateOptionsMenuAndUpdateProgress();
    if (!requestPermissions()) {
      display(true);
    }
  }
  
  /**
   * Returns true only when a request was actually sent: API 23 or above and at least one non-null
   * listed permission not yet granted. With three permissions of which one is missing, a
   * one-element array is sent.
   */
  @TargetApi(23)
  protected boolean requestPermissions()
  {
    if (Build.VERSION.SDK_INT >= 23)
    {
      final String[] permissions = getApp().getPermissions();
      if (permissions == null) {
        return false;
      }
      int permissionCount = permissions.length;
      if (permissionCount == 0) {
        return false;
      }
      List<String> permissionList = null;
      for (final String curPermission : permissions) {
        if ((curPermission != null) && (checkCallingOrSelfPermission(curPermission) != PackageManager.PERMISSION_GRANTED))
        {
          if (permissionList == null) {
            // Sized for the case where every permission is missing.
            permissionList = new ArrayList<String>(permissionCount);
          }
          permissionList.add(curPermission);
        }
      }
      if (permissionList == null) {
        return false;
      }
      permissionCount = permissionList.size();
      ActivityApi.requestPermissions(this, permissionList.toArray(new String[permissionCount]),R.id.permission_request);
      return true;
    }
    return false;
  }
  
  protected void requestWindowFeatures()
  {
    requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
  }
  
  protected void restoreInstanceState(final Bundle pBundle)
  {
  }
  
  protected void saveInstanceState(final Bundle pBundle)
  {
  }
  
  /**
   * Records the root view so that post queues on it.
   */
  protected void setContentView(final int pResId, final int pRootViewId)
  {
    setContentView(pResId);
    rootView = findViewById(pRootViewId);
  }
  
  /**
   * Recycles the bitmap currently shown before replacing it, so a bitmap passed here must not
   * still be displayed elsewhere. A null bitmap shows the square placeholder and returns false.
   */
  protected boolean setImage(final ImageView pImageView, final Bitmap pBitmap)
  {
    Drawable prevDrawable = pImageView.getDrawable();
    if ((prevDrawable instanceof BitmapDrawable))
    {
      Bitmap prevBitmap = ((BitmapDrawable)prevDrawable).getBitmap();
      if (prevBitmap != null) {
        prevBitmap.recycle();
      }
    }
    if (pBitmap == null)
    {
      // Below API 22 the deprecated Resources.getDrawable is used.
      if (Build.VERSION.SDK_INT >= 22) {
        pImageView.setImageDrawable(getDrawable(R.drawable.square));
      } else {
        pImageView.setImageDrawable(getResources().getDrawable(R.drawable.square));
      }
      return false;
    }
    pImageView.setImageBitmap(pBitmap);
    return true;
  }
  
  protected void setMenuHeaderTitle(final ContextMenu pMenu, final CharSequence pTitle)
  {
    LayoutInflater layoutInflater = getLayoutInflater();
    View view = layoutInflater.inflate(R.layout.menu_title,null);
    TextView menuTitle = view.findViewById(R.id.menu_title);
    menuTitle.setText(pTitle);
    pMenu.setHeaderView(view);
  }
  
  protected void setMenuHeaderTitle(final ContextMenu pMenu, final int pTitleId)
  {
    LayoutInflater layoutInflater = getLayoutInflater();
    View view = layoutInflater.inflate(R.layout.menu_title,null);
    TextView menuTitle = view.findViewById(R.id.menu_title);
    menuTitle.setText(pTitleId);
    pMenu.setHeaderView(view);
  }
  
  @TargetApi(23)
  protected void setTime(final TimePicker pTimePicker, final int pHour, final int pMinute)
  {
    if (Build.VERSION.SDK_INT >= 23)
    {
      pTimePicker.setHour(pHour);
      pTimePicker.setMinute(pMinute);
    }
    else
    {
      pTimePicker.setCurrentHour(Integer.valueOf(pHour));
      pTimePicker.setCurrentMinute(Integer.valueOf(pMinute));
    }
  }
  
  /**
   * Closes open tracked dialogs and then shows the keyboard-aware variant.
   */
  protected void show(final AlertDialog.Builder pBuilder)
  {
    dismissDialogs();
    createDialog(pBuilder).show();
  }
  
  protected void showNoKeyboard(final AlertDialog.Builder pBuilder)
  {
    dismissDialogs();
    createDialogNoKeyboard(pBuilder).show();
  }
  
  protected void updateTitle()
  {
    updateTitle(getTitleText());
  }
  
  /**
   * Builds "SimpleName.part1.part2", trimming each part and skipping null or blank ones; class
   * Edit with parts " 7 ", null and "" gives "Edit.7".
   */
  private String computeId()
  {
    final StringBuilder builder = new StringBuilder(getClass().getSimpleName());
    final String[] ids = getIds();
    if (ids != null) {
      for (final String curId : ids) {
        if (curId != null)
        {
          String curIdClean = curId.trim();
          if (curIdClean.length() != 0) {
            builder.append('.').append(curIdClean);
          }
        }
      }
    }
    return builder.toString();
  }
  
  /**
   * Without a custom title view the window title is set; otherwise an empty title hides the view
   * and clears its text.
   */
  private void updateTitle(final String pTitleText)
  {
    TextView titleView = getTitleView();
    if (titleView == null)
    {
      setTitle(pTitleText);
    }
    else if ((pTitleText == null) || (pTitleText.length() == 0))
    {
      titleView.setVisibility(View.GONE);
      titleView.setText(null);
    }
    else
    {
      titleView.setVisibility(View.VISIBLE);
      titleView.setText(pTitleText);
    }
  }
}
