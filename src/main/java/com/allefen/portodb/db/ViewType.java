/*
 * Chooses table or form presentation.
 */
package com.allefen.portodb.db;

public enum ViewType {

	TABLE,
	FORM;
	
	public static ViewType getValueOf(String s) {
		if (s == null)
			return null;
		else
			try {
				return valueOf(s);
			}
			catch (Exception e) {
				// An unknown non-null name falls back to TABLE, while null still gives null.
				return TABLE;
			}
	}
}
