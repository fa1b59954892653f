/*
 * Enum of attribute keys, each holding the string form used to name intent extras; the backup
 * selection activities put their results under DATABASE_NAME and BACKUP_NAME.
 */
package com.allefen.portodb.activity;

public enum ActivityAttribute {

	DATABASE_NAME("databaseName"),
	TABLE_NAME ("tableName"),
	VIEW_NAME("viewName"),
	COLUMN_NAME ("columnName"),
	COLUMN_ID ("columnId"),
	FIELD_NAME("fieldName"),
	FIELD_ID ("fieldId"),
	BACKUP_NAME("backupName"),
	EXPORT_NAME("exportName"),
	ROW_ID ("rowId"),
	VIEW_ID ("viewId"),
	RELATED_TABLE_NAME ("relatedTableName"),
	RELATED_COLUMN_NAME ("relatedColumnName"),
	RELATED_COLUMN_ID ("relatedColumnId"),
	RELATED_ROW_ID("relatedRowId"),
    RELATED_VALUE("relatedValue"),
    QUERY("query"),
	SELECTED("selected"),
	CREATE("create"),
	PASS("pass"),
	MOVE("move"),
	VIEW_TYPE ("viewType"),
	TABLE_TYPE("tableType"),
	PAGE("page"),
	PHOTO("photo");
	
	private final String value;

	private ActivityAttribute(final String value) {
		this.value = value;
	}

	/**
	 * Returns the camel-case key, not the constant's name(): DATABASE_NAME gives "databaseName".
	 */
	public String value() {
		return value;
	}
}
