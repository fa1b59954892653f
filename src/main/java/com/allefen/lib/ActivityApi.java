/*
 * Holds the Activity getColor and requestPermissions calls that exist only from API 23, so
 * BaseActivity invokes them only after checking the SDK level.
 */
package com.allefen.lib;

import android.annotation.TargetApi;

import com.allefen.lib.activity.BaseActivity;

public final class ActivityApi
{
  @TargetApi(23)
  public static int getColor(final BaseActivity pActivity, final int pResourceId)
  {
    return pActivity.getColor(pResourceId);
  }
  
  @TargetApi(23)
  public static void requestPermissions(final BaseActivity pActivity, final String[] pPermissions, final int pRequestCode)
  {
    pActivity.requestPermissions(pPermissions,pRequestCode);
  }
}
