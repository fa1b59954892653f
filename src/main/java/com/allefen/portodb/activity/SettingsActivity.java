/*
 * Shows the app's preference screen under the stored theme and language, applying both before the
 * base class builds the screen. When either of those two preferences changes, the screen is
 * recreated so the new value takes effect; changes to any other key go to the base class.
 */
package com.allefen.portodb.activity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.allefen.lib.activity.BaseSettingsActivity;
import com.allefen.portodb.PortoDbApplication;
import com.allefen.portodb.R;

public class SettingsActivity extends BaseSettingsActivity {
	
	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		String themeKey = PreferenceKey.THEME.value();
		String themeDefaultValue = Integer.toString(0);
		// The theme is stored as a string; when it is missing, the default "0" becomes 0.
		int theme = Integer.parseInt(preferences.getString(themeKey, themeDefaultValue));
		// 0 follows the system theme, 2 is the dark theme
		if (theme == 0) {
			// getSystemTheme turns 0 into a concrete value; after this step, anything other than 2
			// gets the light style.
			theme = getSystemTheme();
		}
		if (theme == 2) {
			setTheme(R.style.Main_Dark);
		} else {
			setTheme(R.style.Main_Light);
		}
		String languageKey = PreferenceKey.LANGUAGE.value();
		String languageDefaultValue = "default";
		String language = preferences.getString(languageKey, languageDefaultValue);
		// The theme and language are set before super.onCreate, so the screen is built with them.
		changeLanguage(language);
		super.onCreate(savedInstanceState);
		setTitle(R.string.settings);
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
		if (PreferenceKey.THEME.value().equals(key)) {
			// Recreating runs onCreate again, which reads and applies the new value.
			recreate();
		} else if (PreferenceKey.LANGUAGE.value().equals(key)) {
			recreate();
		} else {
			super.onSharedPreferenceChanged(preferences, key);
		}
	}
	
	@Override
	protected PortoDbApplication getApp() {
		return (PortoDbApplication) super.getApp();
	}
	
	@Override
	protected int getPreferenceResourceId() {
		return R.xml.preferences;
	}
}
