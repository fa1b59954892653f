/*
 * Replaces the custom window title with an action-bar layout that holds a title and a progress
 * bar, and shows the bar while the activity is busy. getTitleView runs on every title update,
 * installs the layout and captures the bar. refresh then calls
 * invalidateOptionsMenuAndUpdateProgress, which sets the bar's visibility on the UI queue.
 */
package com.allefen.lib.activity;

import android.app.ActionBar;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.allefen.portodb.R;

public abstract class BaseActivityWithProgress
  extends BaseActivity
{
  private ProgressBar progressBar;
  
  protected BaseActivityWithProgress()
  {
    progressBar = null;
  }
  
  public void invalidateOptionsMenuAndUpdateProgress()
  {
    invalidateOptionsMenu();
    post(new Runnable()
    {
      public void run()
      {
        if (progressBar != null) {
          progressBar.setVisibility(isBusy() ? View.VISIBLE : View.GONE);
        }
      }
    });
  }
  
  protected TextView getTitleView()
  {
    final ActionBar actionBar = getActionBar();
    actionBar.setCustomView(R.layout.action_bar);
    actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
    final View actionBarView = actionBar.getCustomView();
    final TextView titleView = actionBarView.findViewById(R.id.action_bar_title);
    progressBar = actionBarView.findViewById(R.id.action_bar_progress);
    return titleView;
  }
  
  /**
   * Left empty because the action bar takes the place of FEATURE_CUSTOM_TITLE.
   */
  protected void requestWindowFeatures() {}
}
