/*
 * Gives each user setting a fixed string key: each of the fifteen constants stores its key through
 * the constructor and returns it from value(). Each name maps to a lower-case string with
 * underscores, so any code using the strings depends on these exact spellings.
 */
package com.allefen.portodb.activity;

public enum PreferenceKey {

    THEME("theme"),
    LANGUAGE("language"),
    FONT_STYLE("font_style"),
    FONT_SIZE("font_size"),
    IMAGE_SIZE("image_size"),
    SHOW_WEEK_DAY("show_week_day"),
    SHOW_DATABASE_DETAILS("show_database_details"),
    SHOW_TABLE_DETAILS("show_table_details"),
    CONFIRM_RELATIONSHIP_CHANGE("confirm_relationship_change"),
    PREFILL_DATES_AND_TIMES("prefill_dates_and_times"),
    FREEZE_HEADER("freeze_header"),
    SHOW_ROW_IDS("show_row_ids"),
    SHOW_RELATED_ROW_IDS("show_related_row_ids"),
    SHOW_RECORD_IDS("show_record_ids"),
    SHOW_RELATED_RECORD_IDS("show_related_record_ids");

    /** Preference key. */
    private final String value;

    /**
     * Instantiates object.
     * @param value value
     */
    PreferenceKey(final String value) {

        this.value = value;
    }

    /**
     * Getter for value.
     * @return value
     */
    public String value() {

        // The string returned is the one given in the constant's declaration.
        return value;
    }
}
