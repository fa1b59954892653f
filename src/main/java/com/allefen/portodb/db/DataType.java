/*
 * Lists the kinds of value a column or field can hold.
 */
package com.allefen.portodb.db;

public enum DataType {

	TEXT,
	INTEGER,
	REAL,
	BOOLEAN,
	DATE,
	TIME,
	DATE_TIME,
	PHONE,
	ADDRESS,
	URL,
	EMAIL,
	LOCATION,
	IMAGE,
	RELATIONSHIP;

	/**
	 * Null or any name that is not an exact constant, such as "text", gives null.
	 */
	public static DataType getValueOf(String s) {
		if (s == null)
			return null;
		else
			try {
				return valueOf(s);
			}
			catch (Exception e) {
			}
			
		return null;
	}
}
