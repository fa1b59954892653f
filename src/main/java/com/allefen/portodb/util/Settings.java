/*
 * Mirrors the app's stored preferences into public fields that other code reads directly.
 * readSettings loads each stored value, using the field's current value as the default, copies any
 * difference into the field and reports whether anything changed. After the first load, a theme or
 * language change recreates the activity, and that call returns false. isDark resolves the
 * follow-system setting through the activity.
 */
package com.allefen.portodb.util;

import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.preference.PreferenceManager;

import com.allefen.lib.activity.BaseActivity;
import com.allefen.portodb.activity.PreferenceKey;

public class Settings {
	
	/**
	 * Supplies the shared preferences and is the target of recreate.
	 */
	private final BaseActivity activity;
	
	// 0 follows the system theme
	public int theme = 0;
	public String language = "default";
	/**
	 * Holds a Typeface style constant, read from a string preference.
	 */
	public int textStyle = Typeface.NORMAL;
	public int textSize = 15;
	public int imageSize = 256;
	public boolean showWeekDay = false;
	public boolean showDatabaseDetails = true;
	public boolean showTableDetails = true;
	public boolean confirmRelationshipChange = false;
	public boolean prefillDatesAndTimes = false;
	public boolean freezeHeader = true;
	public boolean showRowIds = false;
	public boolean showRelatedRowIds = false;
	public boolean showRecordIds = false;
	public boolean showRelatedRecordIds = false;
	
	/**
	 * False until the first readSettings call, so the initial load never recreates the activity.
	 */
	private boolean readSettings = false;
	
	
	public Settings(BaseActivity activity) {
		this.activity = activity;
	}

	public boolean readSettings() {
		return readSettings(false);
	}

	/**
	 * ignoreChange lets a caller pick up a new theme or language without a recreate; the fields
	 * are updated either way.
	 */
	public boolean readSettings(boolean ignoreChange) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
		
		// List-style values are stored as strings and parsed, so a stored value that is not a
		// number throws NumberFormatException.
		int newTheme = Integer.parseInt(preferences.getString(PreferenceKey.THEME.value(), Integer.toString(theme)));
		String newLanguage = preferences.getString(PreferenceKey.LANGUAGE.value(), language);
		int newTextStyle = Integer.parseInt(preferences.getString(PreferenceKey.FONT_STYLE.value(), Integer.toString(textStyle)));
		int newTextSize = Integer.parseInt(preferences.getString(PreferenceKey.FONT_SIZE.value(), Integer.toString(textSize)));
		int newImageSize = Integer.parseInt(preferences.getString(PreferenceKey.IMAGE_SIZE.value(), Integer.toString(imageSize)));
		boolean newShowWeekDay = preferences.getBoolean(PreferenceKey.SHOW_WEEK_DAY.value(), showWeekDay);
		boolean newShowDatabaseDetails = preferences.getBoolean(PreferenceKey.SHOW_DATABASE_DETAILS.value(), showDatabaseDetails);
		boolean newShowTableDetails = preferences.getBoolean(PreferenceKey.SHOW_TABLE_DETAILS.value(), showTableDetails);
		boolean newConfirmRelationshipChange = preferences.getBoolean(PreferenceKey.CONFIRM_RELATIONSHIP_CHANGE.value(), confirmRelationshipChange);
		boolean newPrefillDatesAndTimes = preferences.getBoolean(PreferenceKey.PREFILL_DATES_AND_TIMES.value(), prefillDatesAndTimes);
		boolean newFreezeHeader = preferences.getBoolean(PreferenceKey.FREEZE_HEADER.value(), freezeHeader);
		boolean newShowRowIds = preferences.getBoolean(PreferenceKey.SHOW_ROW_IDS.value(), showRowIds);
		boolean newShowRelatedRowIds = preferences.getBoolean(PreferenceKey.SHOW_RELATED_ROW_IDS.value(), showRelatedRowIds);
		boolean newShowRecordIds = preferences.getBoolean(PreferenceKey.SHOW_RECORD_IDS.value(), showRecordIds);
		boolean newShowRelatedRecordIds = preferences.getBoolean(PreferenceKey.SHOW_RELATED_RECORD_IDS.value(), showRelatedRecordIds);
		
		boolean forceRecreate = false;
		boolean changed = false;
		
		// Only theme and language can force a recreate, and only on a later read when ignoreChange
		// is false.
		if(theme != newTheme) {
			theme = newTheme;
			changed = true;
			
			if(!ignoreChange && readSettings)
				forceRecreate = true;
		}
		
		if(!language.equals(newLanguage)) {
			language = newLanguage;
			changed = true;
			
			if(!ignoreChange && readSettings)
				forceRecreate = true;
		}
		
		if(textStyle != newTextStyle) {
			textStyle = newTextStyle;
			changed = true;
		}
		
		if(textSize != newTextSize) {
			textSize = newTextSize;
			changed = true;
		}
		
		if(imageSize != newImageSize) {
			imageSize = newImageSize;
			changed = true;
		}
		
		if(showWeekDay != newShowWeekDay) {
			showWeekDay = newShowWeekDay;
			changed = true;
		}
		
		if(showDatabaseDetails != newShowDatabaseDetails) {
			showDatabaseDetails = newShowDatabaseDetails;
			changed = true;
		}

		if(showTableDetails != newShowTableDetails) {
			showTableDetails = newShowTableDetails;
			changed = true;
		}

		if(confirmRelationshipChange != newConfirmRelationshipChange) {
			confirmRelationshipChange = newConfirmRelationshipChange;
			changed = true;
		}

		if(prefillDatesAndTimes != newPrefillDatesAndTimes) {
			prefillDatesAndTimes = newPrefillDatesAndTimes;
			changed = true;
		}

		if(freezeHeader != newFreezeHeader) {
			freezeHeader = newFreezeHeader;
			changed = true;
		}

		if(showRowIds != newShowRowIds) {
			showRowIds = newShowRowIds;
			changed = true;
		}

		if(showRelatedRowIds != newShowRelatedRowIds) {
			showRelatedRowIds = newShowRelatedRowIds;
			changed = true;
		}

		if(showRecordIds != newShowRecordIds) {
			showRecordIds = newShowRecordIds;
			changed = true;
		}

		if(showRelatedRecordIds != newShowRelatedRecordIds) {
			showRelatedRecordIds = newShowRelatedRecordIds;
			changed = true;
		}

		// Marks that a baseline exists, so later reads can recreate on theme or language changes.
		readSettings = true;
		
		// A recreate returns false even though fields changed.
		if(forceRecreate) {
			activity.recreate();
			return false;
		}
		
		return changed;
	}
	
	/**
	 * Uses a local copy so that resolving the system theme leaves the stored setting at 0.
	 */
	public boolean isDark() {
		int theme = this.theme;
		if(theme == 0)
			theme = activity.getSystemTheme();
		
		// 2 is the dark theme
		return theme == 2;
	}

}
