/*
 * Builds a settings screen from the XML resource a subclass returns. It stays registered as a
 * listener on that screen's shared preferences only between onResume and onPause, so change
 * callbacks arrive only while the screen is in the foreground. The callback here does nothing, so
 * subclasses override it to react.
 */
package com.allefen.lib.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.allefen.lib.BaseApplication;

/**
 * Shows the preferences of getPreferenceResourceId and listens to their changes while the screen
 * is shown.
 */
@SuppressWarnings("deprecation")
public abstract class BaseSettingsActivity
  extends PreferenceActivity
  implements SharedPreferences.OnSharedPreferenceChangeListener
{
  protected abstract int getPreferenceResourceId();
  
  protected BaseApplication getApp()
  {
    return (BaseApplication)getApplicationContext();
  }
  
  public int getSystemTheme()
  {
    return BaseApplication.getSystemTheme(getResources());
  }
  
  protected void changeLanguage(final String pLanguage)
  {
    getApp().changeLanguage(this, pLanguage);
  }
  
  public void onCreate(final Bundle pBundle)
  {
    super.onCreate(pBundle);
    addPreferencesFromResource(getPreferenceResourceId());
  }
  
  protected void onResume()
  {
    super.onResume();
    getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
  }
  
  protected void onPause()
  {
    // Unregistered before super.onPause so no change callback reaches a screen that is pausing.
    getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    super.onPause();
  }
  
  public void onSharedPreferenceChanged(final SharedPreferences pPreferences, final String pKey) {}
}
